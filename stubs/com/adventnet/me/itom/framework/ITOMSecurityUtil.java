// Stand-in for the product framework's security utility: decryptWithKey only.
package com.adventnet.me.itom.framework;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Decrypts value, the Base64 of "Salted__", an 8-byte salt and AES-256-CBC cipher text, whose key
     * and IV are derived from key by PBKDF2-HMAC-SHA256 with 10000 iterations
     * (openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:KEY).
     */
    public String decryptWithKey(String key, String value) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(value);
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(key.toCharArray(), salt, 10000, 384)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
