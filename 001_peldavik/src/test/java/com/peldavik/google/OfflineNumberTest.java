/*
 * Robolectric tests for OfflineNumber: offline geocoding of a phone number, and the current
 * country ISO code taken from a CountryDetector system service, with a fallback to the default
 * Locale. The detector test supplies a fake service through a ContextWrapper, captures the
 * listener OfflineNumber registers, then pushes an update through that listener.
 */
package com.peldavik.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Country;
import android.location.CountryDetector;
import android.location.ICountryDetector;
import android.location.ICountryListener;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OfflineNumberTest {

    @Test
    public void getGeocodedLocationForGivesThePlaceOrNull() {
        // A number in international form resolves even when the region argument is CN, so the
        // leading plus decides the country.
        assertEquals("Mountain View, CA",
                OfflineNumber.getGeocodedLocationFor("+16502530000", "CN", Locale.US));
        // A national-format number is read in the region passed in.
        assertEquals("Mountain View, CA",
                OfflineNumber.getGeocodedLocationFor("650 253 0000", "US", Locale.US));
        // Text that cannot be parsed as a number gives null.
        assertNull(OfflineNumber.getGeocodedLocationFor("not a number", "US", Locale.US));
    }

    @Test
    public void getCurrentCountryIsoFollowsTheDetector() throws RemoteException {
        // A one-element array lets the anonymous detector hand the registered listener back to the
        // test.
        ICountryListener[] listener = new ICountryListener[1];
        CountryDetector detector = new CountryDetector(new ICountryDetector.Default() {
            @Override
            public Country detectCountry() {
                return new Country("fr", Country.COUNTRY_SOURCE_NETWORK);
            }

            @Override
            public void addCountryListener(ICountryListener added) {
                listener[0] = added;
            }
        });
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                // Only the country detector is replaced; every other service comes from the real
                // application.
                return Context.COUNTRY_DETECTOR.equals(name) ? detector : super.getSystemService(name);
            }
        };

        // The detector reports a lowercase code, which comes back uppercase.
        assertEquals("FR", OfflineNumber.getCurrentCountryIso(context));
        listener[0].onCountryDetected(new Country("de", Country.COUNTRY_SOURCE_LOCATION));
        // The update is delivered through the main looper, so queued work must run before the
        // static field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DE", OfflineNumber.countryIso);
    }

    @Test
    public void getCurrentCountryIsoFallsBackToTheLocale() {
        // Without the fake detector, the country of the default Locale is expected.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", OfflineNumber.getCurrentCountryIso(RuntimeEnvironment.getApplication()));
    }
}
