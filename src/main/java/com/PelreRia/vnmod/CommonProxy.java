package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.ResultMessage;

import java.util.List;

/**
 * Server-side proxy. Every hook does nothing, so shared code can call them without checking the
 * side.
 */
public class CommonProxy
{
    public void registerHandlers()
    {
    }

    public void openEditor(int sid, String json, String editar)
    {
    }

    public void closeEditor(int sid)
    {
    }

    public void showLinks(List<String> links)
    {
    }

    public void setEditorFrame(int sid, int frame)
    {
    }

    public void handleResponse(ResultMessage msg)
    {
    }

    public void openPlayer(String json, int atual)
    {
    }

    public void openStartScreen()
    {
    }
}
