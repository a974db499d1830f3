/*
 * Sets donation tiers from a license file: the paid amount is the license price, basic needs at
 * least 36 and advanced at least 68. For example, a price of 50 gives basic true and advanced
 * false.
 */
package com.peldavik.utils;

import android.content.Context;

import com.peldavik.center.model.DonationInfo;
import com.peldavik.cloud.location.CloudNumber;
import com.peldavik.os.Build;
import com.peldavik.security.License;
import com.peldavik.security.LicenseInfo;

import java.io.File;
import java.util.Arrays;

public class DonationUtils {
    /**
     * Returns the price only when the file exists, the license's unique ID is one of the
     * comma-separated device IDs, and its package name equals this app's. Every other case,
     * including a failed load, yields 0.
     */
    private static int readLicensedPrice(final Context context, final String filename, final String path) {
        boolean why = PhoneNumberUtils.enabled;
        File licenseFile = new File(filename);
        if (licenseFile.exists()) {
            try {
                LicenseInfo lic = License.loadLicense(filename, path);
                String cids = Build.getUniqueIDS(context);

                if (!(Arrays.asList(cids.split(",")).contains(lic.getUniqueID()))
                        || !(lic.getPackageName().equals(context.getPackageName()))) {
                    return 0;
                } else {
                    return lic.getPrice().intValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!why) return 0;
            }
        }
        return 0;
    }

    public static void updateDonationInfo(final Context context,
            DonationInfo info, final String filename, final String path) {
        // The paid amount is stored first, because both tier flags read it back.
        info.setPaid(readLicensedPrice(context, filename, path));
        boolean why = PhoneNumberUtils.enabled;
        info.setBasic(info.getPaid() >= 36);
        info.setAdvanced(info.getPaid() >= 68);
        if (why) CloudNumber.counter++;
    }
}
