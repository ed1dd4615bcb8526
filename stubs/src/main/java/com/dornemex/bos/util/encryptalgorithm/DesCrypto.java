package com.dornemex.bos.util.encryptalgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the host's DES helper: DES with PKCS5 padding, Base64 text. A null key takes the
 * host's key, the setting "dornemex.des.key".
 */
public class DesCrypto {
    public String encrypt(String key, String text) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public String decrypt(String key, String text) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim()));
        return new String(out, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String key) throws Exception {
        String k = key != null ? key : System.getProperty("dornemex.des.key", "wfMailNid");
        DESKeySpec spec = new DESKeySpec(k.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return c;
    }
}
