/*
 * Carries a JSON text and an integer atual, gzip-compressed on the wire as atual, the compressed
 * length, then the bytes. The handler passes both values to VNMod.proxy.openStoryTest.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public class JsonSyncMessage implements IMessage {

	/** Teto de bytes do JSON. Acima, trata como invalido (evita estouro de heap). */
	private static final int MAX = 1 * 1024 * 1024;

	public String json = "";
	public int atual;

	public JsonSyncMessage() {}

	public JsonSyncMessage(String json, int atual) {
		this.json = json;
		this.atual = atual;
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		this.atual = buf.readInt();
		int tamanho = buf.readInt();
		// rede nao confiavel: tamanho fora de [0, MAX] = pacote invalido; nao aloca.
		if (tamanho < 0 || tamanho > MAX) {
			// The fallback JSON with empty secoes is used both here and when decompression fails,
			// so the handler always receives a JSON string.
			this.json = "{\"secoes\":[]}";
			return;
		}
		byte[] bytes = new byte[tamanho];
		buf.readBytes(bytes);
		try {
			// MAX also bounds the decompressed size that GzipCodec is given.
			this.json = GzipCodec.decompress(bytes, MAX);
		} catch (Exception e) {
			this.json = "{\"secoes\":[]}";
		}
	}

	@Override
	public void toBytes(ByteBuf buf) {
		byte[] bytes = GzipCodec.compress(this.json);
		// The write order must match fromBytes: atual first, then the length.
		buf.writeInt(this.atual);
		buf.writeInt(bytes.length);
		buf.writeBytes(bytes);
	}

	public static class JsonSyncHandler implements IMessageHandler<JsonSyncMessage, IMessage> {

		@Override
		public IMessage onMessage(JsonSyncMessage message, MessageContext ctx) {
			VNMod.proxy.openStoryTest(message.json, message.atual);
			return null;
		}
	}
}
