/*
 * Collects a buyer's first name, last name and optional email for an international activation,
 * posts them to the purchase endpoint to get an authority token, and opens the payment gateway in
 * a browser with that token. On creation it marks an activation as pending in
 * ActivityBackFromActivationPay. It also fetches a "howToPay" remote value, and a long enough
 * value reveals a help link. The static isVisible and current fields expose the running instance
 * between onStart and onStop, so the payment-result screen can close it after a successful
 * payment. Both network calls share the progressDialog field, which each of their callbacks
 * dismisses.
 */
package com.dorbevia.manager.international_buy;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import com.dorbevia.manager.tools.RemoteValueFetcher;
import com.dorbevia.manager.tools.NumberInputHelper;

import java.util.HashMap;
import java.util.Map;

public class ActivityActivation extends LocaleActivity implements View.OnClickListener
{

    /**
     * Sent unchanged as the amount parameter of the authority request; nothing in this class
     * modifies it.
     */
    int amount = 6;

    EditText nameField , lastNameField , emailField ;
    TextView priceText ;
    TextView howToPayText ;

    SwipeRefreshLayout swipeRefresh ;

    /**
     * Built in onCreate and attached only to priceText, so tapping the price label is the only way
     * to start payment.
     */
    View.OnClickListener payClickListener ;
    /**
     * Holds whichever wait dialog was shown last; the gateway, error and howToPay callbacks all
     * dismiss through this reference.
     */
    Dialog progressDialog ;

    /**
     * Static so ActivityBackFromActivationPay can reach this screen without holding a reference;
     * set in onStart and cleared in onStop, so current is non-null only while the screen is
     * visible.
     */
    static boolean isVisible = false ;
    static ActivityActivation current ;

    public void onClick(View view)
    {
        switch (view.getId())
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_internatonal);

        ((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.activation));

        AppDialogHelper.getSimCountryCode(this);

        howToPayText = findViewById(R.id.txtHowToPay);

        TextView backText = findViewById(R.id.txtBack);
        backText.setText(R.string.ic_close);
        backText.setRotation(180);
        backText.setOnClickListener(v -> onBackClicked(v));

        // The three input rows reuse one layout, each with an edt field and a txtDesc label, and
        // the same hint text fills both the label and the field's hint.
        String hint = getString(R.string.activator_name);
        View viewGroup = findViewById(R.id.edtName);
        nameField = viewGroup.findViewById(R.id.edt);
        nameField.setGravity(Gravity.CENTER);
        TextView txtDesc = viewGroup.findViewById(R.id.txtDesc);
        txtDesc.setText(hint);
        nameField.setHint(hint);

        NumberInputHelper holder = new NumberInputHelper();
        holder.setupNumberInput(this, viewGroup);

        hint = getString(R.string.activator_last_name);
        viewGroup = findViewById(R.id.edtLastName);
        lastNameField = viewGroup.findViewById(R.id.edt);
        lastNameField.setGravity(Gravity.CENTER);
        holder = new NumberInputHelper();
        txtDesc = viewGroup.findViewById(R.id.txtDesc);
        txtDesc.setText(hint);
        lastNameField.setHint(hint);
        holder.setupNumberInput(this, viewGroup);

        hint = getString(R.string.activator_email);
        viewGroup = findViewById(R.id.edtEmail);
        emailField = viewGroup.findViewById(R.id.edt);
        emailField.setInputType(32) ;
        emailField.setGravity(Gravity.CENTER);
        holder = new NumberInputHelper();
        txtDesc = viewGroup.findViewById(R.id.txtDesc);
        txtDesc.setText(hint);
        emailField.setHint(hint);
        holder.setupNumberInput(this, viewGroup);

        priceText = findViewById(R.id.txtPrice) ;
        swipeRefresh = findViewById(R.id.swipe) ;

        priceText.setText(Html.fromHtml(getString(R.string.pay_and_active))) ;

        payClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                // The request later sends the IMEI from AppDialogHelper.getImei, and payment does
                // not start unless this phone permission check passes.
                if (!AppDialogHelper.checkPhonePermission(ActivityActivation.this))return ;

                // Only emptiness is checked, so a single character such as "A" passes. Email is
                // not required here because getParams blanks an invalid one.
                if(nameField.getText().toString().length() < 1)
                {
                    Animation shake = AnimationUtils.loadAnimation(ActivityActivation.this, R.anim.shake);
                    nameField.startAnimation(shake) ;
                    G.showToast(getString(R.string.please_enter_your_name)) ;
                    return ;
                }


