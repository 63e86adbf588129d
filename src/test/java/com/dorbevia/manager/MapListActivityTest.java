/*
 * Drives the map list screen end to end under Robolectric. Each test starts from the launcher
 * intent and goes through the splash screen, then seeds or reads the SQLite store through
 * DatabaseHelper and raw queries, acts on the real views and dialogs, and checks both the screen
 * and the tables. The start helpers keep the current controller and activity in fields that
 * storeMap, list and rowText all read, so start must run before any of them. A map stored behind
 * the list's back only shows once the window loses and regains focus, which storeMap does every
 * time.
 */
package com.dorbevia.manager;

import static com.dorbevia.manager.TestSupport.idle;
import static com.dorbevia.manager.TestSupport.idleFor;
import static com.dorbevia.manager.TestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.render.DatabaseHelper;
import com.dorbevia.manager.tools.PremiumManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map list's jobs, driven from the launcher through the real views and the "mindmap" database. */
@RunWith(RobolectricTestRunner.class)
public class MapListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; storeMap toggles window focus through it, and the tests rely on that toggle to
     * bring newly stored maps on screen.
     */
    private ActivityController<MapListActivity> controller;
    private MapListActivity activity;

    @Before
    public void forgetHelperOfEarlierTest() throws Exception {
        // The static helper survives Robolectric's per-test app reset and would point at the old app's file.
        TestSupport.resetDatabase();
    }

    /** Follows the app's own start path from the given launch intent to the map list. */
    private MapListActivity start(Intent launch) {
        // The splash acts only once it has focus, and 600 ms of idle looper time lets its delayed
        // start fire. The intent it sends is read from its shadow rather than run.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        splash.windowFocusChanged(true);
        idleFor(600);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // setup runs create, start and resume. The extra focus change and short idle then let the
        // list fill itself from the store before the test looks at it.
        controller = Robolectric.buildActivity(MapListActivity.class, next).setup();
        controller.windowFocusChanged(true);
        idleFor(100);
        activity = controller.get();
        return activity;
    }

    private MapListActivity start() {
        // The same intent a launcher icon tap sends, so the app takes its normal start path.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Stores a map with the given number of children under its root, then lets the list regain focus. */
    private long storeMap(String name, int children, long lastEdit) {
        Marker map = TreeUtils.createMindMap(name);
        // The owner id carries the last-edit time here. The row's time text is this value
        // formatted, as the first test checks with 1_000_000.
        map.setOwnerId(lastEdit);
        // Every child hangs directly under the root, so n children give n+1 members: Garden with 2
        // shows 3.
        for (int i = 0; i < children; i++) TreeUtils.createNode(map.getTopic(), name + i);
        // Insertion gives the map its row id, which is what this method returns.
        DatabaseHelper.getInstance(app).insertMindMap(map);
        // Losing and then regaining focus makes the list re-read the store. Without it, the new
        // map would not appear as a row.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        idleFor(100);
        return map.getMarkerId();
    }

    /**
     * Returns the first column of the first row, so it serves both for counts and for fetching a
     * single id. Every argument is bound as a string. There must be a row: with none, getLong
     * fails and the test errors.
     */
    private long count(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(sql, params)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private String mapColumn(String column, long id) {
        // The column name is spliced into the SQL because only values can be bound. The method
        // returns null once the map row is gone, which the delete test relies on.
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM mindmaps_table WHERE mindmap_id = ?", new String[]{"" + id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private ListView list() {
        return activity.findViewById(R.id.listView);
    }

    private String rowText(int position, int id) {
        // getChildAt indexes the rows laid out on screen, so a position counts from the first
        // visible row.
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    private <T extends View> T inDialog(int id) {
        // Always the most recently shown dialog, so the lookup targets whatever the last click
        // opened.
        return latestDialog().findViewById(id);
    }

    private void longPressRowAndChoose(int position, int menuEntry) {
        // A long press opens the row's options dialog. The chosen entry is clicked there, and
        // queued work is run so its effect is visible.
        assertTrue(list().getChildAt(position).performLongClick());
        inDialog(menuEntry).performClick();
        idle();
    }

    private void assertPaymentDialogEntered() {
        // The payment flow is recognised only by a showing dialog that holds a card view, not by
        // any purchase result.
        Dialog wait = latestDialog();
        assertTrue(wait.isShowing());
        assertNotNull(wait.findViewById(R.id.card));
    }

    @Test
    public void listShowsEveryStoredMapWithNameTimeIconAndNodeCount() {
        start();
        // An empty store yields no rows before anything is stored.
        assertEquals(0, list().getCount());
        storeMap("Garden", 2, 1_000_000L);
        storeMap("Trip", 0, 2_000_000L);

        // Garden, stored first, sits in row 0 and Trip in row 1.
        assertEquals(2, list().getChildCount());
        assertEquals("Garden", rowText(0, R.id.mindmap_name));
        assertEquals("Trip", rowText(1, R.id.mindmap_name));
        // The time text is the label, " : ", then the stored last-edit value formatted as a
        // default-locale date and time.
        assertEquals(activity.getText(R.string.last_edit) + " : " + DateFormat.getDateTimeInstance().format(new Date(1_000_000L)),
                rowText(0, R.id.mindmap_time));
        // The counts include the root: 2 children give 3, and no children give 1.
        assertEquals(activity.getText(R.string.number_of_members) + " : 3", rowText(0, R.id.mindmap_member));
        assertEquals(activity.getText(R.string.number_of_members) + " : 1", rowText(1, R.id.mindmap_member));
        ImageView icon = list().getChildAt(0).findViewById(R.id.mindmap_icon);
        // A decoded bitmap shows the row's icon resource resolved.
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void plusButtonStoresNamedMapWithRootAndOpensIt_secondMapNeedsPremium() {
        start();
        // With no maps yet, the plus button opens the name prompt rather than the payment flow.
        activity.findViewById(R.id.fabNew).performClick();
        ((EditText) inDialog(R.id.edtText)).setText("Plans");
        inDialog(R.id.btnOk).performClick();
        idleFor(100);

        // count returns the first column, here the id of the new map.
        long id = count("SELECT mindmap_id FROM mindmaps_table WHERE mindmap_name = ?", "Plans");
        // A parent_id of -1 marks the root, whose text is the map's name.
        assertEquals(1, count("SELECT count(*) FROM nodes_table WHERE mindmap_id = ? AND parent_id = -1 AND node_text = ?", id, "Plans"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MindMapActivity.class.getName(), opened.getComponent().getClassName());
        // The editor receives the map's id as the long extra "id".
        assertEquals(id, opened.getLongExtra("id", -1));
        // Refocusing after the editor launch makes the list show the new row.
        controller.windowFocusChanged(true);
        idle();
        assertEquals("Plans", rowText(0, R.id.mindmap_name));

        // Without premium a second map is refused: the payment dialog starts instead of the name prompt.
        activity.findViewById(R.id.fabNew).performClick();
        assertPaymentDialogEntered();
        // The refusal stores nothing, so there is still exactly one map.
        assertEquals(1, count("SELECT count(*) FROM mindmaps_table"));
    }

    @Test
    public void tapOpensRowsMap_laterRowsOnlyWithPremium() {
        start();
        long first = storeMap("First", 0, 1L);
        long second = storeMap("Second", 0, 2L);

        shadowOf(list()).performItemClick(0);
        // Row 0 opens without premium.
        assertEquals(first, shadowOf(activity).getNextStartedActivity().getLongExtra("id", -1));

        shadowOf(list()).performItemClick(1);
        // Row 1 starts no activity without premium; the payment dialog opens instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertPaymentDialogEntered();

        // After the grant, the same tap on row 1 opens the second map.
        PremiumManager.grantPremium();
        shadowOf(list()).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MindMapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(second, opened.getLongExtra("id", -1));
    }

    @Test
    public void renameStoresAndShowsNewNameAndTime_keepingTheMap() {
        start();
        long id = storeMap("Old", 1, 5L);
        longPressRowAndChoose(0, R.id.edit_text);
        EditText name = inDialog(R.id.edtText);
        // The edit_text entry opens the name prompt prefilled with the current name.
        assertEquals("Old", name.getText().toString());
        name.setText("New");
        inDialog(R.id.btnOk).performClick();
        idleFor(100);

        assertEquals("New", mapColumn("mindmap_name", id));
        // The rename also moves last_edited past the seeded value of 5.
        assertTrue(Long.parseLong(mapColumn("last_edited", id)) > 5L);
        // Root plus its one child are still stored, so renaming leaves the nodes alone.
        assertEquals(2, count("SELECT count(*) FROM nodes_table WHERE mindmap_id = ?", id));
        assertEquals("New", rowText(0, R.id.mindmap_name));
    }

    @Test
    public void iconGridSetsRowsIconByTappedPosition() {
        start();
        long id = storeMap("Pic", 0, 5L);
        longPressRowAndChoose(0, R.id.edit_icon);
        GridView grid = inDialog(R.id.dialogIcon);
        String[] icons = activity.getResources().getStringArray(R.array.icons);
        // The grid offers one cell per entry of the icons array.
        assertEquals(icons.length, grid.getAdapter().getCount());
        // Tapping position 2 stores the third array entry as the map's icon name.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idleFor(100);

        assertEquals(icons[2], mapColumn("mindmap_icon", id));
        assertTrue(Long.parseLong(mapColumn("last_edited", id)) > 5L);
        // Choosing an icon closes the grid dialog.
        assertFalse(latestDialog().isShowing());
        ImageView icon = list().getChildAt(0).findViewById(R.id.mindmap_icon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void deleteAfterYesRemovesMapNodesAndLines_noKeepsIt() {
        start();
        long gone = storeMap("Gone", 2, 1L);
        long kept = storeMap("Kept", 1, 2L);

        longPressRowAndChoose(0, R.id.delete);
        // No keeps all three of Gone's nodes in place: the root plus its 2 children.
        inDialog(R.id.txtNo).performClick();
        idle();
        assertEquals(3, count("SELECT count(*) FROM nodes_table WHERE mindmap_id = ?", gone));

        longPressRowAndChoose(0, R.id.delete);
        // Yes removes Gone's row, nodes and lines. Kept keeps its single line, which runs from its
        // root to its one child.
        inDialog(R.id.txtYes).performClick();
        idleFor(100);
        assertNull(mapColumn("mindmap_name", gone));
        assertEquals(0, count("SELECT count(*) FROM nodes_table WHERE mindmap_id = ?", gone));
        assertEquals(0, count("SELECT count(*) FROM lines_table WHERE mindmap_id = ?", gone));
        assertEquals(1, count("SELECT count(*) FROM lines_table WHERE mindmap_id = ?", kept));
        assertEquals(1, list().getCount());
        assertEquals("Kept", rowText(0, R.id.mindmap_name));
    }

    @Test
    public void drawerOpensFromMenuButton_backClosesIt_thenRatePopupUntilLiked() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawerlayout);
        activity.findViewById(R.id.txtBack).performClick();
        // The drawer slides open over time. Idling 2 s and then calling computeScroll settles it,
        // so isDrawerOpen reads the final state.
        idleFor(2000);
        drawer.computeScroll();
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // The first back press closes the open drawer instead of leaving the screen.
        activity.onBackPressed();
        idleFor(2000);
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back asks whether the user likes the app, and Yes finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getText(R.string.user_like_app_title), ((TextView) inDialog(R.id.txtTitle)).getText().toString());
        inDialog(R.id.txtYes).performClick();
        assertTrue(activity.isFinishing());

        // Once liked, back on a new list screen leaves without the popup.
        Dialog ratePopup = latestDialog();
        start().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ratePopup, latestDialog());
    }

    @Test
    public void drawerEntriesOpenSettingsPrivacyAndLanguageAndShowUpdateWhenNewer() {
        // A stored lastCheckVersion above the app's versionCode makes the update notice visible.
        G.getPreferences().edit().putInt("lastCheckVersion", G.versionCode + 1).apply();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtUpdate).getVisibility());

        activity.findViewById(R.id.lytSetting).performClick();
        assertEquals(ActivitySetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.lytPrivacy).performClick();
        // The privacy entry's dialog is recognised by its buy button.
        assertNotNull(inDialog(R.id.btnBuy));

        activity.findViewById(R.id.lytLang).performClick();
        // Picking German stores "de" and sends a restart intent back to the splash screen.
        inDialog(R.id.de).performClick();
        assertEquals("de", G.getPreferences().getString("language", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Running the restart through the full start path applies the stored language to the new
        // activity's resources and to the default locale.
        Activity restarted = start(restart);
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());

        G.getPreferences().edit().remove("lastCheckVersion").apply();
        // Without the stored version, the update notice is gone.
        assertEquals(View.GONE, start().findViewById(R.id.txtUpdate).getVisibility());
    }

    @Test
    public void versionOneDatabaseIsMigratedAndItsMapsListedWithTheirNodes() {
        // A version 1 "mindmap" database is built by hand before any helper opens it, so the
        // helper must upgrade it on first use.
        File path = app.getDatabasePath("mindmap");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // In the old schema, nodes point at their map through treeID and at their parent through
        // parent, where -1 marks the root.
        old.execSQL("CREATE TABLE mindmap (id INTEGER PRIMARY KEY, name TEXT, icon TEXT, color INTEGER)");
        old.execSQL("CREATE TABLE nodes (id INTEGER PRIMARY KEY, text TEXT, x REAL, y REAL, parent INTEGER, bg INTEGER,"
                + " border INTEGER, icon TEXT, show_icon INTEGER, shape INTEGER, treeID INTEGER, notes TEXT,"
                + " mobile TEXT, address TEXT, userName TEXT, note TEXT)");
        old.execSQL("INSERT INTO mindmap VALUES (7, 'Family', 'ic_mm_ring', 0)");
        old.execSQL("INSERT INTO nodes VALUES (1, 'Root', 0, 0, -1, 1, 2, 'ic_mm_lightbulb', 1, 2, 7, '', '', '', '', '')");
        // Anna's mobile value comes back as the node's hyperlink after migration.
        old.execSQL("INSERT INTO nodes VALUES (2, 'Anna', 10, 20, 1, 1, 2, 'ic_mm_lightbulb', 0, 1, 7, '', '555', 'Street', 'anna', 'n')");
        old.execSQL("INSERT INTO nodes VALUES (3, 'Ben', 30, 40, 2, 1, 2, 'ic_mm_lightbulb', 0, 9, 7, '', '', '', '', '')");
        // Version 1 makes the helper run its upgrade on open, ending at version 2.
        old.setVersion(1);
        old.close();

        start();
        assertEquals("Family", rowText(0, R.id.mindmap_name));
        // All three old nodes survive the migration: Root, Anna and Ben.
        assertEquals(activity.getText(R.string.number_of_members) + " : 3", rowText(0, R.id.mindmap_member));

        long id = count("SELECT mindmap_id FROM mindmaps_table");
        Marker map = DatabaseHelper.getInstance(app).getMindMap(id);
        // The old map icon ends up as the map's description.
        assertEquals("ic_mm_ring", map.getDescription());
        assertEquals("Root", map.getTopic().getNote());
        assertEquals("Anna", map.getTopic().getChildren().get(0).getNote());
        assertEquals("555", map.getTopic().getChildren().get(0).getHyperlink());
        assertEquals("Ben", map.getTopic().getChildren().get(0).getChildren().get(0).getNote());
        // Legacy shape codes index SHAPES; codes past its end fall back to the rectangle.
        assertEquals(BorderShape.ROUNDEDRECTANGLE, map.getTopic().getBorder());
        assertEquals(BorderShape.RECTANGLE, map.getTopic().getChildren().get(0).getChildren().get(0).getBorder());
        // Lines are rebuilt from the parent links: Root to Anna and Anna to Ben make 2.
        assertEquals(2, count("SELECT count(*) FROM lines_table WHERE mindmap_id = ?", id));
        assertEquals(2, DatabaseHelper.getInstance(app).getReadableDatabase().getVersion());
    }
}
