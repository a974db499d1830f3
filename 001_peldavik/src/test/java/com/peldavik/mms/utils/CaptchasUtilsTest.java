/*
 * Robolectric tests for CaptchasUtils: recognising verification-code messages in Chinese and
 * English, extracting the code, and choosing the provider from bracketed text or the sender
 * number.
 */
package com.peldavik.mms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptchasUtilsTest {

    @Test
    public void chineseMessagesGiveTheirCode() {
        String sms = "【淘宝】您的验证码是583921，请勿泄露给他人。";
        assertTrue(CaptchasUtils.isCaptchasMessage(sms));
        assertTrue(CaptchasUtils.isChineseContains(sms));
        assertEquals("583921", CaptchasUtils.tryToGetCnCaptchas(sms));

        assertFalse(CaptchasUtils.isCaptchasMessage("您的快递已送达，请查收"));
        assertFalse(CaptchasUtils.isChineseContains("Your parcel has arrived"));
        // A single CJK full stop is enough for isChineseContains to return true.
        assertTrue(CaptchasUtils.isChineseContains("[Bank]。"));
    }

    @Test
    public void chineseCandidatesNeedKeywordContextWithoutTailMarkerOrCurrency() {
        // As the test name says, digits marked as a card tail are passed over, and so is an amount
        // followed by a currency word.
        assertEquals("567890", CaptchasUtils.tryToGetCnCaptchas("您尾号为1234的卡验证码为567890"));
        assertEquals("456789", CaptchasUtils.tryToGetCnCaptchas("支付2000元，验证码456789"));
        // When no candidate qualifies, the result is an empty string, not null.
        assertEquals("", CaptchasUtils.tryToGetCnCaptchas("验证码在短信里，金额12.50元"));
        // A digit run with no code keyword around it is not taken.
        assertEquals("", CaptchasUtils.tryToGetCnCaptchas("您的订单123456已经发货，请注意查收包裹"));
        // Tokens mixing letters and digits are skipped, and the code may come before the keyword.
        assertEquals("5678", CaptchasUtils.tryToGetCnCaptchas("abcd 12ab 5678是验证码"));
        assertEquals("8888", CaptchasUtils.tryToGetCnCaptchas("8888是您的短信口令"));
    }

    @Test
    public void englishMessagesGiveTheirCode() {
        String sms = "Your verification CODE is 482910, valid for 5 minutes.";
        assertTrue(CaptchasUtils.isCaptchasEnMessage(sms));
        assertEquals("482910", CaptchasUtils.tryToGetEnCaptchas(sms));

        // A short message with only "Code is" and digits is not classed as a code message.
        assertFalse(CaptchasUtils.isCaptchasEnMessage("Your Code is 482910"));
        // A long digit run with "code" far after it yields an empty string.
        assertEquals("", CaptchasUtils.tryToGetEnCaptchas("Order 20241120 shipped, tracking in the app. code later"));
    }

    @Test
    public void getCaptchaProviderTakesBracketsInOrderAndCarriers() {
        // A full-width bracket wins over a square bracket that appears earlier in the text.
        assertEquals("淘宝", CaptchasUtils.getCaptchaProvider("[Shop]验证码123456【淘宝】", "95188"));
        // A square bracket is taken over a round one, even when the round one comes first.
        assertEquals("Shop", CaptchasUtils.getCaptchaProvider("(Bank) code 1234 [Shop]", "95188"));
        // A bracketed name that is too long is passed over for a shorter one.
        assertEquals("Bank", CaptchasUtils.getCaptchaProvider("【A very long provider】 (Bank)", "1"));
        // For the three carrier numbers, a fixed name replaces whatever was in the bracket.
        assertEquals("中国移动", CaptchasUtils.getCaptchaProvider("【话费】验证码123456", "10086"));
        assertEquals("中国联通", CaptchasUtils.getCaptchaProvider("【话费】验证码123456", "10010"));
        assertEquals("中国电信", CaptchasUtils.getCaptchaProvider("【话费】验证码123456", "10000"));
        // With no bracket, the result is null even for a carrier number.
        assertNull(CaptchasUtils.getCaptchaProvider("no bracket 123456", "10086"));
    }
}
