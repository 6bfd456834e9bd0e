package com.PelreRia.vnmod.activation;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Carrega a chave privada de ativacao e a usa para assinar desafios dos clientes.
 *
 * <p>A chave fica num arquivo na pasta do servidor ({@code vnmod/chave/privada.key}), formato PKCS#8
 * em Base64. Se o arquivo nao existir, o servidor nao libera o mod.
 *
 * <p>O par desta privada eh a publica embutida em {@link ActivationAuth}.
 */
public final class ServerSigner {

	private static final Logger LOG = LogManager.getLogger("VNMod");

	private static PrivateKey chave;

	private ServerSigner() {}

	/** Carrega {@code vnmod/chave/privada.key} (ou {@code duelmod/} como fallback). */
	public static void loadKey(File serverDir) {
		// Cleared first so a failed reload leaves hasKey() false instead of keeping an older key.
		chave = null;
		File arquivo = new File(new File(new File(serverDir, "vnmod"), "chave"), "privada.key");
		if (!arquivo.isFile()) {
			// The duelmod folder is tried only when the vnmod file is absent.
			arquivo = new File(new File(new File(serverDir, "duelmod"), "chave"), "privada.key");
		}
		if (!arquivo.isFile()) {
			LOG.warn("[VNMod] sem chave/privada.key: este servidor nao libera o mod para os clientes");
			return;
		}
		try {
			// trim removes surrounding whitespace and a trailing newline. The basic Base64 decoder
			// rejects line breaks inside the text, which ends in the catch with no key loaded.
			String base64 = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8").trim();
			byte[] der = Base64.getDecoder().decode(base64);
			chave = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			LOG.info("[VNMod] chave de ativacao carregada");
		} catch (Exception e) {
			LOG.error("[VNMod] chave/privada.key ilegivel: {}", e.toString());
		}
	}

	public static boolean hasKey() {
		return chave != null;
	}

	/** Assina o desafio sorteado pelo cliente (SHA256withRSA). */
	public static byte[] sign(byte[] challenge) throws Exception {
		// Call only when hasKey() is true; ChallengeResponseHandler checks this before signing.
		Signature assinador = Signature.getInstance("SHA256withRSA");
		assinador.initSign(chave);
		assinador.update(challenge);
		return assinador.sign();
	}
}
