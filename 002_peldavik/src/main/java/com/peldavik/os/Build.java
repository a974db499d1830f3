/*
 * Device identity helpers: a build timestamp in seconds, and ids made from digests of the device's
 * IMEIs, read slot by slot from TelephonyManager.
 */
package com.peldavik.os;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.peldavik.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class Build {
    /**
     * The build's time in seconds.
     */
    public static final String BUILD_DATE = String.valueOf(android.os.Build.TIME / 1000);

    /**
     * The first of the device's ids, the one a licence is written for.
     */
    public static String getUniqueID(Context context) {
        // Takes the part before the first comma. With no valid IMEI the joined string is empty,
        // and "".split(",")[0] returns an empty string.
        return getUniqueIDS(context).split(",")[0];
    }

    /**
     * The digest of every valid IMEI of the device, joined by commas.
     */
    public static String getUniqueIDS(Context context) {
        List<String> ids = new ArrayList<>();
        // A device without telephony gives an empty list and so an empty string.
        if (CommonUtils.hasTelephony(context)) {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            // One IMEI per active modem. Slot order decides which digest comes first, and so which
            // one getUniqueID returns.
            for (int slot = 0; slot < tm.getActiveModemCount(); slot++) {
                String imei = tm.getImei(slot);
                if (CommonUtils.isValid(imei)) {
                    // Only the digest is kept; the raw IMEI never enters the result.
                    ids.add(CommonUtils.digest(imei));
                }
            }
        }
        return TextUtils.join(",", ids);
    }
}
