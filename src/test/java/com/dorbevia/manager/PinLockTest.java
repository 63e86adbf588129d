/*
 * Checks the PIN lock end to end: setting and changing a four-digit PIN in settings, the switch
 * that asks for it on opening, the splash routing to the lock screen, unlocking by keypad or
 * fingerprint, and copying the device reference id. PINs live in an encrypted preference store
 * built by store(), while the ask-on-open flag sits in the app's plain preferences. seedPin writes
 * both before any activity starts. Every screen is reached by following the intents the app itself
 * sends, starting from the launcher intent given to the splash.
 */
package com.dorbevia.manager;

import static com.dorbevia.manager.TestSupport.idleFor;
import static com.dorbevia.manager.TestSupport.latestDialog;
import static com.dorbevia.manager.TestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** PIN lock, fingerprint and settings, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new store each call. Seeded and read PINs only match the app's own if the encryption
     * password is the same as the one the app uses.
     */
    private EncryptedPreferences store() {
        return new EncryptedPreferences.Builder(app).withEncryptionPassword("<PREFS_PASSWORD>").build();
    }

    /**
     * The PIN goes to the encrypted store and the ask flag to the plain preferences. The splash
     * routes to the lock only when both are set, as startOpensTheLockOnlyWithPinAndAsking shows.
     */
    private void seedPin(String pin, boolean ask) {
        store().edit().putString("loginpass", pin).apply();
        G.getPreferences().edit().putBoolean("isAskPassOnOpenApp", ask).apply();
    }

    /** Taps the launcher icon and returns the Intent the splash sends after its delay. */
    private Intent launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Idling 600 ms lets the splash's delayed start fire. The intent is returned unrun so
        // callers can check its target.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().windowFocusChanged(true).get();
        idleFor(600);
        return shadowOf(splash).getNextStartedActivity();
    }

    private ActivitySetting openSettings() {
        // Reaches settings as a user would: the list built from the launch intent, then its
        // settings entry. This assumes the launch goes to the list, not to the lock.
        Activity list = Robolectric.buildActivity(MapListActivity.class, launch()).setup().get();
        list.findViewById(R.id.lytSetting).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
    }

    private ActivityPass openLock() {
        Intent intent = launch();
        // Fails early if the launch did not route to the lock screen.
        assertEquals(ActivityPass.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPass.class, intent).setup().get();
    }

    private static EditText field(Dialog dialog, int container) {
        // Each container holds its own inner edt field, so the container id picks the old, new or
        // repeat entry.
        return dialog.findViewById(container).findViewById(R.id.edt);
    }

    private static void save(Dialog dialog, String old, String pin, String repeat) {
        field(dialog, R.id.oldPass).setText(old);
        field(dialog, R.id.newPass1).setText(pin);
        field(dialog, R.id.newPass2).setText(repeat);
        // Tapping the title is what submits the three entries here.
        dialog.findViewById(R.id.txtTitle).performClick();
        idleFor(100);
    }

    private static void type(Activity pass, int... keys) {
        for (int key : keys) {
            pass.findViewById(key).performClick();
            // Idling after each press lets any delayed handling of that key run before the next
            // one.
            idleFor(400);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void setPinStoresMatchingEntriesOnly() {
        ActivitySetting setting = openSettings();
        setting.findViewById(R.id.lytPass).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // With no PIN stored yet, the old-PIN field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.oldPass).getVisibility());

        // Three digits are refused with a toast, and nothing is stored.
        save(dialog, "", "123", "123");
        assertEquals(app.getString(R.string.password_must_have_four_digits), latestToast());
        assertEquals("", store().getString("loginpass", ""));

        // A mismatched repeat is also refused, and the dialog stays open.
        save(dialog, "", "1234", "1243");
        assertEquals(app.getString(R.string.repeat_password_is_not_correct), latestToast());
        assertEquals("", store().getString("loginpass", ""));
        assertTrue(dialog.isShowing());

        save(dialog, "", "1234", "1234");
        assertEquals("1234", store().getString("loginpass", ""));
        assertEquals(app.getString(R.string.new_password_was_registered), latestToast());
        assertFalse(dialog.isShowing());
        // The settings row then reads as registered.
        assertEquals(app.getString(R.string.password_is_registered), text(setting, R.id.edt));
    }

    @Test
    public void changePinNeedsTheOldPin() {
        seedPin("1234", false);
        ActivitySetting setting = openSettings();
        setting.findViewById(R.id.lytPass).performClick();
        Dialog dialog = latestDialog();
        // With a stored PIN, the old-PIN field is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.oldPass).getVisibility());

        // A wrong old PIN leaves 1234 in place.
        save(dialog, "1111", "5678", "5678");
        assertEquals(app.getString(R.string.previous_password_is_incorrect), latestToast());
        assertEquals("1234", store().getString("loginpass", ""));

        save(dialog, "1234", "5678", "5678");
        assertEquals(app.getString(R.string.password_changed_successfully), latestToast());
        assertEquals("5678", store().getString("loginpass", ""));
    }

    @Test
    public void askOnOpenNeedsAStoredPin() {
        ActivitySetting setting = openSettings();
        Switch ask = setting.findViewById(R.id.switchAskPass);
        // Turning the switch on with no PIN snaps it back off and writes no flag at all.
        ask.performClick();
        assertFalse(ask.isChecked());
        assertEquals(app.getString(R.string.first_set_password), latestToast());
        assertFalse(G.getPreferences().contains("isAskPassOnOpenApp"));

        setting.findViewById(R.id.lytPass).performClick();
        save(latestDialog(), "", "2468", "2468");
        // Once a PIN is saved, the same tap turns the switch on and stores true.
        ask.performClick();
        assertTrue(ask.isChecked());
        assertTrue(G.getPreferences().getBoolean("isAskPassOnOpenApp", false));
    }

    @Test
    public void startOpensTheLockOnlyWithPinAndAsking() {
        // A PIN alone routes to the list; the flag must also be true for the lock to appear.
        seedPin("1234", false);
        assertEquals(MapListActivity.class.getName(), launch().getComponent().getClassName());
        seedPin("1234", true);
        assertEquals(ActivityPass.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void keypadUnlocksWithTheRightPin() {
        seedPin("1234", true);
        ActivityPass pass = openLock();
        // 1239 is wrong: the entry row animates, nothing starts, and the lock stays open.
        type(pass, R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt9);
        assertFalse(shadowOf((View) pass.findViewById(R.id.lytEditText)).getAnimations().isEmpty());
        assertNull(shadowOf(pass).getNextStartedActivity());
        assertFalse(pass.isFinishing());

        // Delete clears the fourth cell and leaves 1, 2 and 3.
        type(pass, R.id.txtDel);
        assertEquals("", text(pass, R.id.edt4));
        assertEquals("3", text(pass, R.id.edt3));
        // Pressing 4 completes 1234, which opens the list and finishes the lock screen.
        type(pass, R.id.txt4);
        Intent next = shadowOf(pass).getNextStartedActivity();
        assertEquals(MapListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pass.isFinishing());
    }

    private ShadowFingerprintManager sensor(boolean hardware, int fingers) {
        // Configures the shadow fingerprint service: whether hardware is present and how many
        // fingers are enrolled.
        ShadowFingerprintManager s = Shadow.extract(app.getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(hardware);
        s.setDefaultFingerprints(fingers);
        return s;
    }

    @Test
    public void fingerprintUnlocksAfterTheFade() {
        seedPin("1234", true);
        // A sensor with one enrolled finger makes the fingerprint icon show.
        ShadowFingerprintManager s = sensor(true, 1);
        ActivityPass pass = openLock();
        ImageView icon = pass.findViewById(R.id.imgFing);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // A failed read switches the icon to the error drawable and starts nothing.
        s.authenticationFails();
        idleFor(600);
        assertEquals(R.drawable.fingerprint_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(pass).getNextStartedActivity());

        // Success does not open the list at once. Only after 600 ms of idling is the ok drawable
        // set and the list intent sent.
        s.authenticationSucceeds();
        assertNull(shadowOf(pass).getNextStartedActivity());
        idleFor(600);
        assertEquals(R.drawable.fingerprint_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Intent next = shadowOf(pass).getNextStartedActivity();
        assertEquals(MapListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fingerprintRowHiddenWithoutSensorOrFinger() {
        seedPin("1234", true);
        // Without hardware, both the icon and its text are hidden.
        sensor(false, 1);
        ActivityPass pass = openLock();
        assertEquals(View.GONE, pass.findViewById(R.id.imgFing).getVisibility());
        assertEquals(View.GONE, pass.findViewById(R.id.txt).getVisibility());

        // Hardware with no enrolled finger hides them too; a fresh lock screen is opened to read
        // the new sensor state.
        sensor(true, 0);
        pass = openLock();
        assertEquals(View.GONE, pass.findViewById(R.id.imgFing).getVisibility());
        assertEquals(View.GONE, pass.findViewById(R.id.txt).getVisibility());
    }

    @Test
    public void copyReferenceIdNeedsPhonePermission() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without READ_PHONE_STATE, the tap copies nothing and shows the permission popup.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivitySetting setting = openSettings();
        setting.findViewById(R.id.copyIMEI).performClick();
        assertFalse(clipboard.hasPrimaryClip());
        Dialog popup = latestDialog();
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.request_phone_permission_button_title),
                ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());

        // With the permission granted and a device id set on the telephony shadow, the tap copies
        // exactly that id and shows a toast.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(setting.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        setting.findViewById(R.id.copyIMEI).performClick();
        assertEquals("356938035643809", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), latestToast());
    }
}
