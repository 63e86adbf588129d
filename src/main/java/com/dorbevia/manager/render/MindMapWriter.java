/*
 * Holds the SQL schema and writes the Marker, Topic and Link model into three tables, each child
 * row scoped by mindmap_id. A whole map is saved in a set order. insertMindMapRow first turns the
 * map's id into a row id. insertTree then replaces every topic id with its new row id, top down.
 * Only after that can insertTreeLines write links, because it reads those ids. The single-node
 * inserts write a node and its parent link together. The query methods return cursors in the
 * column order CursorReader expects, and -1 is treated as "no stored row" throughout.
 */
package com.dorbevia.manager.render;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;

import java.util.Arrays;
import java.util.List;

public class MindMapWriter {

	/**
	 * Every link sits in the link lists of both its endpoints. It is written only when visiting
	 * its start node, so each link becomes exactly one row.
	 */
	private void insertLines(SQLiteDatabase db, Topic node, long mindMapID) {
		try {
			for(Link line : node.getLinks()) {
				if(line.getStartNode().getTopicId() == node.getTopicId()) {
					ContentValues lContent = new ContentValues();
					lContent.put("line_parent", line.getStartNode().getTopicId());
					lContent.put("line_target", line.getEndNode().getTopicId());
					lContent.put("line_color", line.getLineWidth());
					lContent.put("line_shape", LinkShape.toCode(line.getShape()));
					lContent.put("line_style", LineStyle.toCode(line.getDashStyle()));
					lContent.put("mindmap_id", mindMapID);
	
					// Keeps the new row id, or -1 if SQLiteDatabase.insert failed, so updateLine
					// can target the row later.
					line.setId(db.insert("lines_table", null, lContent));
				}
			}
	
			for(Topic child : node.getChildren()) {
				insertLines(db, child, mindMapID);
			}
	
		}catch (Exception e) {
			G.showToast(G.getAppContext().getString(R.string.error));
		}
	}

	/**
	 * Writes pre-order, parent before children. When a child is written, its parent's topic id
	 * already holds the new row id.
	 */
	private void insertNodes(SQLiteDatabase db, Topic node, long mindMapID, boolean isRoot) {
		try{
		ContentValues nContent = new ContentValues();
		nContent.put("node_shape", BorderShape.toCode(node.getBorder()));
		nContent.put("node_text", node.getNote());
		nContent.put("location_x", node.getFontScale());
		nContent.put("location_y", node.getLineScale());
		nContent.put("background_color", node.getWidth());
		nContent.put("border_color", node.getHeight());
		nContent.put("icon_drawable", node.getText());
		nContent.put("show_icon", node.isImageVisible());
		nContent.put("hidden", node.isCollapsed());
		nContent.put("notes", node.getLabel());
		nContent.put("mindmap_id", mindMapID);
		nContent.put("mobile", node.getHyperlink());
		nContent.put("address", node.getHint());
		nContent.put("note", node.getReference());
		nContent.put("userName", node.getSubtitle());
		// Example: the root always stores -1, even if it has a parent object. A child whose parent
		// just got row 12 stores 12.
		nContent.put("parent_id", isRoot ? -1 : node.getParent() != null ? node.getParent().getTopicId() : -1);

		// Overwrites the in-memory id with the row id. Later writes and insertLines depend on
		// this.
		node.setTopicId(db.insert("nodes_table", null, nContent));

		for(Topic child : node.getChildren()) {
			insertNodes(db, child, mindMapID, false);
		}
		}catch (Exception e) {
			G.showToast(G.getAppContext().getString(R.string.error));
		}
	}

	public void deleteMindMap(SQLiteDatabase db, long mindMapID ){
		if( mindMapID != -1 ){
			// Link rows go first, then nodes, then the map row, so no row is removed before the
			// rows that reference it.
			db.delete("lines_table", "mindmap_id = ?", new String[] {mindMapID+""});
			db.delete("nodes_table", "mindmap_id = ?", new String[] {mindMapID+""});
			db.delete("mindmaps_table", "mindmap_id = ?", new String[] {mindMapID+""});
		}
	}

