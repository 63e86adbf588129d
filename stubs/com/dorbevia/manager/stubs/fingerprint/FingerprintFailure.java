// Stand-in for an outside fingerprint library (not served by any registry in the form the app calls).
package com.dorbevia.manager.stubs.fingerprint;

/**
 * Why an authentication attempt failed: code is a FingerprintManager.FINGERPRINT_ERROR_* value, or
 * NOT_RECOGNIZED when a finger was read but did not match.
 */
public class FingerprintFailure {

    public static final int NOT_RECOGNIZED = 0;

    final int code;
    final CharSequence message;

    public FingerprintFailure(int code, CharSequence message) {
        this.code = code;
        this.message = message;
    }
}
