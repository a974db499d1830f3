/*
 * Maps a sender number to a fixed provider name for three exact numbers, and otherwise returns the
 * provider it was given.
 */
package com.peldavik.mms.captcha;

public class ProviderUtils {
    public static int branchFlag;

    /**
     * The carriers' own numbers override the provider found in the message.
     */
    public static String analyseSpecialProvider(String provider, String number) {
        // equals is called on number, so it must not be null. Matching is exact, so any prefix or
        // spacing falls through to the given provider.
        if (number.equals("10010"))
            return "中国联通";
        if (number.equals("10086"))
            return "中国移动";
        if (number.equals("10000"))
            return "中国电信";
        return provider;
    }
}
