/*
 * Sends a page action code and an index from the client to the server. The server handler queues a
 * task on TaskQueue that calls StoryTest.applyStepAction for the sending player.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.server.StoryTest;
import com.PelreRia.vnmod.server.TaskQueue;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/** Acao de pagina enviada pelo cliente ao servidor. */
public class PageActionMessage implements IMessage {

	public int acao;
	public int indice;

	public PageActionMessage() {}

	public PageActionMessage(int acao, int indice) {
		this.acao = acao;
		this.indice = indice;
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		// The value is read back as a signed byte, so codes above 127 come back negative; for
		// example, 200 arrives as -56.
		this.acao = buf.readByte();
		this.indice = buf.readInt();
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeByte(this.acao);
		buf.writeInt(this.indice);
	}

	public static class PageActionHandler implements IMessageHandler<PageActionMessage, IMessage> {

		@Override
		public IMessage onMessage(final PageActionMessage message, MessageContext ctx) {
			// The player is taken from the connection here, before the task runs.
			final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
			// The action runs later from TaskQueue rather than inside the network handler.
			TaskQueue.enqueue(new Runnable() {

				@Override
				public void run() {
					StoryTest.applyStepAction(player, message.acao, message.indice);
				}
			});
			return null;
		}
	}
}
