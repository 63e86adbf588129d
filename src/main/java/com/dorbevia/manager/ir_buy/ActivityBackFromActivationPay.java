/*
 * Shows the outcome of a payment when the screen is opened with a data Uri carrying the Status,
 * refID and amount query parameters. showResult branches on Status. A successful status records
 * refID as the tracking code and calls verifyActivation, which posts the device id with action
 * "buyBefor". Depending on the plain-text reply, verifyActivation grants or revokes premium
 * through PremiumManager and fills the result card. Other statuses, a missing parameter or a
 * missing Uri show the error text and the support button. A successful verification also finishes
 * a running ActivityActivation through its static instance.
 */
package com.dorbevia.manager.ir_buy;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.LocaleActivity;
import com.dorbevia.manager.tools.PremiumManager;

import java.util.HashMap;
import java.util.Map;

public class ActivityBackFromActivationPay extends LocaleActivity {

    Dialog progressDialog;

    /**
     * Set to true by ActivityActivation.onCreate; while it is false, showResult asks this screen
     * to close.
     */
    public static boolean fromActivation = false;

    TextView resultIconView, resultTextView, payCodeView,
            imeiView,amountView;

    /**
     * The two messages are filled in onCreate before showResult reads them. trackingCode stays ""
     * unless the status is successful, and it is what the copy button puts on the clipboard.
     */
    String trackingCode = "", errorMessage = "", successMessage = "",amountText="";

