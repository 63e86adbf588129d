// Billing SDK stand-in: no payment is ever made; startPayment answers unpaid unless a test says otherwise.
package com.dorbevia.manager.tools.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * startPayment always calls back on the main thread. The answer is unpaid (resultCode -1, no
 * authority, no Uri, no Intent) unless setTestResult was called before it; that setting is used
 * by the next startPayment only.
 */
public class PaymentClient {

    public static final int RESULT_UNPAID = -1;

    private static int testResultCode = RESULT_UNPAID;
    private static String testAuthority = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PaymentClient() {
    }

    public static PaymentClient getInstance(Context context) {
        return new PaymentClient();
    }

    public static PaymentRequest newRequest() {
        return new PaymentRequest();
    }

    /**
     * For tests: the next startPayment answers with this code and authority. With code 100 it also
     * passes the request's callback URL (with an Authority query parameter) as redirectUri and an
     * ACTION_VIEW Intent for it as extra.
     */
    public static synchronized void setTestResult(int resultCode, String authority) {
        testResultCode = resultCode;
        testAuthority = authority;
    }

    public void startPayment(PaymentRequest request, final PaymentCallback callback) {
        final int resultCode;
        final String authority;
        synchronized (PaymentClient.class) {
            resultCode = testResultCode;
            authority = testAuthority;
            testResultCode = RESULT_UNPAID;
            testAuthority = null;
        }
        Uri uri = null;
        Intent intent = null;
        if (resultCode == 100 && request.callbackUrl != null) {
            uri = Uri.parse(request.callbackUrl).buildUpon().appendQueryParameter("Authority", authority).build();
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        final Uri redirectUri = uri;
        final Intent extra = intent;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentResult(resultCode, authority, redirectUri, extra);
            }
        });
    }
}
