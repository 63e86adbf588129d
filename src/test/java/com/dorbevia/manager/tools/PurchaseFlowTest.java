/*
 * Walks the purchase paths from MapListActivity against the local BackendServer, whose shown
 * answers refuse every purchase, activation and verification, so each test ends with
 * PremiumManager not activated. The usual pattern is a click, nextStarted to catch the Intent,
 * open to build the screen it names, then waitFor on a view or toast until the server's answer
 * lands. Form checks are exercised by clicking pay with fields left empty and reading the toast
 * and the field's animation.
 */
package com.dorbevia.manager.tools;

import static com.dorbevia.manager.tools.ContactAndHelpTest.nextStarted;
import static com.dorbevia.manager.tools.ContactAndHelpTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.manager.MapListActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.TestSupport;
import com.dorbevia.manager.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Purchase check, payment method, both activation screens and the returns from payment. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private MapListActivity list;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Granted before any screen is built, so code needing the phone-state permission runs
        // without a runtime request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        list = Robolectric.buildActivity(MapListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        // Explicit Intents name their class; deep links are resolved through the manifest by the
        // package manager, and a link nothing resolves makes resolveActivity return null and fails
        // here.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            // The cast is unchecked: if the caller's T does not match the resolved class, a
            // ClassCastException appears at the caller's assignment.
            return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static EditText input(Activity activity, int row) {
        // Each form row holds an inner EditText with id edt, so the row id selects the field.
        return activity.findViewById(row).findViewById(R.id.edt);
    }

    private com.dorbevia.manager.ir_buy.ActivityActivation openGoldPurchase() {
        AppDialogHelper.showGoldBuyDialog(list);
        TestSupport.latestDialog().findViewById(R.id.lytGold).performClick();
        com.dorbevia.manager.ir_buy.ActivityActivation gold = open(nextStarted(list));
        TextView price = gold.findViewById(R.id.txtPrice);
        // The price comes from the server; waiting for "5,000" (5000 with a thousands separator)
        // ensures the screen has its answer before a test clicks pay.
        TestSupport.waitFor(() -> price.getText().toString().contains("5,000"));
        return gold;
    }

    @Test
    public void purchaseCheckAtStartKeepsPremiumOff() {
        // Premium is granted first so the test can show the start-up purchase check turning it off
        // and the no-ads entry staying visible.
        PremiumManager.grantPremium();
        list = Robolectric.buildActivity(MapListActivity.class).setup().get();
        TestSupport.waitFor(() -> !PremiumManager.isActivated());
        assertEquals(View.VISIBLE, list.findViewById(R.id.lytNoAds).getVisibility());
    }

    @Test
    public void noAdsEntryLeadsThroughInternationalActivationToTheGateway() {
        list.findViewById(R.id.lytNoAds).performClick();
        com.dorbevia.manager.international_buy.ActivityActivation activation = open(nextStarted(list));
        // The how-to-pay text becoming visible marks that the payment-method answer has arrived.
        TestSupport.waitFor(() -> activation.findViewById(R.id.txtHowToPay).getVisibility() == View.VISIBLE);
        View pay = activation.findViewById(R.id.txtPrice);

        pay.performClick();
        waitForToast(activation.getString(R.string.please_enter_your_name));
        // A non-null animation shows the empty field was animated to point at it.
        assertNotNull(input(activation, R.id.edtName).getAnimation());

        // Each click stops at the first empty field in order: name, then last name.
        input(activation, R.id.edtName).setText("Ada");
        pay.performClick();
        waitForToast(activation.getString(R.string.please_enter_your_last_name));
        assertNotNull(input(activation, R.id.edtLastName).getAnimation());

        input(activation, R.id.edtLastName).setText("Lovelace");
        pay.performClick();
        Intent gateway = nextStarted(activation);
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        // The path ends with the authority the server generated, a UUID with its dashes removed,
        // 32 hex characters, which \w{8,} accepts.
        assertTrue(gateway.getDataString().matches("https://gate\\.yekpay\\.com/api/payment/start/\\w{8,}"));
        assertFalse(PremiumManager.isActivated());
    }

    @Test
    public void activationCodeAndBoughtBeforeAreReportedNotFound() {
        AppDialogHelper.showActivationDialog(list);
        Dialog dialog = TestSupport.latestDialog();
        View activate = dialog.findViewById(R.id.txtActive);
        // The activate button stays hidden until a code is typed.
        assertEquals(View.GONE, activate.getVisibility());
        ((EditText) dialog.findViewById(R.id.edtActivationCode)).setText("ABCDE12345");
        assertEquals(View.VISIBLE, activate.getVisibility());

        activate.performClick();
        // The server answers code_not_exist to activation and activation_not_exist to buyBefor,
        // and both show the same not-found toast.
        waitForToast(list.getString(R.string.activation_not_found));
        // Without the reset the second wait would pass at once on the first toast's identical
        // text.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnBuyBefor).performClick();
        waitForToast(list.getString(R.string.activation_not_found));
        assertFalse(PremiumManager.isActivated());
    }

    @Test
    public void goldPurchaseShowsThePriceAndPaymentAnswersUnpaid() {
        com.dorbevia.manager.ir_buy.ActivityActivation gold = openGoldPurchase();
        View pay = gold.findViewById(R.id.txtPrice);

        pay.performClick();
        // The gold screen's messages are Persian literals, compared as written rather than through
        // resources.
        waitForToast("لطفا نام خود را وارد کنید.");
        assertNotNull(input(gold, R.id.edtName).getAnimation());

        input(gold, R.id.edtName).setText("Ada");
        pay.performClick();
        // Only the name is required here, unlike the international form; the next click goes on to
        // payment, whose unpaid answer ends in this error toast.
        waitForToast("خطا در اطلاعات ورودی. دوباره تلاش کنید.");
        assertFalse(PremiumManager.isActivated());
    }

    @Test
    public void inAppWebPageLoadsTheLinkItIsGiven() {
        com.dorbevia.manager.ir_buy.ActivityActivation gold = openGoldPurchase();
        // The trust link opens MyWebView with its URL in the link extra.
        gold.findViewById(R.id.trust).performClick();
        Intent intent = nextStarted(gold);
        MyWebView page = open(intent);
        WebView web = page.findViewById(R.id.webView);
        assertEquals(intent.getStringExtra("link"), shadowOf(web).getLastLoadedUrl());

        // An expired certificate is not passed even when the user taps OK.
        boolean[] answer = {false, false}; // proceeded, cancelled
        // The handler records which of proceed or cancel the client calls; an array is used
        // because the anonymous class can only capture effectively final locals.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = true; }
            @Override public void cancel() { answer[1] = true; }
        };
        SslCertificate certificate = new SslCertificate("example.org", "example.org", "", "");
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, certificate, intent.getStringExtra("link")));
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void returnsFromPaymentAreVerifiedAndShownUnpaid() {
        // A00B2C3D4 was never handed out by the server, so its verify answer has an empty name,
        // email and pay_code, and the screen shows the payment error with the close icon.
        Activity international = open(new Intent(Intent.ACTION_VIEW, Uri.parse("dorbevia://international_pay?authority=A1B2C3D4")));
        TextView result = international.findViewById(R.id.txtPaymentResult);
        TestSupport.waitFor(() -> result.getText().toString().equals(international.getString(R.string.payment_error)));
        assertEquals(international.getString(R.string.ic_close),
                ((TextView) international.findViewById(R.id.txtPaymentResultIcon)).getText().toString());

        Activity ir = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dorbevia://ir_pay?Status=payment_sucsesful&refID=R123456&amount=5000")));
        TextView irResult = ir.findViewById(R.id.txtPaymentResult);
        TestSupport.waitFor(() -> irResult.getText().toString().startsWith("خطا در پرداخت"));
        assertEquals(ir.getString(R.string.ic_close),
                ((TextView) ir.findViewById(R.id.txtPaymentResultIcon)).getText().toString());
        assertFalse(PremiumManager.isActivated());

        // Copy places the refID from the deep link, R123456, on the clipboard.
        ir.findViewById(R.id.txtCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) ir.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("R123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitForToast("شماره تراکنش کپی شد.");

        ShadowToast.reset();
        // A return link without an authority gives the generic error toast; the reset before it
        // keeps the earlier copy toast from matching.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("dorbevia://international_pay")));
        waitForToast(list.getString(R.string.error));
    }

    @Test
    public void stoppedServerShowsTheNetworkErrorOnce() throws Exception {
        // With nothing listening on the port, the first click's request fails and the no-internet
        // toast appears.
        BackendServer.stop();
        list.findViewById(R.id.lytNoAds).performClick();
        waitForToast(list.getString(R.string.noInternet));
        // Half a second of real time plus an idle lets any second failure report land, so a count
        // of one shows the toast appeared only once.
        Thread.sleep(500);
        TestSupport.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
