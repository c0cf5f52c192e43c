/*
 * Checks that PasswordCipher round-trips a password mixing Chinese, a space and symbols, and that
 * decrypt returns an empty string for null, empty, plain, non-Base64 or truncated input.
 */
package com.melvilia.gamesdk.pro.crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {

    @Test
    public void passwordsRoundTripAndNullOrJunkGiveEmpty() {
        String stored = PasswordCipher.encrypt("秘密 pass&123");
        assertNotEquals("秘密 pass&123", stored);
        assertEquals("秘密 pass&123", PasswordCipher.decrypt(stored));
        assertEquals("", PasswordCipher.encrypt(null));
        assertEquals("", PasswordCipher.decrypt(null));
        assertEquals("", PasswordCipher.decrypt(""));
        // A plain password stored by an older build, text that is not Base64, and a cut ciphertext.
        assertEquals("", PasswordCipher.decrypt("secret01"));
        assertEquals("", PasswordCipher.decrypt("%%not base64%%"));
        // Dropping the last 8 characters leaves ciphertext that no longer decrypts to the
        // password.
        assertEquals("", PasswordCipher.decrypt(stored.substring(0, stored.length() - 8)));
    }
}
