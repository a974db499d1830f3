/*
 * Makes one pass over several library areas and prints the results: code and provider extraction
 * for a Chinese and an English message, offline geocoding, adding a pacifier rule for user 0 and
 * reading it back, and an RSA round trip with a fresh key pair. Nothing is asserted; the output is
 * meant to be read.
 */
package com.peldavik.example;

import android.util.Base64;

import com.peldavik.aegis.PacifierInfo;
import com.peldavik.google.OfflineNumber;
import com.peldavik.mms.utils.CaptchasUtils;
import com.peldavik.security.RSAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Locale;

/**
 * The library's start: calls it as a caller would, under Robolectric, and prints what it computes.
 * Run it with the command in the README; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String cn = "【淘宝】您的验证码是583921，请勿泄露给他人。";
        System.out.println("Chinese message: code " + CaptchasUtils.tryToGetCnCaptchas(cn)
                + ", provider " + CaptchasUtils.getCaptchaProvider(cn, "95188"));
        String en = "[Acme] Your login CODE is 482910, valid for 5 minutes.";
        System.out.println("English message: code " + CaptchasUtils.tryToGetEnCaptchas(en)
                + ", provider " + CaptchasUtils.getCaptchaProvider(en, "12345"));

        System.out.println("+1 650-253-0000 is in "
                + OfflineNumber.getGeocodedLocationFor("+16502530000", "US", Locale.US));

        PacifierInfo.PacifierInfoCache pacifier = PacifierInfo.PacifierInfoCache.getInstance();
        // Goes through the shared cache, so the rule is also saved to user 0's pacifier.xml, as
        // the tests show addActionInfo does.
        pacifier.addActionInfo(0, "com.example.app", 10050, "start_activity");
        PacifierInfo.UidInfo uid = pacifier.getPacifierInfo(0).get("com.example.app")
                .getUidsInfo().get(10050);
        System.out.println("Pacifier rule for com.example.app uid " + uid.getUid() + ": mode "
                + uid.getMode() + ", actions " + uid.getActions().keySet());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Both keys are passed as Base64 of their encoded forms, which is the form the RSAUtils
        // calls take.
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        String hex = RSAUtils.rsaEncryptByPublicKey("Hello, Security", publicKey);
        // Only the first 16 characters of the encrypted string are printed, so it must be at least
        // that long.
        System.out.println("RSA: " + hex.substring(0, 16) + "... decrypts to \""
                + RSAUtils.rsaDecryptByPrivateKey(hex, "RSA/ECB/PKCS1Padding", privateKey) + "\"");
    }
}
