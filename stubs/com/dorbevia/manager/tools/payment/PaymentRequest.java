// Billing SDK stand-in: billing is not rebuilt, see PaymentClient.
package com.dorbevia.manager.tools.payment;

public class PaymentRequest {
    String merchantId;
    String callbackUrl;
    long amount;
    String description;

    PaymentRequest() {
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
