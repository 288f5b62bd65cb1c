/*
 * Replacement of the hybrid-app framework's AESUtil, with a key of its own.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    private static final byte[] KEY = "ssm-prevention16".getBytes(StandardCharsets.UTF_8);

    /** AES of the text's UTF-8 bytes, as lowercase hex. */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
