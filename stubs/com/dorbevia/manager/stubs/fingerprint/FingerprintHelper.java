// Stand-in for an outside fingerprint library (not served by any registry in the form the app calls).
package com.dorbevia.manager.stubs.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Hands on to the platform FingerprintManager. Callbacks arrive on the main thread; after cancel()
 * the attempt reports nothing more.
 */
public class FingerprintHelper {

    public interface Callback {
        void onFailure(FingerprintFailure failure);

        void onSuccess(String result);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public FingerprintHelper build() {
            return new FingerprintHelper(context);
        }
    }

    private final FingerprintManager manager;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Context context) {
        manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(FingerprintManager.class) : null;
    }

    public boolean isAvailable() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void authenticate(final Callback callback) {
        if (manager == null) {
            callback.onFailure(new FingerprintFailure(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, null));
            return;
        }
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!signal.isCanceled()) callback.onSuccess("");
            }

            @Override
            public void onAuthenticationFailed() {
                if (!signal.isCanceled()) callback.onFailure(new FingerprintFailure(FingerprintFailure.NOT_RECOGNIZED, null));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!signal.isCanceled()) callback.onFailure(new FingerprintFailure(errorCode, errString));
            }
        }, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
