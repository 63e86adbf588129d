/*
 * Restores mind maps from a serialized import file and stores them in the background while a wait
 * dialog is shown. importFile deserializes the object through a stream that resolves only
 * whitelisted class names, then sends a single Marker to importSingle and a Markers list to
 * importMultiple. Each of those shows a wait dialog, runs importMindMap on a BackgroundRunner, and
 * reports the result in a toast from its finish listener. The flag fields and progressDialog are
 * shared between the runnable and that listener, so one importer should run one import at a time.
 */
package com.dorbevia.manager.io;

import android.app.Dialog;
import android.content.Context;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Markers;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render.MindMapStore;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.BackgroundRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class FileImporter {
    /**
     * Set by the runnable of importMultiple and read by its finish listener; reset to true at the
     * start of each multiple import.
     */
    boolean allImported = true;
    /**
     * Set by the runnable of importSingle when the import succeeds and read by its finish
     * listener.
     */
    boolean importSucceeded = false;
    private Context context;
    /**
     * Kept as a field so the finish listener can dismiss the dialog that the matching import
     * opened.
     */
    Dialog progressDialog;

    public FileImporter(Context context) {
        this.context = context;
    }

    /** Imports a single loaded mind map in the background. */
    private void importSingle(final MindMapStore store, final Marker mindMap) {
        // The wait dialog is shown on the calling thread before the runner is created, and only
        // the finish listener closes it.
        progressDialog = AppDialogHelper.showWaitDialog(context);
        Runnable importer = new Runnable() {
            @Override public void run() {
                boolean result = importMindMap(store, mindMap);
                if (result) importSucceeded = true;
            }
        };
        (new BackgroundRunner(importer, context)).setListener(new BackgroundRunner.OnFinishListener() {
            @Override public void onFinished() {
                // The success toast puts the map's title before a postfix string; otherwise the
                // single import error is shown.
                G.showToast(importSucceeded ? mindMap.getTitle()
                        + " " + context.getResources().getString(R.string.io_success_imported_one_postfix) : context.getString(R.string.io_error_importing));
                AppDialogHelper.dismissQuietly(progressDialog);
            }
        });
    }

    /** Imports a list of loaded mind maps in one background pass. */
    private void importMultiple(final MindMapStore store, final Markers markers) {
        // Reset first so a failure left over from an earlier multiple import does not affect this
        // one.
        allImported = true;
        progressDialog = AppDialogHelper.showWaitDialog(context);
        Runnable importer = new Runnable() {
            @Override public void run() {
                for (Marker mindMap : markers.getMarkers()) {
                    boolean result = importMindMap(store, mindMap);
                    // A failed map only clears the flag; the loop still tries every remaining map
                    // in the list.
                    if (!result) allImported = false;
                }
            }
        };
        (new BackgroundRunner(importer, context)).setListener(new BackgroundRunner.OnFinishListener() {
            @Override public void onFinished() {
                G.showToast(context.getString(allImported ? R.string.io_success_imported_multiple : R.string.io_error_importing_multiple));
                AppDialogHelper.dismissQuietly(progressDialog);
            }
        });
    }

    /**
     * Saves an importable mind map with reset ids.
     */
    private boolean importMindMap(MindMapStore store, Marker mindMap) {
        if (!isImportable(mindMap)) return false;
        // Ids from the file are reset so the store does not reuse them, and the owner id becomes
        // the current time in milliseconds.
        TreeUtils.resetMindMapIds(mindMap);
        mindMap.setOwnerId(System.currentTimeMillis());
        store.insertMindMap(mindMap);
        return true;
    }

    /**
     * Accepts every mind map.
     */
    private boolean isImportable(Marker mindMap) {
        return true;
    }

    /**
     * Accepts the mind map model classes and the core Java types they are built from.
     */
    private static boolean isImportClass(String name) {
        // Works on names as ObjectStreamClass reports them: "[Lcom.dorbevia.manager.model.Topic;"
        // loses its bracket, "L" and ";" to give "com.dorbevia.manager.model.Topic", which then
        // passes the package check.
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            // After the brackets are stripped, a single character is a primitive element type, as
            // in "[I" becoming "I", so primitive arrays are always accepted.
            if (className.length() == 1) return true;
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
        }
        // Non-array names are only matched by prefix, so any class in these three package trees
        // resolves.
        return className.startsWith("com.dorbevia.manager.model.")
                || className.startsWith("java.lang.")
                || className.startsWith("java.util.");
    }

    /**
     * Opens a local import file and imports either a single mind map or a list.
     */
    public void importFile(MindMapStore store, File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Every class descriptor in the stream passes through resolveClass before it is
            // loaded, so a name outside the whitelist aborts readObject with
            // InvalidClassException.
            ObjectInputStream objectIn = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isImportClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class in import file");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object object = objectIn.readObject();
            // The file stream is closed again by the try-with-resources block.
            objectIn.close();
            // The two supported top-level types lead to different import paths; any other object
            // only produces an error toast.
            if (object instanceof Marker) importSingle(store, (Marker) object);
            else if (object instanceof Markers) importMultiple(store, (Markers) object);
            else G.showToast(context.getString(R.string.io_error_importing));
        } catch (Exception e) {
            // Missing files, whitelist rejections and corrupt streams all end in the same import
            // error toast.
            G.showToast(context.getString(R.string.io_error_importing));
        }
    }
}
