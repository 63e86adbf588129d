// Billing SDK stand-in: billing is not rebuilt, see PaymentClient.
package com.dorbevia.manager.tools.payment;

import android.content.Intent;
import android.net.Uri;

public interface PaymentCallback {
    void onPaymentResult(int resultCode, String authority, Uri redirectUri, Intent extra);
}
