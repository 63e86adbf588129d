/*
 * Turns query cursors into model objects. readNodes builds the topic tree from node rows, and
 * readLines then hangs link rows on nodes found in that tree, so it needs the root that readNodes
 * returned. readMindMap and readSummary each map the cursor's current row, and readSummary also
 * runs a node count query. Every reader starts at the cursor's current position, so callers must
 * move it to the first row beforehand. Column indices follow the SELECT lists in MindMapWriter's
 * query methods.
 */
package com.dorbevia.manager.render;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.dorbevia.manager.G;
import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.tools.AppDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class CursorReader {

	
	/**
	 * root must not be null. Each link row is tied to both of its endpoint topics, so either end
	 * can reach it through its link list.
	 */
	public static void readLines(Cursor cursor, Topic root) {
	
		if (cursor == null) {
			throw new SQLException("Error reading table: Lines");
		}
		while(!cursor.isAfterLast()) {
			Link line = new Link();
			line.setId(cursor.getInt(0));
			int start = cursor.getInt(1);
			int end = cursor.getInt(2);
			line.setLineWidth(cursor.getInt(3));
			line.setShape(LinkShape.fromCode(cursor.getInt(4)));
			line.setDashStyle(LineStyle.fromCode(cursor.getInt(5)));
			
			Topic source = findNode(start, root);
			Topic target = findNode(end, root);
			// A row whose endpoints are equal, or whose ids are not in the tree, still builds a
			// Link but attaches it to no node, so the row is dropped.
			if(start != end && source != null && target != null) {
				line.setStartNode(source);
				source.addLink(line);
				line.setEndNode(target);
				target.addLink(line);
			}
			
			cursor.moveToNext();
		}
	}
			
	public static Marker readMindMap(Cursor cursor) {
		// Unlike the loop readers, this one also rejects an empty cursor, since a single map row
		// is required.
		if (cursor == null || cursor.isAfterLast()) {
			throw new SQLException("Error reading table: Mind maps");
		}
		Marker tree = new Marker();
		tree.setMarkerId(cursor.getInt(0));
		tree.setTitle(cursor.getString(1));
		tree.setDescription(cursor.getString(2));
		tree.setIconId(cursor.getInt(3));
		tree.setOwnerId(cursor.getLong(4));
		return tree;
	}

	public static Attachment readSummary(Cursor cursor, SQLiteDatabase db) {
		if (cursor == null) {
			throw new SQLException("Error reading table: Mind maps");
		}
		Attachment attachment = new Attachment();
		// Column 0 is mindmap_id, kept in createdTime. The count query below and
		// updateMindMapSummary both read it back from there.
		attachment.setCreatedTime(cursor.getInt(0));
		attachment.setMimeType(cursor.getString(1));
		attachment.setTitle(cursor.getString(2));
		attachment.setSize(cursor.getLong(3));

		// Counts the map's node rows. That count, formatted, is stored in the path field.
		Cursor topicForCountCursor=db.rawQuery("SELECT node_id from nodes_table where mindmap_id = "+attachment.getCreatedTime(),null);
		attachment.setPath(AppDialogHelper.formatHighlight(G.getNumberFormat().format(topicForCountCursor.getCount()),true,false));
		topicForCountCursor.close();
		return attachment;
	}

	/**
	 * Uses two passes: all rows are read first, then parents are linked, so a child row may come
	 * before its parent row. Example: rows (7, parent 5) and (5, parent -1) give root 5 with child
	 * 7. Returns null when no row has parent -1, as with an empty cursor.
	 */
	public static Topic readNodes(Cursor cursor) {
		if (cursor == null) {
			throw new SQLException("Error reading table: Nodes");
		}
		Topic root = null;
		List<Pair<Integer, Topic>> nodes = new ArrayList<Pair<Integer, Topic>>();
		while (!cursor.isAfterLast()) {
			Topic node = new Topic();
			node.setTopicId(cursor.getInt(0));
			node.setBorder(BorderShape.fromCode(cursor.getInt(1)));
			node.setNote(cursor.getString(2));
			node.setFontScale(cursor.getFloat(3));
			node.setLineScale(cursor.getFloat(4));
			node.setWidth(cursor.getInt(5));
			node.setHeight(cursor.getInt(6));
			node.setText(cursor.getString(7));
			node.setImageVisible(toBool(cursor.getInt(8)));
			
			// The parent is matched against node_id values in the second pass. -1 marks the root.
			int parentID = cursor.getInt(9);
		
			node.setCollapsed(toBool(cursor.getInt(10)));
			node.setLabel(cursor.getString(11));
			node.setHyperlink(cursor.getString(12));
			node.setHint(cursor.getString(13));
			node.setSubtitle(cursor.getString(14));
			node.setReference(cursor.getString(15));
			nodes.add(new Pair<Integer, Topic>(parentID, node));
			
			cursor.moveToNext();
		}
		for (Pair<Integer, Topic> nodePair : nodes) {
			// A row whose parent id matches no row is left with no parent and is not part of the
			// returned tree.
			if (nodePair.first == -1) {
				if (root != null) {
					throw new IllegalStateException("Multiple roots identified");
				}
				root = nodePair.second;
			} else {
				attachChild(nodePair, nodes);
			}
		}
		return root;
	}

	/**
	 * Depth-first search over children only, so a node reachable only through links is not found.
	 */
	private static Topic findNode(int id, Topic root){
		if(root.getTopicId() == id)
			return root;
		for(Topic child: root.getChildren()) {
			Topic node = findNode(id, child);
			if(node != null) return node;
		}	
		return null;
	}
	
	private static boolean toBool(int i) {
		// Only 1 counts as true. Any other stored value, 2 included, reads as false.
		return i == 1;
	}

	private static void attachChild(Pair<Integer, Topic> nodePair,
			List<Pair<Integer, Topic>> nodes) {
		// Linear scan over all rows for each child, and the first row with a matching id wins.
		for (Pair<Integer, Topic> possibleParentPair : nodes) {
			if (possibleParentPair.second.getTopicId() == nodePair.first) {
				nodePair.second.setParent(possibleParentPair.second);
				possibleParentPair.second.addChild(nodePair.second);
				break;
			}
		}
	}
}
