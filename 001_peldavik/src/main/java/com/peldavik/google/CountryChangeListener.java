/*
 * Registered with a country detector, this listener overwrites a shared static field on every
 * update, so the most recent detection always wins.
 */
package com.peldavik.google;

import android.location.Country;
import android.location.CountryListener;

/**
 * Keeps each newly detected country's ISO code in OfflineNumber.countryIso.
 */
public class CountryChangeListener implements CountryListener {

    @Override
    public void onCountryDetected(Country country) {
        OfflineNumber.countryIso = country.getCountryIso();
    }
}