	/**
	 * Keeps the map row, so new content can be written under the same mindmap_id.
	 */
	public void deleteMindMapContent(SQLiteDatabase db, long mindMapID ){
		if( mindMapID != -1 ){
			db.delete("lines_table", "mindmap_id = ?", new String[] {mindMapID+""});
			db.delete("nodes_table", "mindmap_id = ?", new String[] {mindMapID+""});
		}
	}

	public void deleteNode(SQLiteDatabase db, Topic selectedNode) {
		// Deletes just this node's row. Rows of its children and of its links are not touched
		// here.
		db.delete("nodes_table", "node_id = ?", new String[] {selectedNode.getTopicId()+""});
	}

	public Cursor queryMindMaps(SQLiteDatabase db){
		// Column order matches readSummary: id, name, icon, last_edited.
		return db.rawQuery("SELECT mindmap_id, mindmap_name, mindmap_icon, last_edited FROM mindmaps_table;",null);
	}

	public List<String> createTableStatements(){
		// Statement order matters for creation: nodes_table and lines_table declare foreign keys
		// to the tables before them.
		return Arrays.asList(
			"CREATE TABLE mindmaps_table ( mindmap_id INTEGER PRIMARY KEY AUTOINCREMENT, mindmap_name TEXT, mindmap_icon TEXT, surface_color INTEGER, last_edited INTEGER );",
			"CREATE TABLE nodes_table ( node_id INTEGER PRIMARY KEY AUTOINCREMENT, node_shape INTEGER, node_text TEXT, location_x INTEGER, location_y INTEGER, background_color INTEGER, border_color INTEGER, icon_drawable TEXT, show_icon BOOLEAN, parent_id INTEGER, hidden BOOLEAN, notes TEXT, mindmap_id INTEGER , mobile VARCHAR(100) , address VARCHAR(100) , userName VARCHAR(100) , note VARCHAR(100), FOREIGN KEY (mindmap_id) REFERENCES mindmaps_table (mindmap_id));",
			"CREATE TABLE lines_table ( line_id INTEGER PRIMARY KEY AUTOINCREMENT, line_parent INTEGER, line_target INTEGER, line_color INTEGER, line_shape INTEGER, line_style INTEGER, mindmap_id INTEGER, FOREIGN KEY (mindmap_id) REFERENCES mindmaps_table (mindmap_id),FOREIGN KEY (line_parent) REFERENCES nodes_table (node_id),FOREIGN KEY (line_target) REFERENCES nodes_table (node_id));"
		);
	}

	// writer
	public void insertTreeLines(SQLiteDatabase db, Marker mindMap) {
		// Must run after insertTree, so the link endpoints carry row ids rather than in-memory
		// ids.
		insertLines(db, mindMap.getTopic(), mindMap.getMarkerId());
	}

	public void insertMindMapRow(SQLiteDatabase db, Marker mindMap) {
		ContentValues mContent = new ContentValues();
		mContent.put("mindmap_name", mindMap.getTitle());
		mContent.put("mindmap_icon", mindMap.getDescription());
		mContent.put("surface_color", mindMap.getIconId());
		mContent.put("last_edited", mindMap.getOwnerId());

		// The new row id becomes the marker id, which insertTree and insertTreeLines use as
		// mindmap_id, so this call comes first.
		mindMap.setMarkerId(db.insert("mindmaps_table", null, mContent));
	}


	public void insertTree(SQLiteDatabase db, Marker mindMap) {
		// The root is flagged so its parent_id is -1, the value readNodes uses to pick the root.
		insertNodes(db, mindMap.getTopic(), mindMap.getMarkerId(), true);
	}

