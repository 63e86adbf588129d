/*
 * Builds the app's modal dialogs: a rating prompt that leads to a problem-report prompt, two
 * prompts for an export file name, a storage-permission notice and a paged help tour. Each static
 * builder inflates a layout, creates an AlertDialog with the PauseDialogAnimation window style and
 * shows it only while the activity is not finishing. It then wires the buttons on the inflated
 * view, which stays reachable whether or not the dialog was shown. The help tour is the only
 * instance method. It keeps the dialog, its page list and a 1-based current page in fields that
 * its next and back handlers update together.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MapListActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Attachment;

import java.util.ArrayList;

public class PopupHelper {

    /**
     * The dialog from the latest showHelpPopup call; the next handler dismisses it after the last
     * page.
     */
    AlertDialog helpDialog;
    ArrayList<HelpPage> helpPages;
    /**
     * 1-based page number; the page on screen is helpPages.get(currentPage - 1).
     */
    int currentPage;

    /**
     * Asks whether the user likes the app. "Yes" records the answer, opens the app's market page
     * and finishes the activity; "no" hands off to showProblemPopup.
     */
    public static void showRatePopup(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        // Showing a dialog for an activity that is finishing can fail with a window token error,
        // so that case is skipped. The listeners below are still attached to the view.
        if(!activity.isFinishing()){
            dialog.show();
        }

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(activity.getText(R.string.user_like_app_title));
        txtDesc.setText(activity.getText(R.string.user_like_app_desc));
        txtYes.setText(activity.getText(R.string.excellent));
        txtNo.setText(activity.getText(R.string.Not_good));

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag key includes G.versionCode, so each app version gets its own key; for
                // example, versionCode 12 writes "getUserLike12".
                G.getPreferences().edit().putBoolean("getUserLike" + G.versionCode, true).apply();
                dialog.dismiss();
                AppDialogHelper.openAppInMarket(activity);
                G.showToast(activity.getString(R.string.rate_us));
                activity.finish();
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The rating dialog is dismissed first, so only the problem prompt stays on
                // screen.
                showProblemPopup(activity);
            }
        });

        // Back and an outside touch only dismiss the dialog. Neither they nor "no" store the flag
        // here; only showProblemPopup's answers do.
        dialogView.findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        G.applyFonts((ViewGroup)dialogView);
    }

    /**
     * Follow-up after a negative rating. Both answers store the same per-version flag: "ok" opens
     * the contact popup and "maybe later" finishes the activity. Dismissing by an outside touch
     * stores nothing.
     */
    public static void showProblemPopup(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        if(!activity.isFinishing()){
            dialog.show();
        }

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(activity.getText(R.string.send_us_problem_title));
        txtDesc.setText(activity.getText(R.string.send_us_problem_desc));
        txtYes.setText(activity.getText(R.string.ok));
        txtNo.setText(activity.getText(R.string.maybe_later));

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                G.getPreferences().edit().putBoolean("getUserLike" + G.versionCode, true).apply();
                AppDialogHelper.showContactPopup(activity);
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                G.getPreferences().edit().putBoolean("getUserLike" + G.versionCode, true).apply();
                activity.finish();
            }
        });

        G.applyFonts((ViewGroup)dialogView);
    }

    /**
     * Asks for a file name for exporting everything. A non-empty name is passed to
     * activity.exportAll, and only then is the dialog closed.
     */
    public static void showExportNamePopup(final MapListActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.get_name_popup, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        if(!activity.isFinishing()){
            dialog.show();
        }

        G.applyFonts((ViewGroup)dialogView);

        final EditText edtName = dialogView.findViewById(R.id.edt);
        TextView txtOk = dialogView.findViewById(R.id.btnOk);
        TextView txtCansel = dialogView.findViewById(R.id.btnCansel);
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(activity.getString(R.string.export_file_name));
        edtName.setHint(activity.getString(R.string.enter_export_file_name));

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = edtName.getText().toString();
                // Any non-empty text is accepted, even a single space. An empty field shakes the
                // input and keeps the dialog open.
                if (name.length() >= 1) {
                    activity.exportAll(name);
                    dialog.dismiss();
                } else {
                    Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
                    edtName.startAnimation(shake);
                }
            }
        });

        txtCansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same name prompt as showExportNamePopup, but the name is used to export only the given
     * attachment through activity.exportMap.
     */
    public static void showExportNameFor(final MapListActivity activity, final Attachment attachment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.get_name_popup, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        if(!activity.isFinishing()){
            dialog.show();
        }

        final EditText edtName = dialogView.findViewById(R.id.edt);
        TextView txtOk = dialogView.findViewById(R.id.btnOk);
        TextView txtCansel = dialogView.findViewById(R.id.btnCansel);
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(activity.getString(R.string.export_file_name));
        edtName.setHint(activity.getString(R.string.enter_export_file_name));

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = edtName.getText().toString();
                // Same rule as the export-all prompt: empty text shakes the field, and anything
                // else exports and closes the dialog.
                if (name.length() >= 1) {
                    activity.exportMap(attachment, name);
                    dialog.dismiss();
                } else {
                    Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
                    edtName.startAnimation(shake);
                }
            }
        });

        txtCansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        G.applyFonts((ViewGroup)dialogView);
    }

    /**
     * Shows a notice about the storage permission. All three buttons only dismiss the dialog;
     * nothing here requests the permission.
     */
    public static void showPermissionPopup(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        if(!activity.isFinishing()){
            dialog.show();
        }

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(activity.getText(R.string.need_permition));
        txtDesc.setText(activity.getText(R.string.app_need_sotage_permition_api_30));
        txtYes.setText(activity.getText(R.string.ok));
        txtNo.setText(activity.getText(R.string.not_now));

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        G.applyFonts((ViewGroup)dialogView);
    }

    // Shows the help pages one at a time; "next" closes the dialog on the last page.
    public void showHelpPopup(final Activity activity) {
        // Each call builds a fresh page list and restarts at page 1, so reopening the tour always
        // begins from the first page.
        helpPages = new ArrayList<>();
        currentPage = 1;
        helpPages.clear();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.help_pupup, null);
        builder.setView(dialogView);
        // Kept in a field because the next handler runs later and dismisses it from there.
        helpDialog = builder.create();
        WindowManager.LayoutParams wmlp = helpDialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        if(!activity.isFinishing()) {
            helpDialog.show();
        }

        // Each page pairs a string with a drawable, in display order. The page count and the "of"
        // total follow the list size, but the first page's text and image are also set directly at
        // the end of this method.
        HelpPage page1 = new HelpPage();
        page1.text = activity.getString(R.string.help1);
        page1.imageResId = R.drawable.help1;
        helpPages.add(page1);
        HelpPage page2 = new HelpPage();
        page2.text = activity.getString(R.string.help2);
        page2.imageResId = R.drawable.help2;
        helpPages.add(page2);
        HelpPage page3 = new HelpPage();
        page3.text = activity.getString(R.string.help3);
        page3.imageResId = R.drawable.help3;
        helpPages.add(page3);
        HelpPage page4 = new HelpPage();
        page4.text = activity.getString(R.string.help4);
        page4.imageResId = R.drawable.help4;
        helpPages.add(page4);
        HelpPage page5 = new HelpPage();
        page5.text = activity.getString(R.string.help5);
        page5.imageResId = R.drawable.help5;
        helpPages.add(page5);

        // Fixed once the five pages are added. Both handlers compare currentPage against it to
        // decide when "next" means "close".
        final int pageCount = helpPages.size();

        final ImageSwitcher imageSwitcher = dialogView.findViewById(R.id.img);
        final TextSwitcher txtDesc = dialogView.findViewById(R.id.txtDesc);
        final TextView txtNext = dialogView.findViewById(R.id.txtNext);
        final TextView txtBack = dialogView.findViewById(R.id.txtBack);
        final TextView txtTipNum = dialogView.findViewById(R.id.txtTipNum);

        // A switcher needs its factory before the first setText or setImageResource, because the
        // factory creates the two child views it alternates between.
        txtDesc.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView() {
                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // COMPLEX_UNIT_PX with getDimension keeps the dimension's pixel value as it is,
                // instead of scaling it again as sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen._11sdp));
                tv.setTextColor(ContextCompat.getColor(activity, R.color.dark_gray));
                return tv;
            }
        });

        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return imageView;
            }
        });

        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page the button reads "close", so a click ends the tour instead of
                // advancing. With 5 pages, going from page 4 to 5 relabels the button, and the
                // following click dismisses the dialog.
                if (currentPage == pageCount) {
                    helpDialog.dismiss();
                    return;
                }
                // Fresh animations are loaded for each switch, and the image and the text each get
                // their own instances rather than sharing one.
                Animation in = AnimationUtils.loadAnimation(activity, R.anim.in_left);
                Animation out = AnimationUtils.loadAnimation(activity, R.anim.out_right);
                imageSwitcher.setInAnimation(in);
                imageSwitcher.setOutAnimation(out);
                Animation inText = AnimationUtils.loadAnimation(activity, R.anim.in_left);
                Animation outText = AnimationUtils.loadAnimation(activity, R.anim.out_right);
                txtDesc.setInAnimation(inText);
                txtDesc.setOutAnimation(outText);
                currentPage++;
                // Going from page 1 to 2 with five pages shows the tip string, 2, the "of" string
                // and 5, separated by spaces.
                txtTipNum.setText(activity.getString(R.string.tip) + " " + currentPage + " " + activity.getString(R.string.of) + " " + helpPages.size());
                txtDesc.setText(helpPages.get(currentPage - 1).text);
                imageSwitcher.setImageResource(helpPages.get(currentPage - 1).imageResId);

                // Every page after the first can go back.
                txtBack.setVisibility(View.VISIBLE);

                if (currentPage == pageCount) {
                    txtNext.setText(activity.getText(R.string.close));
                } else {
                    txtNext.setText(activity.getText(R.string.next));
                }
            }
        });

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Keeps currentPage from going below 1.
                if (currentPage == 1) return;

                // The directions are the reverse of the next handler's, so pages slide the other
                // way.
                Animation in = AnimationUtils.loadAnimation(activity, R.anim.in_right);
                Animation out = AnimationUtils.loadAnimation(activity, R.anim.out_left);
                imageSwitcher.setInAnimation(in);
                imageSwitcher.setOutAnimation(out);
                Animation inText = AnimationUtils.loadAnimation(activity, R.anim.in_right);
                Animation outText = AnimationUtils.loadAnimation(activity, R.anim.out_left);
                txtDesc.setInAnimation(inText);
                txtDesc.setOutAnimation(outText);

                currentPage--;
                txtTipNum.setText(activity.getString(R.string.tip) + " " + currentPage + " " + activity.getString(R.string.of) + " " + helpPages.size());
                txtDesc.setText(helpPages.get(currentPage - 1).text);
                imageSwitcher.setImageResource(helpPages.get(currentPage - 1).imageResId);

                // After a decrement currentPage is always below pageCount here, so the label goes
                // back to "next".
                if (currentPage == pageCount) {
                    txtNext.setText(activity.getText(R.string.close));
                } else {
                    txtNext.setText(activity.getText(R.string.next));
                }

                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift on page 1.
                txtBack.setVisibility(currentPage == 1 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        G.applyFonts((ViewGroup)dialogView);

        // Sets the starting state to page 1: the tip counter, the help1 text and image, and a
        // hidden back button.
        txtTipNum.setText(activity.getString(R.string.tip) + " " + currentPage + " " + activity.getString(R.string.of) + " " + helpPages.size());
        txtDesc.setText(activity.getText(R.string.help1));
        imageSwitcher.setImageResource(R.drawable.help1);
        txtBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Inner class holding one page's text and its drawable resource id.
     */
    class HelpPage {
        String text;
        int imageResId;
    }
}
