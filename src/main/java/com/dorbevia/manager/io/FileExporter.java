/*
 * Writes a mind map or a list of mind maps to a new file in the app directory using Java
 * serialization, then asks the user whether to share it. Both export methods pick a name that does
 * not collide through createExportFile, serialize the object, and hand the written file to
 * showShareDialog. Confirming the dialog wraps the file in a FileProvider URI and starts a
 * chooser. Any failure along the way, including a full set of taken names, ends in the same export
 * error toast.
 */
package com.dorbevia.manager.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Markers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class FileExporter {
    /**
     * Prepares a share intent for an exported file.
     */
    private static Intent createShareIntent(Context ctx, File outFile) {
        // The authority is the package name plus ".provider", so it must match a FileProvider
        // declared with that authority, or getUriForFile throws and the click handler shows the
        // generic error toast.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", outFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The wildcard type lets any receiving app offer to take the file, whatever its ending is.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String shareBody = ctx.getResources().getString(R.string.io_default_share_text);
        // The share text resource serves as the chooser title, not as message text.
        return Intent.createChooser(intent, shareBody);
    }

    /**
     * Exports a single mind map to a local file and offers to share it.
     */
    public static void exportMindMap(final Context ctx, Marker marker, String fileName) {
        try {
            // Null means every candidate name up to the retry limit already exists.
            File outFile = createExportFile(ctx, fileName);
            if (outFile == null) {
                G.showToast(ctx.getString(R.string.io_error_exporting));
                return;
            }

            // Serialization needs Marker and everything it references to be Serializable; a
            // failure leaves a partial file on disk and ends in the catch below.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile))) {
                oos.writeObject(marker);
                oos.flush();
            }
            // showShareDialog casts ctx to Activity, so a non-Activity context throws here after
            // the file is already written, and the catch reports it as an export error.
            if (outFile != null)showShareDialog(ctx, outFile);
        } catch (Exception e) {
            G.showToast(ctx.getString(R.string.io_error_exporting));
        }
    }

    /**
     * Exports a collection of mind maps to a local file and offers to share it.
     */
    public static void exportMindMapList(final Context ctx, Markers markers, String fileName) {
        try {
            // Same flow as exportMindMap, but the whole Markers container is serialized, which
            // FileImporter later tells apart from a single Marker with instanceof.
            File outFile = createExportFile(ctx, fileName);
            if (outFile == null) {
                G.showToast(ctx.getString(R.string.io_error_exporting));
                return;
            }
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile))) {
                oos.writeObject(markers);
                oos.flush();
            }
            if (outFile != null)showShareDialog(ctx, outFile);
        } catch (Exception e) {
            G.showToast(ctx.getString(R.string.io_error_exporting));
        }
    }

    private static String fileIndexSuffix(int index) {
        // Index 0 adds nothing and index 3 gives "(3)", so the candidates run "Plan", "Plan(1)",
        // "Plan(2)" before the ending is appended.
        return index == 0 ? "" : "(" + index + ")";
    }

    private static File createExportFile(Context ctx, String fileName) {
        // With 250 tries, names from the plain one through "(249)" are checked, and null is
        // returned once all of them exist.
        final int maxTries = 250;
        // The result of mkdirs is ignored; if the directory cannot be created, the later
        // FileOutputStream fails and the caller's catch shows the error.
        new File(G.appDirectory).mkdirs();

        for (int i = 0; i < maxTries; i++) {
            File outFile = new File(G.appDirectory, fileName + fileIndexSuffix(i) + ctx.getString(R.string.io_default_file_ending));
            // Checking and later creating the file are separate steps, so the first missing name
            // is returned without reserving it.
            if (!outFile.exists()) return outFile;
        }
        return null;
    }

    static void showShareDialog(final Context context, final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The context must be an Activity for this cast and the isFinishing check below.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup, null);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The window exists once create() has run, so it can be styled before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        // Showing a dialog on a finishing Activity is skipped; the views below are still set up
        // but stay unseen.
        if (!((Activity) context).isFinishing()) dialog.show();
        G.applyFonts((ViewGroup) view);

        // The popup layout must contain txtTitle, txtDesc, txtYes and txtNo, or these lookups
        // return null and the setText calls throw.
        final TextView txtTitle = view.findViewById(R.id.txtTitle);
        final TextView txtDesc = view.findViewById(R.id.txtDesc);
        final TextView txtYes = view.findViewById(R.id.txtYes);


        txtTitle.setText(context.getText(R.string.share_export_file));
        txtDesc.setText(context.getText(R.string.are_you_want_share_export));
        txtYes.setText(context.getText(R.string.yes));

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Starting the chooser can throw, for example when no app handles the intent;
                    // that case shows a generic error instead of crashing.
                    context.startActivity(createShareIntent(context, file));
                } catch (Exception e) {
                    G.showToast(context.getString(R.string.error));
                }
                // The dialog closes whether or not the share started.
                dialog.dismiss();

            }
        });

        view.findViewById(R.id.txtNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
}