    /**
     * Reads the data Uri of the launching Intent and shows the matching result state. On the
     * successful path it leaves the wait dialog open for verifyActivation.
     */
    void showResult() {

        // finish() only marks the activity to close, so the rest of this method still runs in this
        // call.
        if (!fromActivation) finish();

        progressDialog = AppDialogHelper.showWaitDialog(this);
        Uri uri = getIntent().getData();

        if (uri != null) {
            String paymentStatus = uri.getQueryParameter("Status");
            String authority = uri.getQueryParameter("refID");
            amountText = uri.getQueryParameter("amount");

            // If either required parameter is missing, the screen shows the error text and the
            // support button, and the switch below is skipped.
            if (paymentStatus == null || authority == null) {
                findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                resultTextView.setText(errorMessage);
                resultIconView.setText(getText(R.string.ic_close));
                findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                G.showToast("خطا در اطلاعات دریافتی");
                AppDialogHelper.dismissQuietly(progressDialog);
            } else {

                // The null check above keeps this string switch from throwing on a missing Status.
                switch (paymentStatus) {

                    // The cases match the server's spelling exactly, including "sucsesful" and
                    // "cansel", so changing a label here breaks that branch.
                    case "payment_sucsesful":   //با موفقیت پرداخت شد.

                        trackingCode = authority;

                        findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnSuport).setVisibility(View.GONE);

                        // The wait dialog stays up until the verification reply or error arrives.
                        verifyActivation(authority);


                        break;

                    case "payment_error":   //خطا هنگام پرداخت

                        findViewById(R.id.cardInfo).setVisibility(View.GONE);
                        findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                        resultTextView.setText(errorMessage);
                        resultIconView.setText(getText(R.string.ic_close));
                        AppDialogHelper.dismissQuietly(progressDialog);

                        break;

                    case "payment_cansel":      //پرداخت توسط کاربر لغو شد
                        findViewById(R.id.cardInfo).setVisibility(View.GONE);
                        findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                        resultTextView.setText("پرداخت توسط کاربر لغو شد.");
                        resultIconView.setText(getText(R.string.ic_close));
                        AppDialogHelper.dismissQuietly(progressDialog);

                        break;

                    default:

                        findViewById(R.id.cardInfo).setVisibility(View.GONE);
                        findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                        resultTextView.setText(errorMessage);
                        resultIconView.setText(getText(R.string.ic_close));
                        AppDialogHelper.dismissQuietly(progressDialog);
                        break;

                }
            }

        } else {

            AppDialogHelper.dismissQuietly(progressDialog);
            resultTextView.setText(errorMessage);
            resultIconView.setText(getText(R.string.ic_close));
        }
    }

    /**
     * The request identifies the purchase only by device id; the authority argument is used only
     * for display in the success card.
     */
    void verifyActivation(final String authority){

        Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                AppDialogHelper.dismissQuietly(progressDialog);

                try {


                    // The reply is matched as a plain string. Any other value leaves the views as
                    // they are, with the dialog already dismissed.
                    switch (string) {

                        case "activation_exist" :

                            PremiumManager.grantPremium();
                            resultTextView.setText(successMessage);
                            resultIconView.setText(getText(R.string.ic_ok));
                            resultIconView.setTextColor(ContextCompat.getColor(
                                    ActivityBackFromActivationPay.this,R.color.green_light));
                            payCodeView.setText(authority);
                            imeiView.setText(AppDialogHelper.getImei(ActivityBackFromActivationPay.this));
                            // A non-numeric amount parameter throws here, after grantPremium has
                            // already run, and the catch then shows the toast.
                            amountView.setText(G.getNumberFormat().format(Integer.parseInt(amountText))+" تومان ");
                            // isRunning and currentInstance are set and cleared together, so when
                            // the flag is true the instance is non-null.
                            if (ActivityActivation.isRunning)ActivityActivation.currentInstance.finish();
                            break;

                        case "activation_not_exist":

                            // Both "activation_not_exist" and "error" clear the premium state and
                            // show the support button.
                            PremiumManager.revokePremium();
                            resultTextView.setText(errorMessage);
                            resultIconView.setText(getText(R.string.ic_close));
                            findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                            findViewById(R.id.cardInfo).setVisibility(View.GONE);
                            break;

                        case "error":
                            PremiumManager.revokePremium();
                            resultTextView.setText(errorMessage);
                            resultIconView.setText(getText(R.string.ic_close));
                            findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                            findViewById(R.id.cardInfo).setVisibility(View.GONE);
                            break;


                }





                } catch (Exception e) {
                    AppDialogHelper.dismissQuietly(progressDialog);
                    G.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppDialogHelper.showNetworkError(ActivityBackFromActivationPay.this, volleyError);
                AppDialogHelper.dismissQuietly(progressDialog);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "buyBefor");
                params.put("imei",AppDialogHelper.getImei(ActivityBackFromActivationPay.this));
                return params;
            }
        };

        // Same policy as the other requests: 7000 ms timeout, one retry, no timeout growth.
        request.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                1, 1.0f));

        G.getInstance().addToRequestQueue(request, "");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_from_pay);

        TextView txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setText(getString(R.string.ic_back));
        txtBack.setRotation(180f);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("اطلاعات پرداخت");

        // Assigned before showResult, which copies these into the views.
        errorMessage = "خطا در پرداخت. درصورت بروز مشکل با پشتیبان تماس بگیرید.";
        successMessage = "فعال\u200cسازی با موفقیت انجام شد.";


        TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
        amountView = (TextView) findViewById(R.id.txt_amount);
        imeiView = (TextView) findViewById(R.id.txtIMEI);
        TextView subticTitle = (TextView) findViewById(R.id.txtPayForWhat);
        payCodeView = (TextView) findViewById(R.id.txtPayCode);
        TextView txtName = (TextView) findViewById(R.id.txtName);

        // Every view that showResult writes to must be looked up before the call below.
        resultTextView = (TextView) findViewById(R.id.txtPaymentResult);
        resultIconView = (TextView) findViewById(R.id.txtPaymentResultIcon);

        showResult();

         findViewById(R.id.btnSuport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogHelper.showContactPopup(ActivityBackFromActivationPay.this);
            }
        });

        findViewById(R.id.txtCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the refID of a successful payment, or an empty string in every other
                // case.
                android.content.ClipData clip = android.content.ClipData.newPlainText("شماره تراکنش", trackingCode);
                if (cm != null) {
                    cm.setPrimaryClip(clip);
                    G.showToast("شماره تراکنش کپی شد.");
                }
            }
        });



        // Runs after showResult, so the device id appears whatever the payment status.
        imeiView.setText(AppDialogHelper.getImei(this));


        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }
}
