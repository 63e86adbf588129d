package com.dorbevia.manager.tools;

import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes views to a PDF file, one page per view, sized to the view. The file is written on a
 * background thread; the callback runs on the main thread.
 */
public class PdfExporter {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PdfExportCallback {
        void onSuccess(File file);

        void onError(Exception e);
    }

    public static PdfExporter getTask() {
        return new PdfExporter();
    }

    public void export(final ArrayList<View> views, final String path, final PdfExportCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = write(views, path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private File write(ArrayList<View> views, String path) throws Exception {
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }

        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                // A view that was measured but not laid out still has its measured size.
                int width = Math.max(1, view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth());
                int height = Math.max(1, view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight());
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                view.draw(page.getCanvas());
                document.finishPage(page);
            }
            FileOutputStream output = new FileOutputStream(file);
            try {
                document.writeTo(output);
            } finally {
                output.close();
            }
        } finally {
            document.close();
        }
        return file;
    }
}