	/**
	 * Writes one node and then its parent link. The link's endpoints are read after the node's id
	 * is replaced, so an end at this node stores the new row id. Any exception, such as from a
	 * node with no parent link, ends the method quietly, and a node row already inserted stays.
	 */
	public void insertNodeWithLine(SQLiteDatabase db, Topic node, long mindMapID, boolean isRoot) {
		
		try {
			ContentValues nContent = new ContentValues();
			nContent.put("node_shape", BorderShape.toCode(node.getBorder()));
			nContent.put("node_text", node.getNote());
			nContent.put("location_x", node.getFontScale());
			nContent.put("location_y", node.getLineScale());
			nContent.put("background_color", node.getWidth());
			nContent.put("border_color", node.getHeight());
			nContent.put("icon_drawable", node.getText());
			nContent.put("show_icon", node.isImageVisible());
			nContent.put("hidden", node.isCollapsed());
			nContent.put("notes", node.getLabel());
			nContent.put("mindmap_id", mindMapID);
			nContent.put("mobile", node.getHyperlink());
			nContent.put("address", node.getHint());
			nContent.put("note", node.getReference());
			nContent.put("userName", node.getSubtitle());
			nContent.put("parent_id", isRoot ? -1 : node.getParent() != null ? node.getParent().getTopicId() : -1);

			node.setTopicId(db.insert("nodes_table", null, nContent));
			Link parentLink = node.getParentLink();

			ContentValues lContent = new ContentValues();
			lContent.put("line_parent", parentLink.getStartNode().getTopicId());
			lContent.put("line_target", parentLink.getEndNode().getTopicId());
			lContent.put("line_color", parentLink.getLineWidth());
			lContent.put("line_shape", LinkShape.toCode(parentLink.getShape()));
			lContent.put("line_style", LineStyle.toCode(parentLink.getDashStyle()));
			lContent.put("mindmap_id", mindMapID);

			parentLink.setId(db.insert("lines_table", null, lContent));
		}
		catch (Exception e) {
		}

	}



	/**
	 * parent_id is taken from the argument rather than from the model. The link row is written
	 * only when the node has a parent link, and exceptions are dropped without notice.
	 */
	public void insertNodeWithParent(SQLiteDatabase db, Topic node, long mindMapID, long parentID) {
		try {
			ContentValues nContent = new ContentValues();
			nContent.put("node_shape", BorderShape.toCode(node.getBorder()));
			nContent.put("node_text", node.getNote());
			nContent.put("location_x", node.getFontScale());
			nContent.put("location_y", node.getLineScale());
			nContent.put("background_color", node.getWidth());
			nContent.put("border_color", node.getHeight());
			nContent.put("icon_drawable", node.getText());
			nContent.put("show_icon", node.isImageVisible());
			nContent.put("hidden", node.isCollapsed());
			nContent.put("notes", node.getLabel());
			nContent.put("mindmap_id", mindMapID);
			nContent.put("mobile", node.getHyperlink());
			nContent.put("address", node.getHint());
			nContent.put("note", node.getReference());
			nContent.put("userName", node.getSubtitle());
			nContent.put("parent_id", parentID);

			node.setTopicId(db.insert("nodes_table", null, nContent));
			if (node.getParentLink() != null) {
				Link parentLink = node.getParentLink();

				ContentValues lContent = new ContentValues();
				lContent.put("line_parent", parentLink.getStartNode().getTopicId());
				lContent.put("line_target", parentLink.getEndNode().getTopicId());
				lContent.put("line_color", parentLink.getLineWidth());
				lContent.put("line_shape", LinkShape.toCode(parentLink.getShape()));
				lContent.put("line_style", LineStyle.toCode(parentLink.getDashStyle()));
				lContent.put("mindmap_id", mindMapID);

				parentLink.setId(db.insert("lines_table", null, lContent));
			}
		}
		catch (Exception e) {
		}
	}




	// reader
	public Cursor queryLines(SQLiteDatabase db, long id) {
		// A null cursor here makes the matching CursorReader method throw SQLException.
		if (id == -1) {
			return null;
		}
		// Columns line up with readLines indices 0 to 5.
		return db
				.rawQuery(
						"SELECT line_id, line_parent, line_target, line_color, line_shape, line_style FROM lines_table WHERE mindmap_id = ? ;",
						new String[] { id + "" });
	}

	public Cursor queryMindMap(SQLiteDatabase db, long id) {
		if (id == -1) {
			return null;
		}
		// Columns line up with readMindMap indices 0 to 4.
		return db
				.rawQuery(
						"SELECT mindmap_id, mindmap_name, mindmap_icon, surface_color, last_edited FROM mindmaps_table WHERE mindmap_id = ? ;",
						new String[] { id + "" });
	}

