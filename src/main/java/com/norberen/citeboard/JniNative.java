/*
 * Declares a native license-key check and loads its library when the class first initializes.
 */
package com.norberen.citeboard;

public class JniNative {
    public static native int cVerifyLicenseKey(String licenseKey, String publicKey);
    static {
        try {
            System.loadLibrary("JniNative");
        } catch (Exception e) {
        }
    }
}
