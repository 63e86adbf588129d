/*
 * Shows the outcome of an international payment when this screen is opened with a URI that carries
 * an authority query parameter. loadPaymentInfo reads that parameter, and verifyAuthority posts it
 * with the device IMEI to the purchase endpoint. The JSON reply fills the name, IMEI, email and
 * pay-code labels and decides success by the length of pay_code. On success it grants premium
 * through PremiumManager, stores the pay code for the copy button and finishes ActivityActivation
 * if that screen is visible. Otherwise it revokes premium and shows the support button.
 */
package com.dorbevia.manager.international_buy;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackFromActivationPay extends LocaleActivity {

    LinearLayout contentLayout ;
    TextView nameText , emailText , imeiText , payCodeText ;
    TextView resultText , resultIconText ;
    Dialog progressDialog ;

    /**
     * Stays empty until a verification succeeds, so before then the copy button copies an empty
     * reference.
     */
    String payCode = "" ;
    String errorMessage = "" ;
    String successMessage = "" ;

    /**
     * Set to true by ActivityActivation.onCreate; nothing in these two classes sets it back to
     * false.
     */
    public static boolean isActivationPending = false ;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_from_pay_international);

        contentLayout = findViewById(R.id.lytAll) ;
        TextView supportText = findViewById(R.id.btnSuport) ;

        // Hidden until verifyAuthority answers or the authority parameter turns out to be missing.
        contentLayout.setVisibility(View.INVISIBLE);

        TextView backText = findViewById(R.id.txtBack);
        backText.setText(getString(R.string.ic_back));
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish() ;
            }
        }) ;

        ((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.payment_information));

        // Loaded once here so the response callbacks below can reuse the localized texts.
        errorMessage = getString(R.string.payment_error) ;
        successMessage = getString(R.string.payment_successful) ;

        imeiText = findViewById(R.id.txtIMEI) ;
        emailText = findViewById(R.id.txtEmail) ;
        payCodeText = findViewById(R.id.txtPayCode) ;
        nameText = findViewById(R.id.txtName);
        resultText = findViewById(R.id.txtPaymentResult) ;
        resultIconText = findViewById(R.id.txtPaymentResultIcon) ;

        loadPaymentInfo() ;

        findViewById(R.id.btnSuport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogHelper.showContactPopup(ActivityBackFromActivationPay.this) ;
            }
        }) ;

        findViewById(R.id.txtCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) ActivityBackFromActivationPay.this.getSystemService(Context.CLIPBOARD_SERVICE);
                // payCode is copied with the reference_id string as the clip label.
                ClipData clip = ClipData.newPlainText(getString(R.string.reference_id), payCode);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    G.showToast(getString(R.string.copied)) ;
                }
            }
        });

        G.applyFonts((ViewGroup) getWindow().getDecorView()) ;


    }




    /**
     * Has three outcomes. A URI with an authority starts verifyAuthority and keeps the wait dialog
     * up until it answers. A URI without an authority shows an error toast and the content. No URI
     * at all sets the failure text and icon.
     */
    void loadPaymentInfo() {

            if(!isActivationPending)
                finish();

            progressDialog = AppDialogHelper.showWaitDialog(this) ;

            Intent intent = getIntent() ;
            Uri deepInfo = intent.getData() ;
            if(deepInfo != null)
            {
                String authority = deepInfo.getQueryParameter("authority") ;
                if(authority != null)
                    verifyAuthority(authority) ;
                else
                {
                    AppDialogHelper.dismissQuietly(progressDialog);
                    G.showToast(getString(R.string.error)) ;
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                AppDialogHelper.dismissQuietly(progressDialog);

                resultText.setText(errorMessage);
                resultIconText.setText(getText(R.string.ic_close));
            }
    }

    /**
     * Posts action verifyPaymentInternational with the authority and the device IMEI; the reply is
     * parsed as a JSON object.
     */
    void verifyAuthority(final String authority)
    {
        String url=getString(R.string.international_buy_url);
        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String string)
            {

                Log.i("dfsdvsdfsd", "string = " + string);

                AppDialogHelper.dismissQuietly(progressDialog);

                contentLayout.setVisibility(View.VISIBLE);

                try{
                    // The labels are filled through getStringFromJsonObject first, so they show
                    // whatever the reply holds even if verification then fails.
                    JSONObject jsonObject = new JSONObject(string) ;
                    nameText.setText(AppDialogHelper.getStringFromJsonObject(jsonObject, "username"));
                    imeiText.setText(AppDialogHelper.getStringFromJsonObject(jsonObject, "imei"));
                    emailText.setText(AppDialogHelper.getStringFromJsonObject(jsonObject, "email"));
                    payCodeText.setText(AppDialogHelper.getStringFromJsonObject(jsonObject, "pay_code"));

                    // getString throws JSONException when pay_code is absent, which lands in the
                    // catch below. Example: "A1B2" has length 4 and counts as paid, while "123"
                    // has length 3 and counts as failed.
                    if( jsonObject.getString("pay_code").length() > 3 ) {

                        payCode = jsonObject.getString("pay_code") ;
                        PremiumManager.grantPremium() ;
                        resultText.setText(successMessage);
                        resultIconText.setText(getText(R.string.ic_ok));
                        resultIconText.setTextColor(ContextCompat.getColor(ActivityBackFromActivationPay.this , R.color.green_light));
                        payCodeText.setText(payCode) ;

                        // Replaces the IMEI label from the reply with the IMEI read on this
                        // device.
                        imeiText.setText(AppDialogHelper.getImei(ActivityBackFromActivationPay.this));
                        // current is non-null only while ActivityActivation is between onStart and
                        // onStop, the same span that isVisible marks.
                        if(ActivityActivation.isVisible)
                            ActivityActivation.current.finish();

                    }
                    else
                    {
                        // A failed check actively removes premium rather than leaving it
                        // unchanged.
                        PremiumManager.revokePremium() ;
                        resultText.setText(errorMessage);
                        resultIconText.setText(getText(R.string.ic_close));
                        findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    }

                }
                catch (JSONException e)
                {
                    Log.i("dfsdvsdfsd", "e = " + e.getMessage());
                    // A reply that is not valid JSON also ends here and shows the try-again toast.
                    // The content appears with whatever labels were set before the failure.
                    AppDialogHelper.dismissQuietly(progressDialog);
                    G.showToast(getString(R.string.error_try_again));
                    e.printStackTrace();
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network failure the content layout stays hidden; only the error dialog and
                // the dismissal happen.
                AppDialogHelper.showNetworkError(ActivityBackFromActivationPay.this, error) ;
                AppDialogHelper.dismissQuietly(progressDialog);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "verifyPaymentInternational");
                params.put("authority", authority);
                params.put("imei", AppDialogHelper.getImei(ActivityBackFromActivationPay.this));
                return params;
            }
        };

        // Same policy as in ActivityActivation: a 7 s timeout and one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }
}
