/*
 * Runs the settings screen, which offers three things: setting or changing the four-digit PIN that
 * the lock screen checks, a switch for asking for that PIN when the app opens, and a button that
 * copies the device IMEI to the clipboard. onCreate opens the encrypted preferences once and keeps
 * them in prefs. showChangePasswordDialog writes the PIN there under loginpass, and the switch
 * handler reads it back. The switch state itself goes to G's plain default preferences under
 * isAskPassOnOpenApp, and it can only be saved while a PIN exists.
 */
package com.dorbevia.manager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.LocaleActivity;
import com.dorbevia.manager.tools.NumberInputHelper;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

public class ActivitySetting extends LocaleActivity {

    /**
     * Created in onCreate before any listener can fire; showChangePasswordDialog and the switch
     * handler depend on it being set.
     */
    EncryptedPreferences prefs ;
    /**
     * Read once in onCreate to fill the password row, and re-read in the switch handler, since
     * saving a PIN through the dialog does not update it.
     */
    String savedPassword ;
    /**
     * Shared with the dialog so that a successful save can change the row's text at once.
     */
    TextView passwordField;

    /**
     * Builds the three-field PIN dialog, whose title view acts as the confirm button. The stored
     * PIN is read once when the dialog opens, and that value decides the title, whether the
     * old-PIN row shows, and which checks run on confirm. The dialog is shown before its fields
     * are set up, which works because they all belong to the view already inflated and attached.
     */
    void showChangePasswordDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_pass, null);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        alertDialog.setCanceledOnTouchOutside(true);
        // Showing a dialog for a finishing activity would fail, so in that case the dialog is
        // built but never shown.
        if (!ActivitySetting.this.isFinishing())
            alertDialog.show();


        String savedPass = prefs.getString("loginpass", "");

        NumberInputHelper numberInputHelper = new NumberInputHelper();

        String oldPassLabel = getString(R.string.previous_password);
        View oldPassRow =  view.findViewById(R.id.oldPass);
        final EditText oldPassField = oldPassRow.findViewById(R.id.edt);
        oldPassField.setGravity(Gravity.CENTER);
        oldPassField.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        oldPassField.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] oldPassFilters = new InputFilter[1];
        oldPassFilters[0] = new InputFilter.LengthFilter(4);/// length of password
        oldPassField.setFilters(oldPassFilters);
        ((TextView)oldPassRow.findViewById(R.id.txtDesc)).setText(oldPassLabel);
        oldPassField.setHint(oldPassLabel);
        numberInputHelper.setupNumberInput(this, oldPassRow);
        // With no PIN stored yet there is nothing to confirm, so the old-PIN row is hidden and its
        // check on confirm is skipped.
        if (savedPass.length() == 0)
            oldPassRow.setVisibility(View.GONE);

        String newPassLabel = getString(R.string.new_password);
        View newPassRow =  view.findViewById(R.id.newPass1);
        final EditText newPassField = newPassRow.findViewById(R.id.edt);
        newPassField.setGravity(Gravity.CENTER);
        newPassField.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        newPassField.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] newPassFilters = new InputFilter[1];
        // The four-character cap here, together with the length check on confirm, means a saved
        // PIN always has exactly four digits.
        newPassFilters[0] = new InputFilter.LengthFilter(4);/// length of password
        newPassField.setFilters(newPassFilters);
        ((TextView)newPassRow.findViewById(R.id.txtDesc)).setText(newPassLabel);
        newPassField.setHint(newPassLabel);
        numberInputHelper.setupNumberInput(this, newPassRow);


        String repeatPassLabel = getString(R.string.repeat_the_new_password);
        View repeatPassRow =  view.findViewById(R.id.newPass2);
        final EditText repeatPassField = repeatPassRow.findViewById(R.id.edt);
        repeatPassField.setGravity(Gravity.CENTER);
        repeatPassField.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        repeatPassField.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] repeatPassFilters = new InputFilter[1];
        repeatPassFilters[0] = new InputFilter.LengthFilter(4);/// length of password
        repeatPassField.setFilters(repeatPassFilters);
        ((TextView)repeatPassRow.findViewById(R.id.txtDesc)).setText(repeatPassLabel);
        repeatPassField.setHint(repeatPassLabel);
        numberInputHelper.setupNumberInput(this, repeatPassRow);



        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // The title also shows which mode the dialog is in: changing an existing PIN or saving a
        // first one.
        txtTitle.setText(getString((savedPass.length() > 0 ? R.string.change_password : R.string.save_new_password)));

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String oldPass = oldPassField.getText().toString();
                String newPass = newPassField.getText().toString();
                String repeatPass = repeatPassField.getText().toString();

                // Checks run in order: old PIN, then length, then the repeat match, and each
                // failure returns with a toast while the dialog stays open. Example: stored 1234,
                // old 1234, new 5678 and repeat 5678 saves 5678, while a repeat of 5679 leaves
                // 1234 in place.
                if (savedPass.length() > 0 && !oldPass.equals(savedPass)){
                    G.showToast(getString(R.string.previous_password_is_incorrect));
                    return;
                }

                // The lock screen compares four digits, so a shorter PIN is not stored and the
                // dialog stays open.
                if (newPass.length() < 4){
                    G.showToast(getString(R.string.password_must_have_four_digits));
                    return;
                }

                if (newPass.equals(repeatPass)){
                    // The PIN is written only after all checks pass; the savedPass captured when
                    // the dialog opened still picks which success message shows.
                    EncryptedPreferences.EncryptedEditor editor = prefs.edit();
                    editor.putString("loginpass" , newPass);
                    editor.apply();
                    alertDialog.dismiss();
                    G.showToast(getString((savedPass.length() > 0 ? R.string.password_changed_successfully : R.string.new_password_was_registered)));
                    passwordField.setText(getString(R.string.password_is_registered));

                }else{
                    G.showToast(getString(R.string.repeat_password_is_not_correct));
                }
            }
        });


        // Applied to the dialog's own view, since it is not part of the activity's decor tree that
        // onCreate styles.
        G.applyFonts((ViewGroup) view);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        EncryptedPreferences.Builder prefsBuilder = new EncryptedPreferences.Builder(this);
        prefsBuilder.withEncryptionPassword("<PREFS_PASSWORD>");
        prefs = prefsBuilder.build();
        // Empty when no PIN has been saved; checked further down to decide the password row's
        // text.
        savedPassword = prefs.getString("loginpass", "");

        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtBack = findViewById(R.id.txtBack);
        txtBack.setText(getString(R.string.ic_back));
        txtTitle.setText(getString(R.string.settings));

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.copyIMEI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the phone permission check fails, the click ends here; otherwise
                // AppDialogHelper.getImei supplies the copied text, labelled with the reference_id
                // string.
                if (!AppDialogHelper.checkPhonePermission(ActivitySetting.this)){
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.reference_id), AppDialogHelper.getImei(ActivitySetting.this));
                // getSystemService can return null, and then nothing is copied and no toast
                // appears.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    G.showToast(getString( R.string.copied));
                }
            }
        });


        if (G.isRtlLanguage())
            txtBack.setRotation(180);






        Switch switchAskPass = findViewById(R.id.switchAskPass);
        // Defaults to off when the flag has never been written.
        switchAskPass.setChecked(G.getPreferences().getBoolean("isAskPassOnOpenApp", false));
        switchAskPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-read here because the dialog may have saved a PIN after onCreate.
                savedPassword = prefs.getString("loginpass", "");

                // Without a PIN the switch is forced back off and nothing is written, so the flag
                // can be turned on only once a PIN exists. setChecked fires this listener again
                // with false; that call finds no PIN either, and since the switch is already off,
                // no further call follows.
                if (savedPassword.length()==0){
                    switchAskPass.setChecked(false);
                    G.showToast(getString(R.string.first_set_password));
                }else {
                    // Stored in G's plain default preferences, not in the encrypted store that
                    // holds the PIN.
                    G.getPreferences().edit().putBoolean("isAskPassOnOpenApp" , isChecked).apply();
                }
            }
        });


        String passwordLabel = getString(R.string.password);
        View passRow =  findViewById(R.id.lytPass);
        passwordField = passRow.findViewById(R.id.edt);
        passwordField.setHint(passwordLabel);

        // Tapping anywhere on the row opens the PIN dialog.
        passRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });


        // With no PIN the field keeps only its hint.
        if (savedPassword.length() > 0){
            passwordField.setText(getString(R.string.password_is_registered));
        }

        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }





}
