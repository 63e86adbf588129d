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

/**
 * Settings screen. It sets or changes the four-digit PIN, toggles asking for it when the app
 * opens, and copies the reference id.
 */
public class ActivitySetting extends LocaleActivity {

    EncryptedPreferences prefs ;
    String savedPassword ;
    TextView passwordField;

    /**
     * The dialog has old, new and repeat fields. When no PIN is saved, the old-PIN row is hidden
     * and its check is skipped.
     */
    void showChangePasswordDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_pass, null);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        alertDialog.setCanceledOnTouchOutside(true);
        // A dialog is not shown on a finishing activity. The fields below are still set up on the
        // unshown dialog.
        if (!ActivitySetting.this.isFinishing())
            alertDialog.show();


        // This is read fresh each time the dialog opens, so a PIN saved earlier on this screen
        // counts as the old one.
        String savedPass = prefs.getString("loginpass", "");

        NumberInputHelper numberInputHelper = new NumberInputHelper();

        String itemText = getString(R.string.previous_password);
        View v =  view.findViewById(R.id.oldPass);
        final EditText editText = v.findViewById(R.id.edt);
        editText.setGravity(Gravity.CENTER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] filters = new InputFilter[1];
        // Caps input at four digits, matching the four PIN fields on the lock screen.
        filters[0] = new InputFilter.LengthFilter(4);/// length of password
        editText.setFilters(filters);
        ((TextView)v.findViewById(R.id.txtDesc)).setText(itemText);
        editText.setHint(itemText);
        numberInputHelper.setupNumberInput(this, v);
        if (savedPass.length() == 0)
            v.setVisibility(View.GONE);

        String itemText1 = getString(R.string.new_password);
        View v1 =  view.findViewById(R.id.newPass1);
        final EditText editText1 = v1.findViewById(R.id.edt);
        editText1.setGravity(Gravity.CENTER);
        editText1.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        editText1.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] filters1 = new InputFilter[1];
        filters1[0] = new InputFilter.LengthFilter(4);/// length of password
        editText1.setFilters(filters1);
        ((TextView)v1.findViewById(R.id.txtDesc)).setText(itemText1);
        editText1.setHint(itemText1);
        numberInputHelper.setupNumberInput(this, v1);


        String itemText2 = getString(R.string.repeat_the_new_password);
        View v2 =  view.findViewById(R.id.newPass2);
        final EditText editText2 = v2.findViewById(R.id.edt);
        editText2.setGravity(Gravity.CENTER);
        editText2.setTransformationMethod(PasswordTransformationMethod.getInstance());// show *
        editText2.setInputType(InputType.TYPE_CLASS_NUMBER);// only number
        InputFilter[] filters2 = new InputFilter[1];
        filters2[0] = new InputFilter.LengthFilter(4);/// length of password
        editText2.setFilters(filters2);
        ((TextView)v2.findViewById(R.id.txtDesc)).setText(itemText2);
        editText2.setHint(itemText2);
        numberInputHelper.setupNumberInput(this, v2);



        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(getString((savedPass.length() > 0 ? R.string.change_password : R.string.save_new_password)));

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pass1 = editText.getText().toString(); //old pass
                String pass2 = editText1.getText().toString();//pass
                String pass3 = editText2.getText().toString();//repeat pass

                // The old PIN is compared only when one is saved. Otherwise the hidden field's
                // content is ignored.
                if (savedPass.length() > 0 && !pass1.equals(savedPass)){
                    G.showToast(getString(R.string.previous_password_is_incorrect));
                    return;
                }

                // The lock screen compares four digits, so a shorter PIN is not stored and the
                // dialog stays open.
                if (pass2.length() < 4){
                    G.showToast(getString(R.string.password_must_have_four_digits));
                    return;
                }

                // The PIN is stored only when the new and repeat entries match. On a mismatch the
                // dialog stays open for another try.
                if (pass2.equals(pass3)){
                    EncryptedPreferences.EncryptedEditor editor = prefs.edit();
                    editor.putString("loginpass" , pass2);
                    editor.apply();
                    alertDialog.dismiss();
                    G.showToast(getString((savedPass.length() > 0 ? R.string.password_changed_successfully : R.string.new_password_was_registered)));
                    // savedPassword is not updated here. The switch handler rereads the store
                    // before using it.
                    passwordField.setText(getString(R.string.password_is_registered));

                }else{
                    G.showToast(getString(R.string.repeat_password_is_not_correct));
                }
            }
        });


        G.applyFonts((ViewGroup) view);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The PIN lives in this store under "loginpass", separate from the default preferences
        // that hold isAskPassOnOpenApp. ActivityPass builds the store with the same string, so
        // both places must change together.
        EncryptedPreferences.Builder prefsBuilder = new EncryptedPreferences.Builder(this);
        prefsBuilder.withEncryptionPassword("<PREFS_PASSWORD>");
        prefs = prefsBuilder.build();
        savedPassword = prefs.getString("loginpass", "");

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtBack = (TextView) findViewById(R.id.txtBack);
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
                // Nothing is copied when checkPhonePermission returns false.
                if (!AppDialogHelper.checkPhonePermission(ActivitySetting.this)){
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.reference_id), AppDialogHelper.getImei(ActivitySetting.this));
                // getSystemService can return null. In that case nothing is copied and no toast
                // appears.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    G.showToast(getString( R.string.copied));
                }
            }
        });


        if (G.isRtlLanguage())
            txtBack.setRotation(180);






        Switch switchAskPass = (Switch) findViewById(R.id.switchAskPass);
        // The switch is off when the key has never been written.
        switchAskPass.setChecked(G.getPreferences().getBoolean("isAskPassOnOpenApp", false));
        switchAskPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The store is reread because a PIN may have been saved in the dialog since
                // onCreate.
                savedPassword = prefs.getString("loginpass", "");

                // Turning the switch on without a saved PIN is reverted. Without a PIN the flag is
                // never written, in either direction.
                if (savedPassword.length()==0){
                    switchAskPass.setChecked(false);
                    G.showToast(getString(R.string.first_set_password));
                }else {
                    G.getPreferences().edit().putBoolean("isAskPassOnOpenApp" , isChecked ? true : false).apply();
                }
            }
        });


        String itemText = getString(R.string.password);
        View v =  findViewById(R.id.lytPass);
        passwordField = v.findViewById(R.id.edt);
        passwordField.setHint(itemText);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });


        // The row only states that a PIN exists. It never displays the PIN itself.
        if (savedPassword.length() > 0){
            passwordField.setText(getString(R.string.password_is_registered));
        }

        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }





}
