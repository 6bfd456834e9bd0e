/*
 * Sends the client's language code to the server. The handler captures the sending player and
 * defers PlayerLanguage.setLanguage, keyed by player.func_110124_au(), through TaskQueue, replying
 * with nothing.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.server.PlayerLanguage;
import com.PelreRia.vnmod.server.TaskQueue;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/** Cliente -> Servidor: idioma do jogador (ex.: pt_BR, en_US). */
public class LanguageMessage implements IMessage {

    /**
     * "pt_BR" is the value when nothing else is set, and toBytes also writes it in place of null.
     */
    public String codigo = "pt_BR";

    public LanguageMessage() {
    }

    public LanguageMessage(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The received code is stored as read; nothing in this class checks it against known
        // languages.
        codigo = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, codigo == null ? "pt_BR" : codigo);
    }

    public static class LanguageHandler implements IMessageHandler<LanguageMessage, IMessage> {
        @Override
        public IMessage onMessage(final LanguageMessage msg, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            TaskQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    PlayerLanguage.setLanguage(player.func_110124_au(), msg.codigo);
                }
            });
            return null;
        }
    }
}
