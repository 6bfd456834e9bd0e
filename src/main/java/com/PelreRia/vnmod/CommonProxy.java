/*
 * Server-side proxy: every hook is an empty no-op, and ClientProxy overrides each of them to do
 * client work.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.ResultMessage;

import java.util.List;

public class CommonProxy
{
    public void registerHandlers()
    {
    }

    public void openDialog(int sid, String json, String editar)
    {
    }

    public void closeDialog(int sid)
    {
    }

    public void preloadLinks(List<String> links)
    {
    }

    public void setDialogFrame(int sid, int frame)
    {
    }

    public void handleResponse(ResultMessage msg)
    {
    }

    public void openStoryTest(String json, int atual)
    {
    }

    public void openStartScreen()
    {
    }
}
