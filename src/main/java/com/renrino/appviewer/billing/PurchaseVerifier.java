package com.renrino.appviewer.billing;

import android.text.TextUtils;

import com.renrino.appviewer.utils.CommonUtils;

/**
 * Checks purchase signatures against a base64 public key.
 */
public class PurchaseVerifier {

    /**
     * Verifies that the purchase was signed correctly for this developer's
     * public key.
     * <p/>
     * SECURITY: Use the base64-encoded RSA public key given to you by Google
     * Play.
     *
     * @param base64PublicKey Base64 public key.
     * @param signedData      The data that was signed.
     * @param signature       The signature.
     * @return {@code true} if the signature corresponds to the data in
     * {@code signedData}; otherwise, returns {@code false}.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        boolean verified = false;
        // A null or empty key, data or signature yields false without calling the signature
        // verifier.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            verified = SignatureVerifier.verify(SignatureVerifier.parsePublicKey(base64PublicKey), signedData,
                    signature);
        } else {
            CommonUtils.logDebug("Purchase verification failed: missing data.");
        }
        return verified;
    }
}
