/*
 * Mutable record of a frame's left and top position, caption, border shape and level. Unlike Topic
 * and Link it is not Serializable, and its border stays null until setBorder is called.
 */
package com.dorbevia.manager.model;

public class NodeFrame {
	private int left;
	private int top;
	private String caption;
	private BorderShape border;
	private int level;

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public String getCaption() {
		return caption;
	}

	public BorderShape getBorder() {
		return border;
	}

	public int getLevel() {
		return level;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setBorder(BorderShape border) {
		this.border = border;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
