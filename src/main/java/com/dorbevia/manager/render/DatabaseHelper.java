/*
 * Stores mind maps in an SQLite database named "mindmap" at schema version 2, passing every write
 * and query to a MindMapWriter together with the writable database. One shared helper comes from
 * getInstance. Reading a map takes three queries in order: the map row, then its nodes built into
 * a tree by CursorReader, then its lines read against that tree. Saving writes the map row, then
 * its node tree, then its lines. Upgrading from version 1 creates the new schema and re-saves each
 * old map through that same save path.
 */
package com.dorbevia.manager.render;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper implements MindMapStore {
    private static DatabaseHelper instance;
    /**
     * Supplies the table-creation statements and every SQL write and query used here; each call is
     * given the database to act on.
     */
    private final MindMapWriter tables = new MindMapWriter();

    public DatabaseHelper(Context context) {
        super(context, "mindmap", null, 2);
    }

    /**
     * Runs the creation statements in the order MindMapWriter returns them, both on a fresh
     * install and at the start of migration.
     */
    private void executeStatements(SQLiteDatabase db) {
        for (String statement : tables.createTableStatements()) {
            db.execSQL(statement);
        }
    }

    private SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    /**
     * The first call builds the helper from the application context rather than the caller's;
     * later calls return that same instance whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    // A map with id -1 is new and gets inserted; otherwise its stored content is cleared and the row updated.
    private void saveMindMap(Marker mindMap, SQLiteDatabase db) {
        if (mindMap.getMarkerId() != -1L) {
            tables.deleteMindMapContent(db, mindMap.getMarkerId());
        }

        if (mindMap.getMarkerId() == -1L) {
            tables.insertMindMapRow(db, mindMap);
        } else {
            tables.updateMindMap(db, mindMap);
        }
        // Nodes and lines are written after the row in both branches, so an updated map gets back
        // the content that was cleared above.
        tables.insertTree(db, mindMap);
        tables.insertTreeLines(db, mindMap);
    }

    // Creates the current schema and re-saves every map read from the version 1 data.
    private void migrateFromV1(SQLiteDatabase db) {
        // The new tables must exist before the saves below; an empty legacy list returns right
        // after this.
        executeStatements(db);
        List<Marker> legacyMaps = new LegacyMapReader().readMindMaps(db);
        Iterator<Marker> iterator = legacyMaps.iterator();
        do {
            if (!iterator.hasNext()) {
                return;
            }
            Marker mindMap = iterator.next();
            // Ids are reset before saving, so saveMindMap's check on getMarkerId() uses the reset
            // value to choose between insert and update.
            TreeUtils.resetMindMapIds(mindMap);

            saveMindMap(mindMap, db);
        } while (true);
    }

    @Override
    public List<Attachment> getMindMapSummaries() {
        Cursor cursor = tables.queryMindMaps(getWritableDb());
        List<Attachment> summaries = new ArrayList<>();

        // An empty result leaves isAfterLast true after moveToFirst, so the list comes back empty;
        // only a null cursor is treated as an error.
        if (cursor != null) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Attachment summary = CursorReader.readSummary(cursor, getWritableDb());
                summaries.add(summary);
                cursor.moveToNext();
            }
            cursor.close();
            return summaries;
        } else {
            throw new SQLException("Error reading mind maps");
        }
    }

    @Override
    public void insertMindMap(Marker mindMap) {
        saveMindMap(mindMap, getWritableDb());
    }

    @Override
    public void updateSummary(Attachment summary) {
        tables.updateMindMapSummary(getWritableDb(), summary);
    }

    @Override
    public void deleteSummary(Attachment summary) {
        tables.deleteMindMap(getWritableDb(), summary.getCreatedTime());
    }

    @Override
    public Marker getMindMap(long id) {
        Cursor cursor = tables.queryMindMap(getWritableDb(), id);
        if (cursor == null) {
            throw new SQLException("Error: Can't find mind map with id " + id);
        }
        cursor.moveToFirst();
        Marker mindMap;
        // The map cursor is closed even if reading it throws; the node and line cursors below are
        // closed only when reading returns normally.
        try {
            mindMap = CursorReader.readMindMap(cursor);
        } finally {
            cursor.close();
        }
        cursor = tables.queryNodes(getWritableDb(), id);
        if (cursor == null) {
            throw new SQLException("Error: Can't find mind map with id " + id);
        }
        cursor.moveToFirst();
        Topic rootNode = CursorReader.readNodes(cursor);
        cursor.close();
        mindMap.setTopic(rootNode);
        // The topic is set before this check, but a map with no root node yields null rather than
        // a map without a tree.
        if (rootNode == null) {
            return null;
        }
        cursor = tables.queryLines(getWritableDb(), id);
        if (cursor == null) {
            throw new SQLException("Error: Can't find mind map with id " + id);
        }
        cursor.moveToFirst();
        // readLines gets the root built above, so lines are read only after the node tree exists.
        CursorReader.readLines(cursor, rootNode);
        cursor.close();
        return mindMap;
    }

    @Override
    public void closeDatabase() {
        close();
    }

    public void deleteNode(Topic node) {
        tables.deleteNode(getWritableDb(), node);
    }

    public void addNode(Topic node, long mapId) {
        tables.insertNodeWithLine(getWritableDb(), node, mapId, false);
    }

    public void addChildNode(Topic node, long mapId, long parentId) {
        tables.insertNodeWithParent(getWritableDb(), node, mapId, parentId);
    }

    public void updateLink(Link coreLine) {
        tables.updateLine(getWritableDb(), coreLine);
    }

    public void updateMindMap(Marker mindMap) {
        tables.updateMindMap(getWritableDb(), mindMap);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeStatements(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
        // database unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            migrateFromV1(db);
        }
    }

    public void updateNode(Topic node) {
        tables.updateNode(getWritableDb(), node);
    }

    public void updateNodeLayout(Topic node) {
        tables.updateNodeLocation(getWritableDb(), node);
    }

    public void setNodeHidden(Topic node, boolean collapsed) {
        tables.updateNodeHidden(getWritableDb(), node, collapsed);
    }
}
