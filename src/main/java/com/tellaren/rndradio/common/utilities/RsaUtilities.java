/*
 * Encrypts text with an RSA public key and returns the ciphertext as lowercase hex.
 */
package com.tellaren.rndradio.common.utilities;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtilities {

    private static final String ALGORITHM = "RSA";

    /**
     * publicKeyBytes must be an X.509 encoded key. With PKCS#1 padding the text may be at most the
     * key size minus 11 bytes; longer text or any other failure gives an empty string.
     */
    public static String encryptString(String text, byte[] publicKeyBytes){

        try {

            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] encrypted = cipher.doFinal(text.getBytes());
            StringBuilder hex = new StringBuilder();

            for (byte b : encrypted) {
                // Two hex digits per byte, so a 2048-bit key yields 512 characters; a byte of -1
                // prints as "ff".
                hex.append(String.format("%02x", b));
            }

            return hex.toString();

        }catch(Exception e){
            return "";
        }
    }
}
