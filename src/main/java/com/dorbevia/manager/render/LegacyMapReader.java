/*
 * Reads maps from the older mindmap and nodes tables into the same Marker and Topic model the
 * current tables use. readMindMaps loads every map row and closes that cursor, then loadNodes
 * reads each map's node rows in cursor order. The first node row becomes the map's root topic, and
 * each later row is attached under an already loaded parent. Every child also gets a new curved,
 * solid link to its parent, with id -1, since the old tables hold no link rows.
 */
package com.dorbevia.manager.render;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;

import java.util.LinkedList;

public class LegacyMapReader {

	/**
	 * The array index is the old border code.
	 */
	public static final BorderShape[] SHAPES = new BorderShape[] {
		BorderShape.NOBORDER, BorderShape.RECTANGLE, BorderShape.ROUNDEDRECTANGLE, BorderShape.OVAL, BorderShape.CIRCULAR
	};
	
	/**
	 * Model fields are filled as MindMapWriter stores them: x goes into fontScale, y into
	 * lineScale, background color into width, border color into height and icon into text.
	 */
	private Topic readNode(Cursor cursor, Topic root) {
		int topicID = cursor.getInt(0);
		String text = cursor.getString(1);
		float x = cursor.getFloat(2);
		float y = cursor.getFloat(3);
		int parentID = cursor.getInt(4);
		Topic parent = findParent(parentID, root);
		int backgroundColor = cursor.getInt(5);
		int borderColor = cursor.getInt(6);
		String icon = cursor.getString(7);
		String mobile= cursor.getString(12);
		String address= cursor.getString(13);
		String userName= cursor.getString(14);
		String note= cursor.getString(15);
		boolean imageVisible = cursor.getInt(8) == 1;
		int borderShape = cursor.getInt(9);
		// Codes above 4 fall back to index 1, RECTANGLE.
		if(borderShape > SHAPES.length-1) {
			borderShape = 1; // rectangle
		}
		BorderShape border = SHAPES[borderShape];
		Topic node = new Topic();
		node.setTopicId(topicID);
		node.setNote(text);
		node.setFontScale(x);
		node.setLineScale(y);
		node.setParent(parent);
		node.setWidth(backgroundColor);
		node.setHeight(borderColor);
		node.setText(icon);
		node.setImageVisible(imageVisible);
		node.setBorder(border);
		node.setCollapsed(false);
		node.setLabel(null);
		node.setHyperlink(mobile);
		node.setHint(address);
		node.setSubtitle(userName);
		node.setReference(note);
		
		// A row whose parent is not found is returned without being added to the tree, so it is
		// lost unless it is the root.
		if (parent != null) {
			parent.addChild(node);
	
			Link line = new Link();
			line.setId(-1);
			// The link takes the parent's height value, which holds the legacy border color,
			// matching how the writer stores a link's width in line_color.
			line.setLineWidth(parent.getHeight());
			line.setShape(LinkShape.CURVED);
			line.setDashStyle(LineStyle.SOLID);
			line.setStartNode(parent);
			line.setEndNode(node);
			
			parent.addLink(line);
			node.addLink(line);
		}
		return node;
	}

	/**
	 * Searches only nodes already attached under root, so a parent must come earlier in the
	 * cursor than its children.
	 */
	private Topic findParent(int parentID, Topic root) {
		if (parentID == -1 || root == null) {
			return null;
		}
		if (root.getTopicId() == parentID) {
			return root;
		}
		for(Topic possibleParent : root.getChildren()) {
			Topic parent = findParent(parentID, possibleParent);
			if(parent != null) return parent;
		}
		return null;
	}

	/**
	 * If the query returns no rows, the map is given no topic.
	 */
	private void loadNodes(SQLiteDatabase db, Marker mindMap) {
		Cursor cursor = db.rawQuery("SELECT * FROM nodes WHERE treeID=" + mindMap.getMarkerId() + ";", null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return;
		}
		Topic root = readNode(cursor, null);
		if (!cursor.isAfterLast()) {
			root = readNode(cursor, null);
			mindMap.setTopic(root);
		}
		// Each row after the first is attached under root through findParent, so it needs its
		// parent to appear earlier in the result.
		while (true) {
			cursor.moveToNext();
			if (cursor.isAfterLast()) {
				break;
			}
			readNode(cursor, root);
		}
		cursor.close();
	}

	public LinkedList<Marker> readMindMaps(SQLiteDatabase db) {
		LinkedList<Marker> mindMaps = new LinkedList<Marker>();
		Cursor cursor = db.rawQuery("SELECT * FROM mindmap;", null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			// Columns 0 to 3 of the old mindmap row are passed straight to the constructor in
			// table order.
			Marker mindMap = new Marker(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
			// Import time goes into ownerId, which the writer stores as last_edited.
			mindMap.setOwnerId(System.currentTimeMillis());
			mindMaps.add(mindMap);
			cursor.moveToNext();
		}
		cursor.close();
		// Nodes are loaded only after the map cursor is closed, so only one cursor is open at a
		// time.
		for(Marker mindMap : mindMaps) {
			loadNodes(db, mindMap);
		}
		return mindMaps;
	}
}
