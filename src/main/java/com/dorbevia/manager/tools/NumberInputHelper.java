/*
 * Formats a numeric EditText with thousands separators while the user types. It also fades a clear
 * button and a description label in or out, depending on whether the field has text.
 * setupNumberInput finds the three views in the given row and hides the two labels. It then
 * attaches a TextWatcher that reformats the text through formatThousands whenever formatEnabled is
 * set. The clear button empties the field, which runs the same watcher and hides the labels again.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.manager.R;

import java.util.StringTokenizer;

public class NumberInputHelper {

    /**
     * Read on every text change, so switching it affects the next edit rather than the text
     * already in the field.
     */
    public boolean formatEnabled = false;
    /**
     * Set to true by the watcher on any change, whether or not formatting is enabled, including a
     * clear through txtClear.
     */
    public boolean edited;

    // Inserts a comma every three digits of the integer part and keeps the fraction after it.
    public static String formatThousands(String str) {
        // Only the first two '.'-separated tokens are used. With a single token the whole input,
        // including a trailing '.', stays in integerPart; for example, "1234." keeps integerPart
        // as "1234.".
        String integerPart = str;
        String fractionPart = "";
        StringTokenizer st = new java.util.StringTokenizer(str, ".");
        if (st.countTokens() > 1) {
            integerPart = st.nextToken();
            fractionPart = st.nextToken();
        }
        String strReturnValue = "";
        // Walks the integer part from right to left so grouping always starts at the units digit.
        // The input must be non-empty, or charAt below throws.
        int i = integerPart.length() - 1;
        // A trailing decimal point is kept at the end and not counted as a digit.
        if (integerPart.charAt(integerPart.length()-1) == '.') {
            i--;
            strReturnValue = ".";
        }
        int j = 0;
        for (; i >= 0; i--) {
            char ch = integerPart.charAt(i);
            // j counts digits since the last comma. For "1234567.89" the tokens are "1234567" and
            // "89", so commas go in before the 4th and 7th digits from the right, giving
            // "1,234,567.89". Likewise "1234." becomes "1,234.".
            if (j == 3) {
                strReturnValue = "," + strReturnValue;
                j = 0;
            }
            strReturnValue = ch + strReturnValue;
            j++;
        }
        if (fractionPart.length() > 0) {
            strReturnValue += ("." + fractionPart);
        }
        return strReturnValue;
    }

    public void setupNumberInput(final Activity activity, View inputRow) {
        final EditText edt = inputRow.findViewById(R.id.edt);
        final TextView txtDesc = inputRow.findViewById(R.id.txtDesc);
        final TextView txtClear = inputRow.findViewById(R.id.txtClear);
        txtClear.setVisibility(View.GONE);
        txtDesc.setVisibility(View.GONE);

        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (formatEnabled) {
                    try {
                        // The watcher is detached while rewriting, because each setText would
                        // otherwise call afterTextChanged again and recurse.
                        edt.removeTextChangedListener(this);
                        String strValue = edt.getText().toString();
                        if (strValue != null && !strValue.equals("")) {
                            // A leading '.' gets a zero in front, so ".5" becomes "0.5".
                            if (strValue.startsWith(".")) {
                                edt.setText("0" + strValue);
                            }
                            // strValue still holds the text read before any rewrite. A leading
                            // zero not followed by '.' empties the field, so "05" is cleared
                            // rather than turned into "5".
                            if (strValue.startsWith("0") && !strValue.startsWith("0.")) {
                                edt.setText("");
                            }
                            // Existing commas are stripped first, so reformatting an already
                            // formatted value such as "1,2345" gives "12,345".
                            String unformatted = edt.getText().toString().replaceAll(",", "");
                            if (!strValue.equals("")) {
                                edt.setText(formatThousands(unformatted));
                            }
                            // setText puts the cursor back at the start, so it is moved to the end
                            // to let typing continue.
                            edt.setSelection(edt.getText().toString().length());
                        }
                        edt.addTextChangedListener(this);
                    } catch (Exception ex) {
                        edt.addTextChangedListener(this);
                    }
                }

                edited = true;

                // txtClear's visibility stands for the state of both labels. The fades therefore
                // run only when the field switches between empty and non-empty, not on every
                // keystroke.
                int vis = txtClear.getVisibility();
                if (edt.getText().toString().length() == 0) {
                    if (vis == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out_by_alpha);
                        txtClear.startAnimation(anim);
                        txtClear.setVisibility(View.GONE);
                        anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                        txtDesc.startAnimation(anim);
                        txtDesc.setVisibility(View.GONE);
                    }
                } else {
                    if (vis == View.GONE){
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in_by_alpha);
                        txtClear.startAnimation(anim);
                        txtClear.setVisibility(View.VISIBLE);
                        anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        txtDesc.startAnimation(anim);
                        txtDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        txtClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text goes through the watcher, which then hides both labels.
                edt.setText("");
            }
        });
    }

}
