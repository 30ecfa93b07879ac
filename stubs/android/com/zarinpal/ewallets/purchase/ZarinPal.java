// Stand-in for the ZarinPal payment SDK: it answers unpaid; only answerPaid(true) (a test's call) makes it pay.
package com.zarinpal.ewallets.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ZarinPal {
    private static boolean paid;
    private static long lastAuthority;
    private static long lastRefID = 10000000;
    private static PaymentRequest lastRequest;

    public static ZarinPal getPurchase(Context context) {
        return new ZarinPal();
    }

    public static PaymentRequest getPaymentRequest() {
        return new PaymentRequest();
    }

    /**
     * Test hook: true makes later payments succeed, false (the default) makes them fail.
     */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Unpaid: status -1 and no authority, gateway or intent. Paid: status 100, a new authority,
     * the gateway Uri and an ACTION_VIEW intent that returns to the request's callback URL.
     */
    public void startPayment(PaymentRequest paymentRequest, OnCallbackRequestPaymentListener listener) {
        lastRequest = paymentRequest;
        if (!paid) {
            listener.onCallbackResultPaymentRequest(-1, null, null, null);
            return;
        }
        String authority = String.format("%036d", ++lastAuthority);
        Uri gateway = Uri.parse("https://www.zarinpal.com/pg/StartPay/" + authority);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(paymentRequest.callbackURL + "?Authority=" + authority + "&Status=OK"));
        listener.onCallbackResultPaymentRequest(100, authority, gateway, intent);
    }

    /**
     * Succeeds, with a new reference id, only while paid and when the uri's Status is OK.
     */
    public void verificationPayment(Uri uri, OnCallbackVerificationPaymentListener listener) {
        if (paid && "OK".equals(uri.getQueryParameter("Status")))
            listener.onCallbackResultVerificationPayment(true, String.valueOf(++lastRefID), lastRequest);
        else
            listener.onCallbackResultVerificationPayment(false, null, lastRequest);
    }
}