	public Cursor queryNodes(SQLiteDatabase db, long id) {
		if (id == -1) {
			return null;
		}
		// Selects 16 columns in the order readNodes reads as indices 0 to 15.
		return db
				.rawQuery(
						"SELECT node_id, node_shape, node_text, location_x, location_y, background_color, border_color, icon_drawable, show_icon, parent_id, hidden, notes, mobile, address, userName, note FROM nodes_table WHERE mindmap_id = ? ;",
						new String[] { id + "" });
	}

	/**
	 * Changes only the style columns. Endpoints and map stay as stored.
	 */
	public void updateLine(SQLiteDatabase db, Link line) {
		ContentValues lContent = new ContentValues();
		lContent.put("line_color", line.getLineWidth());
		lContent.put("line_shape", LinkShape.toCode(line.getShape()));
		lContent.put("line_style", LineStyle.toCode(line.getDashStyle()));

		db.update("lines_table", lContent, "line_id = ?", new String[] { line.getId() + "" });
	}

	public void updateMindMap(SQLiteDatabase db, Marker mindMap) {
		ContentValues mContent = new ContentValues();
		mContent.put("mindmap_name", mindMap.getTitle());
		mContent.put("mindmap_icon", mindMap.getDescription());
		mContent.put("surface_color", mindMap.getIconId());
		mContent.put("last_edited", mindMap.getOwnerId());

		db.update("mindmaps_table", mContent, "mindmap_id = ?", new String[] { mindMap.getMarkerId() + "" });
	}

	public void updateMindMapSummary(SQLiteDatabase db, Attachment newValue) {
		// createdTime holds mindmap_id, as readSummary sets it, so -1 means the map was never
		// stored.
		if (newValue.getCreatedTime() == -1)
			throw new SQLException("Error: table does not exist in database");
		
		ContentValues mContent = new ContentValues();
		// Same field pairing as readSummary in reverse: title to icon, mimeType to name, size to
		// last_edited.
		mContent.put("mindmap_icon", newValue.getTitle());
		mContent.put("mindmap_name", newValue.getMimeType());
		mContent.put("last_edited", newValue.getSize());

		
		
		String[] whereClauseArgs = new String[]{newValue.getCreatedTime() + ""};
		db.update("mindmaps_table", mContent, "mindmap_id = ?", whereClauseArgs);
	}

	/**
	 * Rewrites every node column except mindmap_id, recomputing parent_id from the model. Any
	 * exception is dropped and the row keeps its old values.
	 */
	public void updateNode(SQLiteDatabase db, Topic node) {
		try{
		ContentValues nContent = new ContentValues();
		nContent.put("node_shape", BorderShape.toCode(node.getBorder()));
		nContent.put("node_text", node.getNote());
		nContent.put("location_x", node.getFontScale());
		nContent.put("location_y", node.getLineScale());
		nContent.put("background_color", node.getWidth());
		nContent.put("border_color", node.getHeight());
		nContent.put("icon_drawable", node.getText());
		nContent.put("show_icon", node.isImageVisible());
		nContent.put("hidden", node.isCollapsed());
		nContent.put("notes", node.getLabel());
		nContent.put("mobile", node.getHyperlink());
		nContent.put("address", node.getHint());
		nContent.put("note", node.getReference());
		nContent.put("userName", node.getSubtitle());
		nContent.put("parent_id",  node.getParent() != null ? node.getParent().getTopicId() : -1);

		db.update("nodes_table", nContent, "node_id = ?", new String[] { node.getTopicId() + "" });
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes only the two location columns, leaving the rest of the row as it is.
	 */
	public void updateNodeLocation(SQLiteDatabase db, Topic node) {
		ContentValues nContent = new ContentValues();
		nContent.put("location_x", node.getFontScale());
		nContent.put("location_y", node.getLineScale());

		db.update("nodes_table", nContent, "node_id = ?", new String[] { node.getTopicId() + "" });
	}

	public void updateNodeHidden(SQLiteDatabase db, Topic node, boolean hidden) {
		ContentValues nContent = new ContentValues();
		// Writes the passed flag rather than the node's collapsed state, so the caller decides
		// what is stored.
		nContent.put("hidden", hidden);
		
		db.update("nodes_table", nContent, "node_id = ?", new String[] {node.getTopicId() + ""});
	}
}
