/*
 * Looks up a text description of where a phone number is from, using the libphonenumber parser and
 * its offline geocoder, and works out the device's current country code. The parser and geocoder
 * are created lazily and kept in static fields for reuse across calls. getGeocodedLocationFor
 * parses first and geocodes only a number that parsed, while getCurrentCountryIso asks the system
 * country detector and falls back to the default locale.
 */
package com.peldavik.google;

import android.content.Context;
import android.location.Country;
import android.location.CountryDetector;
import android.os.Looper;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public class OfflineNumber {
    /**
     * Last ISO code reported by the country detector; only getCurrentCountryIso writes it, and the
     * locale fallback leaves it unchanged.
     */
    static String countryIso = null;

    private static PhoneNumberUtil phoneNumberUtil = null;

    private static PhoneNumberOfflineGeocoder offlineGeocoder = null;

    private static CountryChangeListener countryListener = null;

    private static synchronized PhoneNumberUtil getPhoneNumberUtil() {

        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
        }
        return phoneNumberUtil;
    }

    /**
     * Returns null rather than throwing when the text can't be parsed for the given region, so
     * callers treat null as no location.
     */
    private static Phonenumber.PhoneNumber parseNumber(String number, String countryIso) {

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = getPhoneNumberUtil().parse(number, countryIso);
        } catch (NumberParseException e) {
            // not a parseable number, no location
        }
        return phoneNumber;
    }

    private static synchronized PhoneNumberOfflineGeocoder getOfflineGeocoder() {

        if (offlineGeocoder == null) {
            offlineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
        }
        return offlineGeocoder;
    }

    public static String getGeocodedLocationFor(String number, String countryIso, Locale locale) {

        Phonenumber.PhoneNumber phoneNumber = parseNumber(number, countryIso);

        if (phoneNumber != null) {
            return getOfflineGeocoder().getDescriptionForNumber(phoneNumber, locale);
        }
        return null;
    }

    /**
     * Synchronized so the null check and registration of the listener can't add it twice from
     * concurrent calls.
     */
    public static synchronized String getCurrentCountryIso(Context context) {

        CountryDetector detector = (CountryDetector) context
                .getSystemService(Context.COUNTRY_DETECTOR);

        Country country = detector != null ? detector.detectCountry() : null;
        if (country != null) {
            countryIso = country.getCountryIso();
            // Country change callbacks are delivered on the main looper. The listener is registered
            // once.
            if (countryListener == null) {
                countryListener = new CountryChangeListener();
                detector.addCountryListener(countryListener, Looper.getMainLooper());
            }
            return countryIso;
        }

        // Reached when there is no detector or it detects nothing; the value comes from the
        // default locale, not from the cached countryIso.
        return Locale.getDefault().getCountry();
    }
}
