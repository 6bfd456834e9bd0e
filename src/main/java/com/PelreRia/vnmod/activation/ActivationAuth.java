package com.PelreRia.vnmod.activation;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Estado da autorizacao de ativacao do mod.
 *
 * <p>Funciona assim:
 * <ol>
 *   <li>o servidor manda um {@link ActivationMessages.ChallengeRequest} pouco depois de o jogador
 *       entrar;</li>
 *   <li>o cliente sorteia 32 bytes via {@link #createChallenge()}, guarda-os e os envia ao
 *       servidor;</li>
 *   <li>ao receber um {@link ActivationMessages.SignatureMessage}, o cliente exige
 *       {@code SHA256withRSA(desafio)} valida contra a chave publica embutida. So entao
 *       {@link #verifyResponse} retorna {@code true} e o mod fica ativo;</li>
 *   <li>enquanto nao ativo, as GUIs do mod sao bloqueadas ({@link ClientGuiBlocker}).</li>
 * </ol>
 *
 * <p>A chave privada correspondente so existe no servidor ({@link ServerSigner}).
 */
public final class ActivationAuth {

	/** Chave publica RSA-2048 (X.509/SubjectPublicKeyInfo em Base64 do DER). */
	private static final String CHAVE_PUBLICA =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiRerFbk/KJQW0MWt66o/9H0u" +
		"MAiObjJajSmdcWJltXNNqi7IUHxMd8j8wOmZ8B21IxDgyYV3jy5U5Uh+f58LYzSV" +
		"9pohsh6sNYSRa73pG2cuyzJieQ4rXWu86g9RkHhjgXSYXl4CrwBN1XiYDdKINaj9" +
		"aaWL2kOzr5FcKHDFlpxweY4RkBBgmZn+l43UC/9pmmkbc+DHgOdutxOcrcipQwsp" +
		"1bFakwh6Ew4q9cHy4Yct3zCECkGMio3h+pFs3nJovzwzbO65SImg7KfZKOF5wdGn" +
		"l3y/8QOawGxt2kMMptwwB/xQmxIN8gpFbbJH9yKzlMN9BHALq+eGyFs8pXuWbwID" +
		"AQAB";

	private static final SecureRandom RNG = new SecureRandom();

	/** Marcada quando chega uma assinatura valida. */
	private static volatile boolean ativo = false;
	/** Ultimo desafio enviado. */
	private static byte[] desafio;

	private ActivationAuth() {}

	/**
	 * This read takes no lock; ativo being volatile makes the latest write visible to other
	 * threads.
	 */
	public static boolean isActive() {
		return ativo;
	}

	/** Gera e guarda um desafio de 32 bytes aleatorios para ser assinado pelo servidor. */
	public static synchronized byte[] createChallenge() {
		// Each new challenge replaces the previous one and clears activation. A signature over an
		// older challenge then fails, and the mod stays locked until the new one is signed.
		byte[] d = new byte[32];
		RNG.nextBytes(d);
		desafio = d;
		ativo = false;
		// A copy is returned so the caller cannot change the stored challenge.
		return d.clone();
	}

	/**
	 * Verifica a assinatura do ultimo desafio enviado. Retorna {@code true} e ativa quando valida.
	 *
	 * @param assinatura assinatura RSA do servidor sobre o desafio gerado por {@link #createChallenge()}
	 */
	public static synchronized boolean verifyResponse(byte[] assinatura) {
		// With no challenge yet, or after reset, any signature is rejected.
		if (desafio == null || assinatura == null) {
			return false;
		}
		boolean valido = verifySignature(desafio, assinatura);
		// A failed check leaves ativo unchanged; only createChallenge and reset clear it.
		if (valido) {
			ativo = true;
		}
		return valido;
	}

	static boolean verifySignature(byte[] challenge, byte[] assinatura) {
		try {
			// The key is decoded on every call. Any decoding, algorithm or key-format failure
			// counts as an invalid signature.
			byte[] der = Base64.getDecoder().decode(CHAVE_PUBLICA);
			PublicKey chave = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
			Signature verificador = Signature.getInstance("SHA256withRSA");
			verificador.initVerify(chave);
			verificador.update(challenge);
			return verificador.verify(assinatura);
		} catch (Exception e) {
			return false;
		}
	}

	/** Desativa e zera o desafio (ao desconectar do servidor). */
	public static synchronized void reset() {
		ativo = false;
		desafio = null;
	}
}
