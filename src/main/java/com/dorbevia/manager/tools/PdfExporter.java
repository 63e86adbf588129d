/*
 * Turns views into a single PDF with one page per view, each page showing its view as an image.
 * export runs write on a new thread and posts the result or any exception to the main thread's
 * callback. write draws each view into a white bitmap, strips alpha and deflates the RGB rows into
 * an image stream, then adds page, content and image objects through addObject. Because addObject
 * numbers objects in call order and records each byte offset, the call order must match the
 * hard-coded object numbers, and those offsets feed the cross-reference table. The whole document
 * is built in memory before the file is opened.
 */
package com.dorbevia.manager.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes views to a PDF file, one page per view, sized to the view and holding the view drawn as
 * an image. The file is written on a background thread; the callback runs on the main thread.
 */
public class PdfExporter {

    /**
     * Bound to the main looper when created, so callbacks always reach the main thread whatever
     * thread builds the exporter.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PdfExportCallback {
        void onSuccess(File file);

        void onError(Exception e);
    }

    public static PdfExporter newInstance() {
        return new PdfExporter();
    }

    /**
     * Each call starts its own thread, and the views are drawn on that thread rather than the main
     * one.
     */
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
        // getParentFile is null for a bare file name. If the folder cannot be made, the
        // FileOutputStream below throws and onError receives it.
        if (folder != null) {
            folder.mkdirs();
        }

        // A plain PDF 1.4: object 1 is the catalog, 2 the page tree, and each view gets a page, its
        // content stream and one RGB image (3 objects from 3 on).
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        int count = views.size();
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes("ISO-8859-1"));
        StringBuilder kids = new StringBuilder();
        // Page objects are numbered 3, 6, 9 and so on. Example: two views give "3 0 R 6 0 R ".
        for (int i = 0; i < count; i++) kids.append(3 + 3 * i).append(" 0 R ");
        addObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        // With no views the page tree has an empty Kids array and Count 0.
        addObject(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>", null);
        for (int i = 0; i < count; i++) {
            View view = views.get(i);
            // A view that was measured but not laid out still has its measured size.
            int width = Math.max(1, view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth());
            int height = Math.max(1, view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Alpha is dropped below, so transparent pixels would come out black without this
            // white fill.
            bitmap.eraseColor(Color.WHITE);
            view.draw(new Canvas(bitmap));
            int[] row = new int[width];
            byte[] rgb = new byte[width * 3];
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(image, new Deflater());
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    // Shifts of the packed ARGB int pick red, green and blue, and the byte cast
                    // keeps only the low 8 bits.
                    rgb[3 * x] = (byte) (row[x] >> 16);
                    rgb[3 * x + 1] = (byte) (row[x] >> 8);
                    rgb[3 * x + 2] = (byte) row[x];
                }
                // Rows go top to bottom, the order PDF image samples are read in.
                deflater.write(rgb);
            }
            // Closing finishes the deflate stream, so image.size() below is the final compressed
            // length.
            deflater.close();
            bitmap.recycle();
            // The cm operator scales the unit-square image to width by height at the origin. q and
            // Q save and restore the graphics state around it.
            byte[] content = ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes("ISO-8859-1");
            // The MediaBox equals the pixel size, so one pixel maps to one point.
            addObject(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /XObject << /Im0 " + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
            addObject(out, offsets, "<< /Length " + content.length + " >>", content);
            addObject(out, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.size() + " >>", image.toByteArray());
        }
        int xref = out.size();
        // Entry 0 is the required free entry, so Size is the object count plus one. Each entry is
        // a fixed 20 bytes ending in \r\n.
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f\r\n");
        for (int offset : offsets) tail.append(String.format(Locale.US, "%010d 00000 n\r\n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes("ISO-8859-1"));

        // The file is opened only after the whole document is built, so a failure earlier leaves
        // no new file.
        FileOutputStream output = new FileOutputStream(file);
        try {
            out.writeTo(output);
        } finally {
            output.close();
        }
        return file;
    }

    // Writes the next numbered object, with a stream when one is given, and notes where it starts.
    private static void addObject(ByteArrayOutputStream out, ArrayList<Integer> offsets, String dictionary, byte[] stream) throws Exception {
        // The offset is recorded before the header is written. The list size after adding becomes
        // the object number, so numbering starts at 1 with no gaps.
        offsets.add(out.size());
        out.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes("ISO-8859-1"));
        if (stream != null) {
            out.write("stream\n".getBytes("ISO-8859-1"));
            out.write(stream);
            out.write("\nendstream\n".getBytes("ISO-8859-1"));
        }
        out.write("endobj\n".getBytes("ISO-8859-1"));
    }
}
