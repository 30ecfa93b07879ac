// Stand-in for the ZarinPal payment SDK's PaymentRequest: holds what the app sets.
package com.zarinpal.ewallets.purchase;

public class PaymentRequest {
    String merchantID;
    long amount;
    String description;
    String callbackURL;
    String email;

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }
}
