/*
 * Checks the drawer's contact dialog and how-to-use entry against values answered by the local
 * BackendServer, which is started before each test and stopped after it. Every click leads to a
 * network request, so each test waits through TestSupport.waitFor for either the next started
 * Intent or a toast text. nextStarted and waitForToast are package-level so PurchaseFlowTest can
 * reuse them.
 */
package com.dorbevia.manager.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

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
import org.robolectric.shadows.ShadowToast;

/** The drawer's "contact us" and "how to use" entries, which fetch their values from the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndHelpTest {
    private MapListActivity list;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before any click sends a request; start returns at once if
        // it is already running.
        BackendServer.start();
        list = Robolectric.buildActivity(MapListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    static Intent nextStarted(Activity activity) {
        // Peeking leaves the Intent queued while waiting; getNextStartedActivity then removes it,
        // so the next call sees the following start.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so an older toast with the same text already passes;
        // tests call ShadowToast.reset before expecting a text again.
        TestSupport.waitFor(() -> text.equals(TestSupport.latestToast()));
    }

    @Test
    public void contactEntriesOpenTheMatchingAppOrSayItIsMissing() {
        list.findViewById(R.id.lytSupport).performClick();
        Dialog contact = TestSupport.latestDialog();

        contact.findViewById(R.id.lytEmail).performClick();
        Intent chooser = nextStarted(list);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("support@example.org",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        contact.findViewById(R.id.lytInstagram).performClick();
        Intent instagram = nextStarted(list);
        assertEquals("http://instagram.com/_u/example_support", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());

        contact.findViewById(R.id.lytWhatsapp).performClick();
        // No WhatsApp package is installed in Robolectric's package manager, so the app answers
        // with its not-found toast instead of starting an activity.
        waitForToast(list.getString(R.string.whatsapp_not_found));

        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Installing the Telegram package is what lets the next entry start an activity rather
        // than show a toast.
        shadowOf(list.getPackageManager()).installPackage(telegram);
        contact.findViewById(R.id.lytTelegram).performClick();
        assertEquals("https://t.me/example_support", nextStarted(list).getDataString());

        // With the server stopped the request fails; the reset clears earlier toasts so only the
        // new error toast can satisfy the wait, and no activity may start.
        BackendServer.stop();
        ShadowToast.reset();
        contact.findViewById(R.id.lytEmail).performClick();
        waitForToast(list.getString(R.string.error));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void howToUseOpensTheFetchedPage() {
        list.findViewById(R.id.lytHowToUse).performClick();
        Intent page = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/how-to-use", page.getDataString());
    }
}
