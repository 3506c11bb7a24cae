/*
 * Stores a license name and code in the app's shared preferences and checks them with the native
 * JniNative.cVerifyLicenseKey, where a nonzero result counts as valid. Each query reloads and
 * rechecks the stored pair, so nothing is cached between calls.
 */
package com.norberen.citeboard;

import android.content.Context;
import android.content.SharedPreferences;

public class LicenseManager {
    public static boolean isLicensed() {
        LicenseInfo li = loadLicense();
        // An empty name or code short-circuits to false before the native check runs.
        boolean ok = !li.name.isEmpty() && !li.code.isEmpty() && JniNative.cVerifyLicenseKey(li.name, li.code)!=0;
        return ok;
    }

    public static boolean activateLicense(String name, String code) {
        int ok = (!name.isEmpty()&&!code.isEmpty() ? JniNative.cVerifyLicenseKey(name, code) : 0);
        // A rejected pair is saved as two empty strings, which also erases any license stored
        // earlier.
        if (ok==0) {
            name = "";
            code = "";
        }
        saveLicense(name, code);
        return (ok!=0);
    }

    public static String getLicenseName() {
        LicenseInfo li = loadLicense();
        String name = (!li.name.isEmpty() && !li.code.isEmpty() && JniNative.cVerifyLicenseKey(li.name, li.code)!=0 ? li.name : "");
        return name;
    }

    static void saveLicense(String name, String code) {
        SharedPreferences prefs = AppSettings.appContext.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("LicenseName", name)
                .putString("LicenseCode", code)
                .commit();
    }

    static LicenseInfo loadLicense() {
        LicenseInfo li = new LicenseInfo();
        SharedPreferences prefs = AppSettings.appContext.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE);
        li.name = prefs.getString("LicenseName", "");
        li.code = prefs.getString("LicenseCode", "");
        return li;
    }


    static class LicenseInfo {
        String name = "";
        String code = "";
    }
}