                if(lastNameField.getText().toString().length() < 1)
                {
                    Animation shake = AnimationUtils.loadAnimation(ActivityActivation.this, R.anim.shake);
                    lastNameField.startAnimation(shake) ;
                    G.showToast(getString(R.string.please_enter_your_last_name)) ;
                    return ;
                }
                else {
                    requestAuthority();
                }
            }
        } ;


        swipeRefresh.setOnRefreshListener(() -> {
        });
        // Pull-to-refresh is disabled, so a swipe never triggers the empty refresh listener above.
        swipeRefresh.setEnabled(false) ;

        // Must be set before the user reaches the gateway, because
        // ActivityBackFromActivationPay.loadPaymentInfo checks this flag when it opens.
        ActivityBackFromActivationPay.isActivationPending = true ;

        loadHowToPay() ;
        G.applyFonts((ViewGroup) getWindow().getDecorView());

        priceText.setOnClickListener(payClickListener);
        priceText.setTypeface(G.robotoMedium);


    }


    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true ;
        current = this ;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false ;
        current = null ;
    }

    /**
     * Posts the form to international_buy_url with action getAuthority. The server's plain-text
     * reply goes to openPaymentGateway and a Volley failure goes to showRequestError. With no
     * network it shows a toast and opens no dialog.
     */
    void requestAuthority()
    {
        if (!AppDialogHelper.isNetworkAvailable())
        {
            G.showToast(getString(R.string.noInternet));
            return;
        }

        progressDialog = AppDialogHelper.showWaitDialog(this) ;

        String url= getString(R.string.international_buy_url);

        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String string)
            {
                openPaymentGateway(string);
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                showRequestError(error) ;
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley reads these values when it builds the request body, so the fields are
                // read at send time, not when requestAuthority was called.
                Map<String, String> params = new HashMap<String, String>();

                params.put("action", "getAuthority");

                params.put("imei", "" + AppDialogHelper.getImei(ActivityActivation.this));
                params.put("name", "" + nameField.getText().toString());
                params.put("lastname", "" + lastNameField.getText().toString());
                params.put("amount", "" + amount);
                params.put("app_version", "" + G.versionCode);
                params.put("country", "" + AppDialogHelper.getSimCountryCode(ActivityActivation.this));

                // An email that AppDialogHelper.isValidEmail rejects is sent as an empty value
                // instead of blocking the purchase.
                String email = emailField.getText().toString() ;
                if(!AppDialogHelper.isValidEmail(email))
                    email = "" ;

                params.put("email", "" + email);

                return params;
            }
        };

        // 7000 ms timeout with one retry. The 1.0 backoff multiplier makes Volley double the
        // timeout for the retry, giving at most two attempts of 7 s and 14 s.
        request.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Fetches the remote value keyed "howToPay" and passes it to showHowToPay, which dismisses the
     * wait dialog shown here.
     */
    void loadHowToPay()
    {
        if (!AppDialogHelper.isNetworkAvailable())
        {
            G.showToast(getString(R.string.noInternet));
            return;
        }

        progressDialog = AppDialogHelper.showWaitDialog(this) ;

        RemoteValueFetcher fetcher = new RemoteValueFetcher("howToPay") ;
        fetcher.setListener(new RemoteValueFetcher.ValueListener() {
            @Override
            public void onValueReceived(String result) {
                showHowToPay(result);
            }
        });
        fetcher.fetch(this);
    }

    private void openPaymentGateway(String string)
    {
        Log.i("fsdfsdfsd", "string = " + string);

        // Example: a reply "abc12" is longer than one character and is not "error", so the browser
        // opens a URL ending in /start/abc12. A reply of "error" gives the generic error toast,
        // and null, empty or a single character gives the try-again toast. The dialog is dismissed
        // in every branch.
        if (string != null && string.length() > 1 && !string.equals("error"))
        {
            AppDialogHelper.dismissQuietly(progressDialog);

            // The reply is appended to the path as-is, without encoding.
            String url = "https://gate.yekpay.com/api/payment/start/" + string;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (string != null && string.equals("error")) {
            G.showToast(getString(R.string.error));
            AppDialogHelper.dismissQuietly(progressDialog);
        } else {
            AppDialogHelper.dismissQuietly(progressDialog);
            G.showToast(getString(R.string.error_try_again));
        }
    }

    private void showRequestError(VolleyError error) {
        AppDialogHelper.showNetworkError(this, error) ;
        AppDialogHelper.dismissQuietly(progressDialog);
    }


    private void showHowToPay(String result) {

        Log.i("sdgdsfgehb5", "string = " + result);

        AppDialogHelper.dismissQuietly(progressDialog);

        // Any reply of five characters or fewer is ignored, which already covers the empty string
        // and "error". For example, a 20-character URL makes howToPayText visible and opens that
        // URL when tapped.
        if (result.length() < 1 || result.equals("error") || result.length() <= 5)
            return;

        howToPayText.setVisibility(View.VISIBLE);
        howToPayText.setOnClickListener(v -> openLink(result, v));
    }

    /**
     * Opens the link with ACTION_VIEW; the link comes straight from the howToPay remote value.
     */
    private void openLink(String link, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    private void onBackClicked(View v) {
        finish();
    }
}
