/*
 * Renders a copy of a mind map off screen, saves it as a PNG in the gallery or as a PDF, and opens
 * the result in a viewer. exportImage chains three steps: run1 on a BackgroundRunner copies the
 * map and builds its views, ExportStepCallback runs run2 to lay them out, draw them into a bitmap
 * and save the PNG, and ViewImageCallback opens the image or calls exportPdf. The steps hand their
 * work over through this object's fields, so each step relies on the one before it having
 * finished. The last step closes the wait dialog.
 */
package com.dorbevia.manager.ui.panel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MindMapActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.BackgroundRunner;
import com.dorbevia.manager.tools.PdfExporter;
import com.dorbevia.manager.ui.ViewTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MindMapExporter {
    MindMapActivity activity;
    RelativeLayout layout;
    /**
     * Written by run2: the gallery Uri of the saved PNG, or null when the save failed; read by
     * ViewImageCallback.
     */
    Uri imageUri;
    ViewTransform mapView;
    Bitmap bitmap;
    /**
     * The copy built in run1; run2 lays out, draws and saves this copy.
     */
    Marker mindMap;
    /**
     * Shown by exportImage and dismissed by ViewImageCallback for a PNG, or by the exportPdf
     * callbacks for a PDF.
     */
    Dialog progressDialog;

    public MindMapExporter(MindMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE and requests it when it is missing.
     */
    private boolean ensureStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                37);
        return false;
    }

    /**
     * builds the PNG file name from the map title and a timestamp
     *
     * @param workingMap mindmap which is saved as an image
     */
    private String fileName(Marker workingMap, long currentTimeMillis) {
        // A null or empty title gives the fallback prefix: a map titled Team saved at time 123
        // gives Team-123.png, and an untitled one gives MindMap_-123.png.
        String name = "";
        if(workingMap.getTitle() == null || workingMap.getTitle().equalsIgnoreCase("")) {
            name = name + "MindMap_";
        } else {
            name = name + workingMap.getTitle();
        }
        name = name + "-" + currentTimeMillis + ".png";
        return name;
    }

    private Uri saveToGallery(Bitmap bitmap, Marker workingMap) {
        long currentTimeMillis = System.currentTimeMillis();
        String name = fileName(workingMap, currentTimeMillis);
        // Used only before API 29; on newer versions the location comes from RELATIVE_PATH
        // instead.
        File pngPath = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MLMGenealogy" + File.separator + name);
        // Registers the image with MediaStore. The returned content Uri is what openImage hands to
        // a viewer.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "MLM Genealogy - Mind Map");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTimeMillis);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        Uri uri = null;
        try {
            OutputStream outputPng;
            // From API 29 MediaStore refuses a file path (DATA), so the row is inserted first,
            // under Pictures/MLMGenealogy, and the PNG is written through its Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "MLMGenealogy");
                uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                outputPng = activity.getContentResolver().openOutputStream(uri);
            } else {
                pngPath.getParentFile().mkdirs();
                outputPng = new FileOutputStream(pngPath);
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputPng);
            outputPng.close();
        } catch (Exception e) {
            // a row inserted for an image that could not be written is removed again
            if (uri != null) activity.getContentResolver().delete(uri, null, null);
            showToast(R.string.png_cant_save_file);
            return null;
        }
        // Before API 29 the file is written first and only then registered with its absolute path
        // in DATA, so a failed write leaves no gallery row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATA, pngPath.getAbsolutePath());
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    private void hideRecursively(Topic node) {
        node.setVisible(false);
        for (Topic child : node.getChildren())
            hideRecursively(child);
    }

    /**
     * Sets the scale to size divided by the longer side of the subtree bounds: bounds of 400 by
     * 250 with size 2000 give 2000 / 400 = 5. The bounds come from the map passed in, not from the
     * copy.
     */
    private void fitScaleToSize(Marker workingMap, ViewTransform mapView, int size) {
        RectF bounds = mapView.getSubtreeBounds(workingMap.getTopic());
        mapView.setScale(size / Math.max(Math.abs(bounds.height()), Math.abs(bounds.width())));
    }

    // toasts from the background steps are shown on the main thread
    private void showToast(final int message) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                G.showToast(activity.getString(message));
            }
        });
    }

    final void openImage(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("image/png");
        intent.setDataAndType(uri, "image/png");
        activity.startActivity(intent);
    }

    void exportPdf() {
        // Only the offscreen layout built by exportImage is exported, so this must run after run2
        // has laid it out and drawn it.
        ArrayList<View> views = new ArrayList<View>();
        views.add(layout);
        final String path = G.exportDirectory + System.currentTimeMillis() + ".pdf";
        PdfExporter export = PdfExporter.newInstance();
        export.export(views, path, new PdfExporter.PdfExportCallback() {
            @Override
            public void onSuccess(File file) {
                AppDialogHelper.dismissQuietly(progressDialog);
                try {
                    // The file is shared through the app's FileProvider (authority is the package
                    // name plus .provider), and the read grant lets the viewer open it; any
                    // failure here, including no app for application/pdf, ends in a toast.
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(fileUri, "application/pdf");
                    pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(pdfIntent);
                } catch (Exception e) {
                    G.showToast(activity.getString(R.string.no_pdf_reader_found));
                }
            }

            @Override
            public void onError(Exception e) {
                G.showToast(activity.getString(R.string.error));
                AppDialogHelper.dismissQuietly(progressDialog);
                Log.i("MindMapExporter", "e = " + e.getMessage());
            }
        });

    }

    /**
     * save a view to a file
     *
     * @param outputType - -1 for a PDF, otherwise the size of the image (0 keeps the current scale)
     */
    public void exportImage(final Marker workingMap, final int outputType) {
        if (!ensureStoragePermission(activity)) {
            return;
        }
        progressDialog = AppDialogHelper.showWaitDialog(activity);
        Runnable run1 = new Runnable() {
            @Override
            public void run() {
                // Works on a copy, so laying out and hiding do not touch the map on screen.
                mindMap = TreeUtils.copyMindMap(workingMap);
                layout = new RelativeLayout(activity);
                // A fresh ViewTransform gives the export its own scale and offsets; for outputType
                // 0 or -1 its scale is left as constructed.
                mapView = new ViewTransform(null, activity);
                if (outputType != 0 && outputType != -1) {
                    fitScaleToSize(workingMap, mapView, outputType);
                }
                mindMap.getTopic().refreshTree();
                // A null touch handler leaves the views without listeners; addMap posts each
                // addView to the UI thread, so the views may be attached after run1 returns.
                NodeViewFactory.addMap(activity, mapView, mindMap, null, layout);
            }
        };

        final Runnable run2 = new Runnable() {
            @Override public void run() {
                try {
                    hideRecursively(mindMap.getTopic());
                    layout.setBackgroundColor(workingMap.getIconId());
                    RectF bounds = mapView.getSubtreeBounds(mindMap.getTopic());

                    mapView.setOffsetX(bounds.left);
                    mapView.setOffsetY(bounds.top);
                    mindMap.getTopic().refreshTree();
                    // The layout is never attached to a window, so it is measured and laid out by
                    // hand at exactly the scaled bounds size; without this it would stay 0 by 0
                    // and draw nothing.
                    layout.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                    mapView.scaleToScreen((bounds.right - bounds.left)),
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(
                                    mapView.scaleToScreen((bounds.bottom - bounds.top)),
                                    View.MeasureSpec.EXACTLY
                            ));
                    layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
                    layout.invalidate();

                    // The bitmap matches the layout's size. ARGB_8888 takes 4 bytes per pixel, so
                    // 2000 by 1250 needs about 10 MB, and too large a size throws the
                    // OutOfMemoryError caught below.
                    bitmap = Bitmap.createBitmap(
                            mapView.scaleToScreen(
                                    (bounds.right - bounds.left)),
                            mapView.scaleToScreen(
                                    (bounds.bottom - bounds.top)
                            ),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    canvas.translate(
                            mapView.worldToScreenX(bounds.left),
                            mapView.worldToScreenY(bounds.top)
                    );
                    layout.draw(canvas);
                    // a PDF is written from ViewImageCallback, on the main thread
                    if (outputType != -1) {
                        imageUri = saveToGallery(bitmap, mindMap);
                    }
                } catch (java.lang.OutOfMemoryError e) {
                    showToast(R.string.out_of_memory_select_small_size);
                }
            }
        };

        // run2 reads fields set by run1, so it runs only from ExportStepCallback after run1
        // finishes; outputType travels on as mode to ViewImageCallback.
        new BackgroundRunner(run1, activity).setListener(new ExportStepCallback(this, run2, outputType));
    }
}
