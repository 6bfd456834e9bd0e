/*
 * Gathers the dialogs a running session can open next, loads each one for the player, and sends
 * the player the "url:" links they use that the current dialog does not already contain. Targets
 * come from open actions on choices, on scene end and on escape, and from routes. When a CNPC
 * dialog is active and that mod is installed, its option dialogs are added too. A dialog that
 * fails to load is skipped, and any other throwable ends the whole pass silently with nothing
 * sent.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.Choice;
import com.PelreRia.vnmod.DialogFrame;
import com.PelreRia.vnmod.Route;
import com.PelreRia.vnmod.Scenario;
import com.PelreRia.vnmod.SoundAction;
import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.messages.LinksMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;

public final class PreloadLinks {

    /**
     * Matches a JSON string whose whole content is "url:" followed by characters other than a
     * quote or backslash; group 1 is the text after the prefix.
     */
    private static final Pattern LINK = Pattern.compile("\"url:([^\"\\\\]+)\"");

    private PreloadLinks() {}

    public static void preloadAssets(EntityPlayerMP player, final DialogManager.DialogSession ds) {
        if (ds == null || player.field_71135_a == null) return;
        try {

            Set<String> destinos = new LinkedHashSet<String>();
            Scenario s = ds.getScene();
            for (DialogFrame f : s.frames) {
                for (Choice c : f.choices) {
                    collectOpenTargets(c.actions, destinos);
                }
            }
            collectOpenTargets(s.onEnd, destinos);
            collectOpenTargets(s.onEscape, destinos);
            for (Route r : s.routes) destinos.add(r.open);
            if (ds.cnpcDialogo >= 0 && CnpcDialogHook.isCustomNpcInstalled()) {
                destinos.addAll(CnpcDialogHook.listOptionDialogs(ds));
            }
            // The dialog already open is dropped so it is not loaded again.
            destinos.remove(ds.dialog);

            Set<String> jaTenho = extractUrls(ds.loaded.json);
            Set<String> faltando = new LinkedHashSet<String>();
            for (String dest : destinos) {
                DialogLoader.LoadedDialog ld;
                try {

                    ld = DialogLoader.loadForPlayer(player, dest);
                } catch (DialogLoader.DialogException e) {
                    continue;
                }
                for (String url : extractUrls(ld.json)) {
                    if (!jaTenho.contains(url)) faltando.add(url);
                }
                // The limit is checked after each dialog's links are all added, so the list stops
                // growing once a dialog pushes it to LinksMessage.MAX or past it.
                if (faltando.size() >= LinksMessage.MAX) break;
            }
            if (!faltando.isEmpty()) {
                VNMod.NETWORK.sendTo(new LinksMessage(new ArrayList<String>(faltando)), player);
            }
        } catch (Throwable t) {

        }
    }
    private static void collectOpenTargets(List<SoundAction> actions, Set<String> out) {
        if (actions == null) return;
        for (SoundAction a : actions) {
            // Values containing '{' are skipped, so only literal dialog names are collected.
            if ("open".equals(a.type) && a.value != null && a.value.indexOf('{') < 0) {
                out.add(a.value.trim());
            }
        }
    }
    public static Set<String> extractUrls(String json) {
        Set<String> out = new LinkedHashSet<String>();
        if (json == null) return out;
        Matcher m = LINK.matcher(json);
        while (m.find()) out.add("url:" + m.group(1).trim());
        return out;
    }
}
