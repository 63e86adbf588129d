/*
 * Shows a four-digit PIN lock screen, plus a fingerprint prompt when the fingerprint helper
 * reports itself available, and opens MapListActivity when either check passes. Every key press
 * goes through onKeyPressed, which fills the four digit fields left to right or clears them right
 * to left. Filling the fourth field compares the joined digits with the PIN stored under loginpass
 * in encrypted preferences. The fingerprint helper is rebuilt in every onResume and cancelled in
 * onPause, so a prompt is live only while the screen is in front. Both success paths end in
 * openMapList, which finishes this activity.
 */
package com.dorbevia.manager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import com.dorbevia.manager.stubs.fingerprint.FingerprintFailure;
import com.dorbevia.manager.stubs.fingerprint.FingerprintHelper;

public class ActivityPass extends AppCompatActivity {

    /**
     * One digit per field; their texts joined in order 1 to 4 form the entered PIN, and which
     * fields are empty is the only record of how far entry has got.
     */
    TextView pinField1 , pinField2 , pinField3 , pinField4 ;
    ImageView fingerprintIcon ;
    /**
     * Null until the first onResume and replaced by a new instance on each resume, so onPause must
     * null-check it before cancelling.
     */
    FingerprintHelper fingerprintHelper ;

    /**
     * Handles all eleven keypad views through one listener. The delete key is told apart by its
     * id, and every other key is taken as a digit whose text is parsed as an int. Each accepted
     * change fades the touched field in and gives a 5 ms vibration.
     */
    void onKeyPressed(View view){
        // A fresh animation is loaded per press, so the listener attached for the fourth digit
        // never carries over to later presses.
        Animation animShow = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
        if (view instanceof TextView){
            TextView txtPress=(TextView)view;
            if (view.getId() == R.id.txtDel){
                // Clears the highest-numbered non-empty field, so delete undoes digits in reverse
                // order; with all four fields empty it does nothing.
                if (pinField4.getText().toString().length() > 0){
                    pinField4.setText("");
                    pinField4.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else if (pinField3.getText().toString().length() > 0){
                    pinField3.setText("");
                    pinField3.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else if (pinField2.getText().toString().length() > 0){
                    pinField2.setText("");
                    pinField2.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else if (pinField1.getText().toString().length() > 0){
                    pinField1.setText("");
                    pinField1.startAnimation(animShow);
                    G.vibrate(this, 5);
                }

            }else{
                // Keys other than delete must carry digit text, since parseInt throws on anything
                // else; the int is turned back into a string below, so pressing the 7 key writes
                // "7".
                int pressedDigit = Integer.parseInt(txtPress.getText().toString());
                // Fills the first empty field; when all four already hold digits, as after a wrong
                // PIN, the press is ignored until delete frees a field.
                if (pinField1.getText().toString().length() < 1){
                    pinField1.setText(pressedDigit + "");
                    pinField1.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else     if (pinField2.getText().toString().length() < 1){
                    pinField2.setText(pressedDigit + "");
                    pinField2.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else    if (pinField3.getText().toString().length() < 1){
                    pinField3.setText(pressedDigit + "");
                    pinField3.startAnimation(animShow);
                    G.vibrate(this, 5);
                }else if (pinField4.getText().toString().length() < 1){
                    pinField4.setText(pressedDigit + "");
                    pinField4.startAnimation(animShow);
                    G.vibrate(this, 5);

                    // The last digit completes the PIN: verify it once its animation starts
                    animShow.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                            // Built with the same encryption password as the settings screen, so
                            // it reads the PIN that screen saved; a missing key gives an empty
                            // string, which four joined digits never equal.
                            EncryptedPreferences.Builder prefsBuilder = new EncryptedPreferences.Builder(ActivityPass.this);
                            prefsBuilder.withEncryptionPassword("<PREFS_PASSWORD>");
                            String pass = prefsBuilder.build().getString("loginpass", "");
                            // Example: fields holding 1, 2 and 3 plus a pressed 7 give "1237".
                            String passInput=
                                    pinField1.getText().toString() +
                                            pinField2.getText().toString() +
                                            pinField3.getText().toString() +
                                            pinField4.getText().toString();


                            // On a mismatch the digits stay in place, and the shake and a 20 ms
                            // vibration signal the error; the user must delete digits before
                            // trying again.
                            if (pass.equals(passInput)){
                                openMapList();
                            }else {
                                Animation shake = AnimationUtils.loadAnimation(ActivityPass.this, R.anim.shake);
                                findViewById(R.id.lytEditText).startAnimation(shake);
                                G.vibrate(ActivityPass.this, 20);
                            }

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }

            }
        }
    }

    /**
     * finish removes the lock screen from the back stack, so Back from the map list does not
     * return here.
     */
    void openMapList(){
        Intent intent = new Intent(ActivityPass.this, MapListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);
        pinField1 = findViewById(R.id.edt1);
        pinField2 = findViewById(R.id.edt2);
        pinField3 = findViewById(R.id.edt3);
        pinField4 = findViewById(R.id.edt4);
        fingerprintIcon = findViewById(R.id.imgFing);

        // One listener serves every key, leaving onKeyPressed to tell delete from digits.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyPressed(view);
            }

        };
        findViewById(R.id.txt0).setOnClickListener(onClickListener);
        findViewById(R.id.txt1).setOnClickListener(onClickListener);
        findViewById(R.id.txt2).setOnClickListener(onClickListener);
        findViewById(R.id.txt3).setOnClickListener(onClickListener);
        findViewById(R.id.txt4).setOnClickListener(onClickListener);
        findViewById(R.id.txt5).setOnClickListener(onClickListener);
        findViewById(R.id.txt6).setOnClickListener(onClickListener);
        findViewById(R.id.txt7).setOnClickListener(onClickListener);
        findViewById(R.id.txt8).setOnClickListener(onClickListener);
        findViewById(R.id.txt9).setOnClickListener(onClickListener);
        findViewById(R.id.txtDel).setOnClickListener(onClickListener);

        // Runs after setContentView so that the whole inflated tree gets its typefaces.
        G.applyFonts((ViewGroup) getWindow().getDecorView());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops fingerprint listening while the screen is not in front; onResume starts a new
        // session.
        if (fingerprintHelper!=null)fingerprintHelper.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The assignment inside the condition keeps the instance for onPause even when isAvailable()
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (fingerprintHelper = new FingerprintHelper.Builder(this).build()).isAvailable()){
            // Shared by both callbacks; only the success path attaches the listener that opens the
            // map list.
            final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
            fingerprintHelper.authenticate(new FingerprintHelper.Callback() {
                @Override
                public void onFailure(FingerprintFailure failure) {
                    // On failure the screen stays open and shows the error icon, and PIN entry
                    // keeps working.
                    fingerprintIcon.setImageResource(R.drawable.fingerprint_error);
                    fingerprintIcon.startAnimation(fadeIn);
                    G.vibrate(ActivityPass.this, 20);
                }

                @Override
                public void onSuccess(String s) {
                    // The map list opens only when this fade ends, so the success icon is seen
                    // first; the listener is attached after the start for the same reason as on
                    // the PIN path.
                    fingerprintIcon.startAnimation(fadeIn);
                    fingerprintIcon.setImageResource(R.drawable.fingerprint_ok);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            openMapList();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });
        }else {
            // If the build is below 16 or isAvailable() is false, the icon and its label are hidden.
            fingerprintIcon.setVisibility(View.GONE);
            findViewById(R.id.txt).setVisibility(View.GONE);

        }
    }
}
