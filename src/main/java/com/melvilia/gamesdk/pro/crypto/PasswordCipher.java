/*
 * Both methods rebuild the key through key() on every call, so text from encrypt decrypts with
 * decrypt in any later run. encrypt draws a new IV each time, so the same password gives a
 * different string on each call. Unlike decrypt, encrypt turns a cipher failure into an
 * IllegalStateException.
 */
package com.melvilia.gamesdk.pro.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * desc: 本地数据库里的密码加解密（AES/CBC，随机 IV 放在密文前，整体 Base64）。
 * null 和空串都得 ""；解不开的内容（旧格式、被改过的）也得 ""，不抛异常。
 */
public class PasswordCipher {

    private static final String KEY_SEED = "melvilia.gamesdk.password.v1";

    public static String encrypt(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            // 16 bytes matches the AES block size, which CBC needs for its IV.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf pads with zeros to the full length, and the ciphertext then overwrites the
            // tail, giving [IV 16 bytes][body].
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes makes the IV spec throw, which lands in the catch and
            // gives "".
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            // The body is everything after the IV; a wrong key or a changed body fails the padding
            // check and is caught below.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // AES-128 key: the first 16 bytes of SHA-256(KEY_SEED).
    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
