/*
 * Covers moving maps in and out of the app. It exports one map or every stored map from the list
 * as serialized .mlm files and offers to share them. It imports .mlm and XML tree files through
 * VIEW intents, a content provider and the file picker. It exports the editor's canvas as PNG at
 * each size and as a one-page PDF. A second group checks refusals: bad import files, exporting
 * with nothing stored, an image that cannot be saved, missing all-files access and the premium
 * locks. setUp empties the database and folders before each test. The helpers at the end open
 * activities, click dialog views, wait for toasts, and write or read the test files with Java
 * serialization.
 */
package com.dorbevia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;

import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Markers;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render.DatabaseHelper;
import com.dorbevia.manager.tools.PremiumManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * The application instance supplies strings, the content resolver, permissions and app-op
     * state to every test.
     */
    private final G app = (G) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // statics outlive the app Robolectric resets: a fresh database helper, and G's folders
        // (computed once) and the media store's pictures kept under the external storage root
        TestSupport.resetDatabase();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(G.externalStorageRoot));
        ShadowEnvironment.addExternalDir("sd");
        deleteAll(new File(G.appDirectory));
        deleteAll(new File(G.externalStorageRoot, Environment.DIRECTORY_PICTURES));
        // Write permission is granted for every test. exportRefusals withdraws access through app
        // ops instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- jobs ----

    @Test
    public void exportOneMapFromListMenuWritesNumberedFileAndOffersShare() throws Exception {
        // Rows follow insertion order, so row 1 is Trip. Exporting it twice under one name gives
        // plan.mlm and then plan(1).mlm, and both files hold Trip.
        ActivityController<MapListActivity> list = listWith("Plan", "Trip");
        for (String expected : new String[]{"plan.mlm", "plan(1).mlm"}) {
            longPressRow(list.get(), 1);
            click(TestSupport.latestDialog(), R.id.export);
            enterName("plan");
            assertEquals("Trip", ((Marker) read(new File(G.appDirectory, expected))).getTitle());
        }
        // Accepting the final prompt starts an activity whose EXTRA_INTENT carries the ACTION_SEND
        // intent, as a chooser does.
        click(TestSupport.latestDialog(), R.id.txtYes);
        Intent share = shadowOf(list.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorbevia.manager.provider", stream.getAuthority());
        // The stream URI uses the app's provider authority. Its path ends in the MLM folder and
        // the numbered name of the last export.
        assertTrue(stream.getPath().endsWith("/MLM/plan(1).mlm"));
    }

    @Test
    public void exportAllWritesEveryStoredMapInOneFile() throws Exception {
        ActivityController<MapListActivity> list = listWith("Plan", "Trip");
        list.get().findViewById(R.id.fabExport).performClick();
        enterName("all");
        List<String> titles = new ArrayList<>();
        // The all-maps file deserializes to a Markers list holding the maps in stored order. The
        // dialog that follows is the share prompt.
        for (Marker map : ((Markers) read(new File(G.appDirectory, "all.mlm"))).getMarkers()) titles.add(map.getTitle());
        assertEquals(Arrays.asList("Plan", "Trip"), titles);
        assertEquals(app.getString(R.string.share_export_file), text(TestSupport.latestDialog(), R.id.txtTitle));
    }

    @Test
    public void importMlmFromFileContentAndPickerStoresMapsWithFreshIds() throws Exception {
        listWith();
        Marker plan = TreeUtils.createMindMap("Plan");
        TreeUtils.createNode(plan.getTopic(), "Step");
        // Id 500 is set so the final checks can show that imported maps are given new ids instead
        // of keeping this one.
        plan.setMarkerId(500);
        Markers two = new Markers();
        two.setMarkers(Arrays.asList(plan, TreeUtils.createMindMap("Trip")));
        File file = write("maps.mlm", two);

        ActivityController<MapListActivity> list = Robolectric.buildActivity(MapListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // Two maps in one file produce the multiple-import message, not the per-map one.
        waitToast(app.getString(R.string.io_success_imported_multiple));

        write("one.mlm", plan);
        Uri content = Uri.parse("content://com.example.files/one.mlm");
        // The content URI's authority matches the SharedFiles provider registered here. The import
        // must therefore read the name and bytes through the provider, and the toast names the map
        // by its title.
        Robolectric.setupContentProvider(SharedFiles.class, content.getAuthority());
        Robolectric.buildActivity(MapListActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup();
        waitToast("Plan " + app.getString(R.string.io_success_imported_one_postfix));

        ShadowToast.reset();
        // With premium the import button starts the picker instead of the payment dialog.
        // receiveResult hands back a file URI as if the user had picked it.
        PremiumManager.grantPremium();
        list.get().findViewById(R.id.fabImport).performClick();
        Intent picker = shadowOf(list.get()).getNextStartedActivity();
        shadowOf(list.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write("b.mlm", plan))));
        waitToast("Plan " + app.getString(R.string.io_success_imported_one_postfix));
        // a document picked from another provider has no file path and is read through it
        ShadowToast.reset();
        list.get().findViewById(R.id.fabImport).performClick();
        shadowOf(list.get()).receiveResult(shadowOf(list.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(content));
        waitToast("Plan " + app.getString(R.string.io_success_imported_one_postfix));

        list.windowFocusChanged(true);
        ListView rows = list.get().findViewById(R.id.listView);
        // The imports add up to five rows: two from maps.mlm, plus one each from the content URI,
        // the picked file and the picked content.
        assertEquals(5, rows.getCount());
        List<Long> ids = new ArrayList<>();
        for (Attachment a : DatabaseHelper.getInstance(app).getMindMapSummaries()) ids.add(a.getCreatedTime());
        // Ids are read through getCreatedTime. All five must differ, and none may be the 500 set
        // on Plan.
        assertEquals(5, ids.stream().distinct().count());
        assertFalse(ids.contains(500L));
        Marker stored = DatabaseHelper.getInstance(app).getMindMap(ids.get(0));
        assertEquals("Step", stored.getTopic().getChildren().get(0).getNote());
    }

    @Test
    public void importXmlTreesBecomeStoredMaps() throws Exception {
        listWith();
        // Each tree() call yields a root and a child whose parentID is "1", the root's id, so two
        // trees become two maps.
        File file = writeText("trees.xml", "<maps>" + tree("Family", "1") + tree("Work", "1") + "</maps>");
        ActivityController<MapListActivity> list = Robolectric.buildActivity(MapListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        TestSupport.idle();
        assertEquals(app.getString(R.string.io_success_imported_multiple), TestSupport.latestToast());
        List<Attachment> maps = DatabaseHelper.getInstance(app).getMindMapSummaries();
        assertEquals(2, maps.size());
        Marker family = DatabaseHelper.getInstance(app).getMindMap(maps.get(0).getCreatedTime());
        assertEquals("Family", family.getTitle());
        assertEquals("Child", family.getTopic().getChildren().get(0).getNote());
        // The child's text is read back through getNote and its mobile attribute through
        // getHyperlink.
        assertEquals("0912", family.getTopic().getChildren().get(0).getHyperlink());
        list.windowFocusChanged(true);
        assertEquals(2, ((ListView) list.get().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void editorExportsPngAtEverySizeAndPdfAndOpensThem() throws Exception {
        Activity editor = openEditor();
        PremiumManager.grantPremium();
        // Auto comes first, then the fixed sizes from small to extra large.
        int[] options = {R.id.txtAutoSize, R.id.txtSmall, R.id.txtMedium, R.id.txtLarge, R.id.txtVeryLarge, R.id.txtExtraLarge};
        int side = 0;
        for (int i = 0; i < options.length; i++) {
            Intent image = export(editor, options[i]);
            assertEquals("image/png", image.getType());
            // the viewer reads the image through the host's media store
            BitmapFactory.Options png = new BitmapFactory.Options();
            // inJustDecodeBounds decodes only the header, which fills outWidth and outMimeType
            // without building a bitmap.
            png.inJustDecodeBounds = true;
            try (InputStream in = app.getContentResolver().openInputStream(image.getData())) {
                BitmapFactory.decodeStream(in, null, png);
            }
            assertEquals("image/png", png.outMimeType);
            // each fixed size is larger than the one before (auto keeps the screen scale)
            assertTrue(png.outWidth > side);
            side = png.outWidth;
        }
        Intent view = export(editor, R.id.txtPdf);
        assertEquals("application/pdf", view.getType());
        // The PDF is taken as the first file listed in the export folder, and the viewer's URI
        // must end with its name.
        File pdf = new File(G.exportDirectory).listFiles()[0];
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets, which the
        // startxref check below needs.
        String body = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(view.getData().getPath().endsWith(pdf.getName()));
        assertTrue(body.startsWith("%PDF-"));
        assertTrue(body.trim().endsWith("%%EOF"));
        // The word boundary after Page keeps "/Type /Pages" from matching, so the split counts
        // page objects only. Exactly one page is expected.
        assertEquals(1, body.split("/Type /Page\\b").length - 1);
        // The number after startxref is a byte offset, and "xref" must begin exactly there for the
        // cross-reference table to be found.
        int xref = Integer.parseInt(body.replaceAll("(?s).*startxref\\s+(\\d+).*", "$1"));
        assertTrue(body.startsWith("xref", xref));
    }

    // ---- rules and error paths ----

    @Test
    public void importRefusals() throws Exception {
        listWith();
        // This file sits in the app's own data directory. It is refused with the file error even
        // though its extension is .mlm.
        File inside = new File(app.getApplicationInfo().dataDir, "maps.mlm");
        Files.write(inside.toPath(), new byte[]{1});
        startWith(Uri.fromFile(inside));
        assertEquals(app.getString(R.string.io_error_importing_file), TestSupport.latestToast());
        // A .txt file is rejected by extension before its content is read.
        startWith(Uri.fromFile(writeText("maps.txt", "x")));
        assertEquals(app.getString(R.string.io_error_importing_extension), TestSupport.latestToast());
        // a foreign class in an .mlm file is not read
        startWith(Uri.fromFile(write("foreign.mlm", new java.net.URL("http://x/"))));
        assertEquals(app.getString(R.string.io_error_importing), TestSupport.latestToast());
        // a colour outside the palette makes the tree invalid
        startWith(Uri.fromFile(writeText("bad.xml", "<maps>" + tree("Bad", "1").replace("-1447447", "5") + "</maps>")));
        assertEquals(app.getString(R.string.io_error_importing_multiple), TestSupport.latestToast());
        // a node whose parent is missing
        startWith(Uri.fromFile(writeText("bad2.xml", "<maps>" + tree("Bad", "7") + "</maps>")));
        assertEquals(app.getString(R.string.io_error_importing_multiple), TestSupport.latestToast());
        // None of the refused imports left a stored map behind.
        assertEquals(0, DatabaseHelper.getInstance(app).getMindMapSummaries().size());

        // without premium the file picker is locked behind the payment dialog
        MapListActivity list = Robolectric.buildActivity(MapListActivity.class, new Intent()).setup().get();
        list.findViewById(R.id.fabImport).performClick();
        assertTrue(TestSupport.latestDialog().findViewById(R.id.card).isShown());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void exportRefusals() throws Exception {
        // no maps: an error and no file
        MapListActivity empty = listWith().get();
        // Nothing is stored, so exporting all gives the exporting error, and no none.mlm is
        // created.
        empty.findViewById(R.id.fabExport).performClick();
        enterName("none");
        assertEquals(app.getString(R.string.io_error_exporting), TestSupport.latestToast());
        assertFalse(new File(G.appDirectory, "none.mlm").exists());

        // a PNG that cannot be saved: a toast, the wait dialog closes, no viewer
        Activity editor = openEditor();
        PremiumManager.grantPremium();
        // the media store keeps its images under the external storage root
        File pictures = new File(G.externalStorageRoot, Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A one-byte file is given the name MLMGenealogy under Pictures. The small PNG export that
        // follows must then fail with the cannot-save toast.
        Files.write(new File(pictures, "MLMGenealogy").toPath(), new byte[]{1});
        editor.findViewById(R.id.txtImage).performClick();
        click(TestSupport.latestDialog(), R.id.txtSmall);
        waitToast(app.getString(R.string.png_cant_save_file));
        TestSupport.idle();
        assertFalse(TestSupport.latestDialog().isShowing());
        assertEquals(null, shadowOf(editor).getNextStartedActivity());

        // without all-files access the permission popup is shown and nothing is written
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        editor.findViewById(R.id.txtImage).performClick();
        assertEquals(app.getString(R.string.need_permition), text(TestSupport.latestDialog(), R.id.txtTitle));

        // the editor's image export stays locked without premium
        PremiumManager.revokePremium();
        editor.findViewById(R.id.txtSetting).performClick();
        TestSupport.latestDialog().findViewById(R.id.menu_print_png).performClick();
        assertTrue(TestSupport.latestDialog().findViewById(R.id.card).isShown());
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Another app sharing a file as a file manager does: its display name, and the file itself through openFile. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only DISPLAY_NAME is answered, taken from the last path segment, so the importer sees
         * "one.mlm" as the file name.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves, read-only, the file of that name under G.externalStorageRoot, which is where
            // write() put it.
            return ParcelFileDescriptor.open(new File(G.externalStorageRoot, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Maps are inserted straight into the database after the activity is set up. A window-focus
     * change and an idle then run before the controller is returned; other tests repeat
     * windowFocusChanged before counting rows.
     */
    private ActivityController<MapListActivity> listWith(String... titles) {
        ActivityController<MapListActivity> list = Robolectric.buildActivity(MapListActivity.class, new Intent()).setup();
        for (String title : titles) DatabaseHelper.getInstance(app).insertMindMap(TreeUtils.createMindMap(title));
        list.windowFocusChanged(true);
        TestSupport.idle();
        return list;
    }

    /**
     * Each call sets up a new list activity for a VIEW intent and runs pending work, so its toast
     * can be read right after.
     */
    private void startWith(Uri uri) {
        Robolectric.buildActivity(MapListActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        TestSupport.idle();
    }

    /**
     * Clicking row 0 only records the editor intent, so the editor is built from it by hand. The
     * method then waits until the canvas is shown.
     */
    private Activity openEditor() {
        MapListActivity list = listWith("Plan").get();
        ListView rows = list.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<MindMapActivity> editor = Robolectric.buildActivity(MindMapActivity.class, open).setup();
        TestSupport.waitFor(() -> editor.get().canvasLayout.isShown());
        return editor.get();
    }

    private Intent export(Activity editor, int option) {
        editor.findViewById(R.id.txtImage).performClick();
        click(TestSupport.latestDialog(), option);
        Intent[] started = new Intent[1];
        // Polls until the editor has started an activity; the one-element array lets the lambda
        // keep the intent it found.
        TestSupport.waitFor(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    private void longPressRow(Activity list, int row) {
        ListView rows = list.findViewById(R.id.listView);
        assertTrue(rows.getChildAt(row).performLongClick());
    }

    private void enterName(String name) {
        Dialog dialog = TestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.edt)).setText(name);
        click(dialog, R.id.btnOk);
    }

    private static void click(Dialog dialog, int id) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails the test here.
        assertTrue(dialog.findViewById(id).performClick());
        TestSupport.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    private void waitToast(String expected) {
        TestSupport.waitFor(() -> expected.equals(TestSupport.latestToast()));
    }

    /**
     * childParent becomes the child's parentID: "1" links the child to the root, and a value such
     * as "7" points at no node.
     */
    private static String tree(String name, String childParent) {
        String node = "<node id=\"%s\" text=\"%s\" locationX=\"0\" locationY=\"0\" parentID=\"%s\" backgroundColor=\"-1447447\""
                + " borderColor=\"-12627531\" iconDrawable=\"null\" showIcon=\"1\" shape=\"4\" mobile=\"0912\" address=\"\""
                + " userName=\"\" note=\"\" lineDotted=\"0\"/>";
        return "<tree name=\"" + name + "\" icon=\"icon_small\" surfaceColor=\"-1447447\">"
                + String.format(node, "1", name, "-1") + String.format(node, "2", "Child", childParent) + "</tree>";
    }

    /**
     * Serializes any object, which lets the tests also write a non-map class into an .mlm file.
     */
    private static File write(String name, Object content) throws Exception {
        File file = new File(G.externalStorageRoot, name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(content);
        }
        return file;
    }

    private static File writeText(String name, String content) throws Exception {
        File file = new File(G.externalStorageRoot, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Object read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    /**
     * Depth-first: children go before their folder, because a non-empty directory cannot be
     * deleted. A missing path lists as null and only the final delete runs.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
