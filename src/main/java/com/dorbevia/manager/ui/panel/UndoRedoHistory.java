package com.dorbevia.manager.ui.panel;

import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;

/**
 * Holds the shown map and two bounded stacks of copies. Each stack keeps at most 10 states.
 */
public class UndoRedoHistory {
    // Two stacks to keep track of the undo/redo history
    BoundedNodeStack undoStack = new BoundedNodeStack(); ;
    BoundedNodeStack redoStack = new BoundedNodeStack(); ;
    private Marker currentMap;

    // Check if it is possible to undo
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    // Check if it is possible to redo
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public Marker getCurrentMap() {
        return currentMap;
    }

    public Topic getRootNode(){
        // Throws NullPointerException until setCurrentMap has been called.
        return currentMap.getTopic();
    }

    // Function to save the current state of the mind map
    public void saveState() {
        // Add a copy of the current state to the redo stack
        redoStack.push(TreeUtils.copyMindMap(currentMap));

        // Clear the undo stack
        undoStack.clear();
    }

    public void undo() {
        if (!undoStack.isEmpty()) {
            redoStack.push(TreeUtils.copyMindMap(currentMap));
            currentMap = undoStack.pop();
        }
    }

    public void setCurrentMap(Marker currentMap) {
        this.currentMap = currentMap;
    }

    // Function to redo the last undone change
    public void redo() {
        // Does nothing when the redo stack is empty. Otherwise a copy of the current map goes onto
        // the undo stack before it is replaced, so undo can return to it.
        if (!redoStack.isEmpty()) {
            // Get the current state of the mind map before redo
            undoStack.push(TreeUtils.copyMindMap(currentMap));

            // Restore the redone state
            currentMap = redoStack.pop();
        }
    }

}
