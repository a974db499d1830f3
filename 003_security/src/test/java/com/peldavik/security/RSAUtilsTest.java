/*
 * Round-trips text through RSAUtils with freshly generated key pairs, both public-encrypt then
 * private-decrypt and private-encrypt then public-decrypt, checks that a mismatched pair throws,
 * and pins the hex format of SecurityUtils. Keys reach RSAUtils as Base64 strings of their encoded
 * form, and ciphertext comes back as hex. Robolectric supplies android.util.Base64 on the JVM.
 */
package com.peldavik.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * 300 ASCII characters, more than one PKCS#1 block holds, so this input forces multi-block
     * processing.
     */
    private static final String LONG_TEXT = "0123456789".repeat(30);

    private static KeyPair keyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks, and PKCS#1 padding uses 11 of them, leaving 117
        // plaintext bytes per block.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String publicKey(KeyPair pair) {
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
    }

    private static String privateKey(KeyPair pair) {
        return Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
    }

    @Test
    public void publicKeyEncryptionReadsBackWithThePrivateKey() throws Exception {
        KeyPair pair = keyPair();
        for (String text : new String[] {"hello", LONG_TEXT}) {
            String hex = RSAUtils.rsaEncryptByPublicKey(text, publicKey(pair), TRANSFORMATION);
            // Expected length is ceil(length / 117) blocks of 128 bytes at two hex characters
            // each: "hello" gives 1 * 128 * 2 = 256, and LONG_TEXT gives 3 * 128 * 2 = 768.
            assertEquals(128 * ((text.length() + 116) / 117) * 2, hex.length());
            assertEquals(text, RSAUtils.rsaDecryptByPrivateKey(hex, TRANSFORMATION, privateKey(pair)));
        }
        // The two-argument overload must produce output that the explicit PKCS#1 transformation
        // can decrypt.
        String hex = RSAUtils.rsaEncryptByPublicKey("hello", publicKey(pair));
        assertEquals("hello", RSAUtils.rsaDecryptByPrivateKey(hex, TRANSFORMATION, privateKey(pair)));
    }

    @Test
    public void privateKeyEncryptionReadsBackWithThePublicKey() throws Exception {
        KeyPair pair = keyPair();
        for (String text : new String[] {"hello", LONG_TEXT}) {
            String hex = RSAUtils.rsaEncryptByPrivateKey(text, TRANSFORMATION, privateKey(pair));
            assertEquals(text, RSAUtils.rsaDecryptByPublicKey(hex, publicKey(pair), TRANSFORMATION));
        }
    }

    @Test
    public void aWrongKeyFails() throws Exception {
        KeyPair pair = keyPair();
        KeyPair other = keyPair();
        String hex = RSAUtils.rsaEncryptByPublicKey("hello", publicKey(pair), TRANSFORMATION);
        // Any exception passes, whichever way the mismatched key fails.
        assertThrows(Exception.class,
                () -> RSAUtils.rsaDecryptByPrivateKey(hex, TRANSFORMATION, privateKey(other)));
        String signed = RSAUtils.rsaEncryptByPrivateKey("hello", TRANSFORMATION, privateKey(pair));
        assertThrows(Exception.class,
                () -> RSAUtils.rsaDecryptByPublicKey(signed, publicKey(other), TRANSFORMATION));
    }

    @Test
    public void hexIsUpperCaseAndReadsBack() {
        byte[] bytes = {0x00, 0x0f, (byte) 0xab, (byte) 0xff};
        assertEquals("000FABFF", SecurityUtils.toHex(bytes));
        assertArrayEquals(bytes, SecurityUtils.toByte("000FABFF"));
        // Parsing accepts lower-case digits as well.
        assertArrayEquals(bytes, SecurityUtils.toByte("000fabff"));
        // Null input yields an empty string rather than an exception.
        assertEquals("", SecurityUtils.toHex(null));
    }
}
