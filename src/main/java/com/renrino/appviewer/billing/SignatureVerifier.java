package com.renrino.appviewer.billing;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signatures of purchase data.
 */
public class SignatureVerifier {

	/**
	 * Decodes a Base64 X.509 RSA public key.
	 *
	 * @throws IllegalArgumentException if the key is not one
	 */
	public static PublicKey parsePublicKey(String encodedPublicKey) {
		try {
			// Bad Base64 makes decode throw IllegalArgumentException, which is not caught here and
			// so reaches the caller directly.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return true only if signature (Base64) is the SHA1withRSA signature of signedData made with
	 * the private key of publicKey
	 */
	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// The check runs over the UTF-8 bytes of the data, so the bytes must match exactly
			// what was signed.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Every failure, including bad Base64 or an unusable key, returns false, so an error
			// looks the same as a mismatch.
			return false;
		}
	}
}
