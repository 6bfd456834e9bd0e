/*
 * Defines the three packets of the activation handshake and their handlers. The server sends an
 * empty ChallengeRequest, the client answers with a ChallengeResponse carrying its random
 * challenge, and the server replies with a SignatureMessage holding its SHA256withRSA signature of
 * those bytes. Byte arrays travel as a two-byte length followed by the raw bytes, through the
 * shared readSizedBytes and writeSizedBytes helpers. Both client handlers wrap their work in a
 * Runnable passed to func_152344_a.
 */
package com.PelreRia.vnmod.activation;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Pacotes da ativacao.
 */
public final class ActivationMessages {

	private ActivationMessages() {}

	/**
	 * A length below zero, above maxSize or beyond the readable bytes is replaced by 0, so the
	 * result is an empty array. For example, a declared length of 100 with maxSize 64 yields zero
	 * bytes, which the server handler then rejects.
	 */
	private static byte[] readSizedBytes(ByteBuf buf, int maxSize) {
		short size = buf.readShort();
		if (size < 0 || size > maxSize || size > buf.readableBytes()) {
			size = 0;
		}
		byte[] bytes = new byte[size];
		buf.readBytes(bytes);
		return bytes;
	}

	/**
	 * This is the counterpart of readSizedBytes, so the order must stay the same: the length as a
	 * short, then the bytes.
	 */
	private static void writeSizedBytes(ByteBuf buf, byte[] bytes) {
		buf.writeShort(bytes.length);
		buf.writeBytes(bytes);
	}

	/** Servidor -> cliente: "mande um desafio para assinar". */
	public static class ChallengeRequest implements IMessage {

		@Override
		public void toBytes(ByteBuf buf) {}

		@Override
		public void fromBytes(ByteBuf buf) {}

		public static class ChallengeRequestHandler implements IMessageHandler<ChallengeRequest, IMessage> {

			@Override
			public IMessage onMessage(ChallengeRequest message, MessageContext ctx) {
				// An already active client ignores the repeated requests that the reminder sends.
				if (!ActivationAuth.isActive()) {
					Minecraft.func_71410_x().func_152344_a(new Runnable() {

						@Override
						public void run() {
							ClientGuiBlocker.sendChallenge();
						}
					});
				}
				return null;
			}
		}
	}

	/** Cliente -> servidor: o desafio sorteado. */
	public static class ChallengeResponse implements IMessage {

		byte[] dado = new byte[0];

		public ChallengeResponse() {}

		public ChallengeResponse(byte[] dado) {
			this.dado = dado;
		}

		@Override
		public void toBytes(ByteBuf buf) {
			writeSizedBytes(buf, dado);
		}

		@Override
		public void fromBytes(ByteBuf buf) {
			// The cap of 64 leaves room above the 32 bytes that the client sends.
			dado = readSizedBytes(buf, 64);
		}

		public static class ChallengeResponseHandler implements IMessageHandler<ChallengeResponse, IMessage> {

			@Override
			public IMessage onMessage(ChallengeResponse message, MessageContext ctx) {
				// The server only signs when a key is loaded and the payload is exactly 32 bytes,
				// which also rejects the empty array from a bad length; otherwise nothing is sent
				// and the client stays blocked.
				if (!ServerSigner.hasKey() || message.dado.length != 32) {
					return null;
				}
				try {
					// responde so para o jogador que pediu
					EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
					// The signature goes back only to the player whose packet arrived.
					VNMod.NETWORK.sendTo(new SignatureMessage(ServerSigner.sign(message.dado)), player);
				} catch (Exception ignored) {
					// falha ao assinar: nao libera
				}
				return null;
			}
		}
	}

	/** Servidor -> cliente: a assinatura do desafio. */
	public static class SignatureMessage implements IMessage {

		byte[] assinatura = new byte[0];

		public SignatureMessage() {}

		public SignatureMessage(byte[] assinatura) {
			this.assinatura = assinatura;
		}

		@Override
		public void toBytes(ByteBuf buf) {
			writeSizedBytes(buf, assinatura);
		}

		@Override
		public void fromBytes(ByteBuf buf) {
			// A cap of 1024 covers the 256-byte signature of an RSA-2048 key.
			assinatura = readSizedBytes(buf, 1024);
		}

		public static class SignatureHandler implements IMessageHandler<SignatureMessage, IMessage> {

			@Override
			public IMessage onMessage(final SignatureMessage message, MessageContext ctx) {
				Minecraft.func_71410_x().func_152344_a(new Runnable() {

					@Override
					public void run() {
						// The signature is checked against the last challenge this client created.
						ClientGuiBlocker.checkSignature(message.assinatura);
					}
				});
				return null;
			}
		}
	}
}
