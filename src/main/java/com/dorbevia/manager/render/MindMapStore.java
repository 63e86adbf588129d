/*
 * Declares the storage operations for mind maps: listing, updating and deleting summaries,
 * inserting a whole map, loading one by id, and closing the database.
 */
package com.dorbevia.manager.render;

import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.Marker;

import java.util.List;

public interface MindMapStore {

	List<Attachment> getMindMapSummaries();

	void insertMindMap(Marker mindMap);

	void updateSummary(Attachment newValue);

	void deleteSummary(Attachment selected);

	Marker getMindMap(long markerID);

	void closeDatabase();
}
