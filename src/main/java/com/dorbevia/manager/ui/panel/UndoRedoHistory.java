package com.dorbevia.manager.ui.panel;

import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;

/**
 * Holds the shown map and two bounded stacks of copies. Each stack keeps at most 10 states.
 */
public class UndoRedoHistory {
    // Two stacks to keep track of the undo/redo history
    BoundedMapStack redoStack = new BoundedMapStack();
    BoundedMapStack undoStack = new BoundedMapStack();
    private Marker currentMap;

    // Check if it is possible to redo
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    // Check if it is possible to undo
    public boolean canUndo() {
        return !undoStack.isEmpty();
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
        // Add a copy of the current state to the undo stack
        undoStack.push(TreeUtils.copyMindMap(currentMap));

        // Clear the redo stack
        redoStack.clear();
    }

    public void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(TreeUtils.copyMindMap(currentMap));
            currentMap = redoStack.pop();
        }
    }

    public void setCurrentMap(Marker currentMap) {
        this.currentMap = currentMap;
    }

    // Function to undo the last change
    public void undo() {
        // Does nothing when the undo stack is empty. Otherwise a copy of the current map goes onto
        // the redo stack before it is replaced, so redo can return to it.
        if (!undoStack.isEmpty()) {
            // Get the current state of the mind map before undo
            redoStack.push(TreeUtils.copyMindMap(currentMap));

            // Restore the previous state
            currentMap = undoStack.pop();
        }
    }

}
