package com.dorbevia.manager.ui.panel;

import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.BackgroundRunner;

/**
 * Last export step: opens the saved PNG and closes the wait dialog. For a PDF (mode -1), it
 * starts exportPdf, whose callback does both instead.
 */
class ViewImageCallback implements BackgroundRunner.OnFinishListener {
    final ExportStepCallback owner;

    ViewImageCallback(ExportStepCallback owner) {
        this.owner = owner;
    }

    @Override public void onFinished() {
        // a PDF export is written here and opened by its own callback
        if (owner.mode == -1) {
            owner.exporter.exportPdf();
            return;
        }
        // a failed save leaves no image to open
        if (owner.exporter.imageUri != null) {
            owner.exporter.openImage(owner.exporter.imageUri);
        }
        AppDialogHelper.dismissQuietly(owner.exporter.progressDialog);
    }
}
