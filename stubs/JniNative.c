/*
 * Stand-in for the app's native licence library (libJniNative), which can't be had here.
 * It knows no key, so it refuses every name and code: cVerifyLicenseKey always returns 0.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_norberen_citeboard_JniNative_cVerifyLicenseKey(
        JNIEnv *env, jclass cls, jstring licenseKey, jstring publicKey) {
    (void) env;
    (void) cls;
    (void) licenseKey;
    (void) publicKey;
    return 0;
}
