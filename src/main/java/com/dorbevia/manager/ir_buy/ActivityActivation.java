/*
 * Runs the purchase screen for the paid upgrade: on creation it asks the server for the price, and
 * once that reply arrives the price label becomes the pay button. A tap checks the phone
 * permission and a non-empty name, then startPayment hands the amount to PaymentClient. An
 * accepted payment result stores the returned authority and calls requestActivation. That method
 * posts the authority, device id, name, email, amount and app version, and on "successful" opens
 * the Intent delivered with the payment result and closes this screen. isRunning and
 * currentInstance are set in onStart and cleared in onStop, so ActivityBackFromActivationPay can
 * close this screen from outside. Every step replaces or dismisses the one shared progressDialog.
 */
package com.dorbevia.manager.ir_buy;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.LocaleActivity;
import com.dorbevia.manager.tools.NumberInputHelper;
import com.dorbevia.manager.tools.payment.PaymentCallback;
import com.dorbevia.manager.tools.payment.PaymentClient;
import com.dorbevia.manager.tools.payment.PaymentRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityActivation extends LocaleActivity implements View.OnClickListener {

    static boolean isRunning;
    static ActivityActivation currentInstance;
    /**
     * Price in toman: 5000 until loadPrice replaces it with the server value, or with 10000 when
     * the reply is not all digits.
     */
    int amount = 5000;
    TextView priceView;
    Dialog progressDialog;
    SwipeRefreshLayout swipeLayout;
    EditText nameInput;
    EditText emailInput;
    /**
     * Written by the payment callback just before requestActivation, because getParams reads it
     * only when Volley builds the request body.
     */
    String authority;

    // the activation request is retried only once after an "error" result
    boolean canRetry = true;

    /**
     * Parses the reply as JSON with a "result" field. On "successful" it closes the dialog, starts
     * the Intent it was given and finishes. On "error" it resends once, guarded by canRetry; after
     * that it shows the server message.
     */
    void requestActivation(final Intent intent) {

        if (!AppDialogHelper.isNetworkAvailable()) {
            G.showToast(getString(R.string.noInternet));
            return;
        }

        Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {
                Log.i("dsfsdfsdf", "string = " + string);

                try {
                    JSONObject object = new JSONObject(string);
                    // getString throws when "result" is absent, so a reply without it ends in the
                    // catch with the code-2 toast.
                    String result = object.getString("result");
                    String message = AppDialogHelper.getStringFromJsonObject(object, "message");

                    if (result != null && result.equals("successful")) {


                        AppDialogHelper.dismissQuietly(progressDialog);
                        startActivity(intent);
                        finish();
                    } else if (result != null && result.equals("error")) {

                        if (canRetry) {
                            requestActivation(intent);
                            canRetry = false;

                        } else {

                            // A server message of three or more characters is shown as it is; a
                            // shorter one, e.g. a two-character "ok", is replaced by the generic
                            // retry text.
                            if (result != null && message.length() > 2) message = "" + message;
                            else
                                message = "خطای غیر منتظره. دوباره تلاش کنید.";

                            G.showToast(message);
                            AppDialogHelper.dismissQuietly(progressDialog);
                        }
                    }
                } catch (JSONException ex) {
                    G.showToast("خطای غیر منتظره. دوباره تلاش کنید. کد۲");
                    AppDialogHelper.dismissQuietly(progressDialog);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppDialogHelper.showNetworkError(ActivityActivation.this, volleyError);
                AppDialogHelper.dismissQuietly(progressDialog);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "addAuthority");
                params.put("authority", authority);
                // Concatenating with "" turns a null device id into the text "null" rather than a
                // null map value.
                params.put("imei", AppDialogHelper.getImei(ActivityActivation.this) + "");
                params.put("email", emailInput.getText().toString());
                params.put("name", nameInput.getText().toString());
                params.put("amount", amount + "");
                params.put("app_version", G.versionCode + "");
                return params;
            }
        };

        // 7000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 7000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                1, 1.0f));

        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Fetches the price stored on the server under key "faPrice". The reply is plain text, not
     * JSON. Called from onCreate and again on every swipe-to-refresh.
     */
    void loadPrice() {

        if (!AppDialogHelper.isNetworkAvailable()) {
            G.showToast(getString(R.string.noInternet));
            return;
        }

        progressDialog = AppDialogHelper.showWaitDialog(this);
        Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                swipeLayout.setRefreshing(false);
                AppDialogHelper.dismissQuietly(progressDialog);

                try {
                    // "25000" gives amount 25000, and "n/a" gives 10000. An empty reply passes
                    // isDigitsOnly but fails parseInt, and so does a digit string too large for
                    // int; both end in the catch below.
                    if (TextUtils.isDigitsOnly(string))
                        amount = Integer.parseInt(string);
                    else
                        amount = 10000;

                    priceView.setText(
                            " پرداخت " + Html.fromHtml(AppDialogHelper.formatHighlight(
                                    G.getNumberFormat().format(amount), true, false)) + " تومان ");

                    // The label becomes clickable only after a price has loaded, so payment cannot
                    // start with an unloaded price.
                    priceView.setOnClickListener(payClickListener);


                } catch (Exception e) {
                    G.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
                    AppDialogHelper.dismissQuietly(progressDialog);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppDialogHelper.showNetworkError(ActivityActivation.this, volleyError);
                AppDialogHelper.dismissQuietly(progressDialog);
                swipeLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "getValue");
                params.put("key_name", "faPrice");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                1, 1.0f));

        G.getInstance().addToRequestQueue(request, "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 44 with the first permission granted continues to startPayment; a
        // denial or an empty result array does nothing.
        if (requestCode == 44 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPayment();
        }
    }

    /**
     * Created once in onCreate. loadPrice and the payment callback reuse it to re-arm the price
     * label.
     */
    View.OnClickListener payClickListener;

    public void startPayment() {

        // Amounts below 100 are rejected, e.g. 50 shows the minimum-amount toast and no payment
        // starts.
        if (amount < 100) {
            G.showToast("مبلغ پرداختی نمیتواند کمتر از 100 تومان باشد.");
            return;
        }

        // Removing the listener blocks a second tap from starting a parallel payment while this
        // one is open.
        priceView.setOnClickListener(null);
        progressDialog = AppDialogHelper.showWaitDialog(this);


        PaymentClient client = PaymentClient.getInstance(this);
        PaymentRequest request = PaymentClient.newRequest();
        request.setMerchantId("YOUR_MERCHANT_ID");   //Merchant ID
        request.setCallbackUrl("http://payments.example/app/mindmap/fa/verify.php");
        request.setAmount(amount);
        // The description carries the app version and device id so the payment can be matched to
        // this install.
        request.setDescription("نسخه طلایی ورژن: " + G.versionCode + " برای " + (AppDialogHelper.getImei(this) + ""));

        client.startPayment(request, new PaymentCallback() {
            @Override
            public void onPaymentResult(int resultCode, String authority, Uri redirectUri, Intent extra) {

                // Re-armed before the result is checked, so the user can pay again after either
                // outcome.
                priceView.setOnClickListener(payClickListener);

                // 100: the payment request was accepted
                if (resultCode == 100) {
                    ActivityActivation.this.authority = authority;
                    // The Intent from the payment result is passed through and started only after
                    // the server confirms activation.
                    requestActivation(extra);
                } else {
                    G.showToast("خطا در اطلاعات ورودی. دوباره تلاش کنید.");
                    AppDialogHelper.dismissQuietly(progressDialog);
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the screen is started, the static pair lets another activity find and finish this
        // instance.
        isRunning = true;
        currentInstance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
        currentInstance = null;
    }

    @Override
    public void onClick(View v) {
        // Only the trust view is registered with this listener.
        if (v.getId() == R.id.trust) {
            AppDialogHelper.openWebView(this, "https://www.zarinpal.com/trustPage/shop.example");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("خرید اشتراک طلایی");

        // Volley delivers replies on the main thread after onCreate returns, so priceView and
        // swipeLayout, assigned below, are set by the time the listeners touch them.
        loadPrice();

        TextView txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setText(R.string.ic_back);
        txtBack.setRotation(180f);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View edtName = findViewById(R.id.edtName);
        nameInput = edtName.findViewById(R.id.edt);
        nameInput.setGravity(Gravity.CENTER);
        ((TextView) edtName.findViewById(R.id.txtDesc)).setText("نام خریدار");
        nameInput.setHint("نام خریدار");
        new NumberInputHelper().setupNumberInput(this, edtName);

        View edtEmail = findViewById(R.id.edtEmail);
        emailInput = edtEmail.findViewById(R.id.edt);
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setGravity(Gravity.CENTER);
        ((TextView) edtEmail.findViewById(R.id.txtDesc)).setText("ایمیل خریدار (اختیاری)");
        emailInput.setHint("ایمیل خریدار (اختیاری)");
        new NumberInputHelper().setupNumberInput(this, edtEmail);


        priceView = (TextView) findViewById(R.id.txtPrice);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        findViewById(R.id.trust).setOnClickListener(this);


        payClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When the phone permission is missing, this tap does nothing further.
                if (!AppDialogHelper.checkPhonePermission(ActivityActivation.this)) {
                    return;
                }

                // An empty name shakes the field and shows a toast instead of starting payment.
                if (nameInput.getText().toString().length() < 1) {
                    Animation shake = AnimationUtils.loadAnimation(ActivityActivation.this, R.anim.shake);
                    nameInput.startAnimation(shake);
                    G.showToast("لطفا نام خود را وارد کنید.");
                } else
                    startPayment();

            }
        };

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPrice();
            }
        });

        // Marks that the flow began here. ActivityBackFromActivationPay checks this static flag,
        // and the shown code never clears it.
        ActivityBackFromActivationPay.fromActivation = true;

        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }
}
