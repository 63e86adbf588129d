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

    public boolean formatEnabled = false;
    public boolean edited;

    // Inserts a comma every three digits of the integer part and keeps the fraction after it.
    public static String formatThousands(String str) {
        String strTemp = str;
        String strCurrencyTemp = "";
        StringTokenizer st = new java.util.StringTokenizer(str, ".");
        if (st.countTokens() > 1) {
            strTemp = st.nextToken();
            strCurrencyTemp = st.nextToken();
        }
        String strReturnValue = "";
        int i = strTemp.length() - 1;
        // A trailing decimal point is kept at the end and not counted as a digit.
        if (strTemp.charAt(strTemp.length()-1) == '.') {
            i--;
            strReturnValue = ".";
        }
        int j = 0;
        for (; i >= 0; i--) {
            char ch = strTemp.charAt(i);
            if (j == 3) {
                strReturnValue = "," + strReturnValue;
                j = 0;
            }
            strReturnValue = ch + strReturnValue;
            j++;
        }
        if (strCurrencyTemp.length() > 0) {
            strReturnValue += ("." + strCurrencyTemp);
        }
        return strReturnValue;
    }

    public void setupNumberInput(final Activity activity, View dialogView) {
        final EditText edt = (EditText)dialogView.findViewById(R.id.edt);
        final TextView txtCountDesc = (TextView)dialogView.findViewById(R.id.txtDesc);
        final TextView txtClear = (TextView)dialogView.findViewById(R.id.txtClear);
        txtClear.setVisibility(View.GONE);
        txtCountDesc.setVisibility(View.GONE);

        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (formatEnabled) {
                    try {
                        edt.removeTextChangedListener(this);
                        String strValue = edt.getText().toString();
                        if (strValue != null && !strValue.equals("")) {
                            if (strValue.startsWith(".")) {
                                edt.setText("0" + strValue);
                            }
                            if (strValue.startsWith("0") && !strValue.startsWith("0.")) {
                                edt.setText("");
                            }
                            String cp = edt.getText().toString().replaceAll(",", "");
                            if (!strValue.equals("")) {
                                edt.setText(formatThousands(cp));
                            }
                            edt.setSelection(edt.getText().toString().length());
                        }
                        edt.addTextChangedListener(this);
                    } catch (Exception ex) {
                        edt.addTextChangedListener(this);
                    }
                }

                edited = true;

                int vis = txtClear.getVisibility();
                if (edt.getText().toString().length() == 0) {
                    if (vis == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out_by_alpha);
                        txtClear.startAnimation(anim);
                        txtClear.setVisibility(View.GONE);
                        anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                        txtCountDesc.startAnimation(anim);
                        txtCountDesc.setVisibility(View.GONE);
                    }
                } else {
                    if (vis == View.GONE){
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in_by_alpha);
                        txtClear.startAnimation(anim);
                        txtClear.setVisibility(View.VISIBLE);
                        anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        txtCountDesc.startAnimation(anim);
                        txtCountDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        txtClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edt.setText("");
            }
        });
    }

}
