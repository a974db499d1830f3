/*
 * A mutable pair of a captcha string and its provider name, with plain accessors and no
 * validation. Both fields start null.
 */
package com.peldavik.mms.captcha;

public class CaptchaInfo {
    private String captcha;
    private String provider;

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
