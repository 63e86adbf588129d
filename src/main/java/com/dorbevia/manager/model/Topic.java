/*
 * Node of a topic tree. Each Topic holds its own text, geometry, styling and metadata, a list of
 * children, a parent reference and the Link objects attached to it. The tree is linked by hand:
 * addChild and setParent are separate calls, and both are needed for the parent lookups to work. A
 * transient view may be attached to each node. invalidateTree and refreshTree walk the subtree
 * from this node and call that view on every node that has one.
 */
package com.dorbevia.manager.model;

import com.dorbevia.manager.render2.BaseNodeView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Topic implements Serializable {
	private long topicId;
	/**
	 * RoundedRectNode reads width as the background color and height as the border color.
	 */
	private int width;
	private int height;
	protected int offsetX;
	protected int offsetY;

	private float lineScale;
	private float fontScale;
	private String text;
	/**
	 * Public and mutable; addChild only appends here and never sets the child's parent, so callers
	 * must also call setParent for getParent and getParentLink to see the relation.
	 */
	public List<Topic> children = new ArrayList<Topic>();
	/**
	 * Searched by getParentLink, which finds a parent link only if it was added to this topic
	 * through addLink.
	 */
	private List<Link> links = new ArrayList<Link>();
	private String hyperlink = "";
	private String reference = "";
	private String label;
	private boolean collapsed;
	private Topic parent = null;
	private BorderShape border;
	private boolean imageVisible;
	/**
	 * Transient, so it is null after deserialization; invalidateTree and refreshTree skip nodes
	 * whose view is null but still visit their children.
	 */
	private transient BaseNodeView view;

	/**
	 * Transient, so it is not written; a topic read back by Java deserialization gets false,
	 * because field initializers do not run then.
	 */
	private transient boolean visible = true;
	
	/**
	 * These three start as empty strings, while label starts as null; hasLabel treats null and
	 * empty alike.
	 */
	private String note = "";
	private String subtitle = "";
	private String hint = "";
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Pre-order walk: this node's icon is recycled before its children's, and recursion depth
	 * equals the subtree's depth.
	 */
	public void invalidateTree() {
		if(view != null) {
			view.recycleIcon();
		}
		for(Topic child : children) {
			child.invalidateTree();
		}
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}
	
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	
	public void setFontScale(float fontScale) { 	//字体缩放系数
		this.fontScale = fontScale;
	}

	public void setLineScale(float lineScale) {
		this.lineScale = lineScale;
	}

	public void setHyperlink(String hyperlink) {
		this.hyperlink = hyperlink;
	}

	public void setView(BaseNodeView view) {
		this.view = view;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setParent(Topic parent) {
		this.parent = parent;
	}

	public void setBorder(BorderShape border) {
		this.border = border;
	}

	public void setImageVisible(boolean visible) {
		imageVisible = visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	/**
	 * Same pre-order walk as invalidateTree, so a parent's layout is updated before any of its
	 * children's.
	 */
	public void refreshTree() {
		if(view != null) {
			view.updateLayout();
		}
		for(Topic child : children) {
			child.refreshTree();
		}
	}
	
	public void addChild(Topic child) {
		children.add(child);
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public String getHint() {
		return hint;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<Topic> getChildren() {
		return children;
	}

	public String getText() {
		return text;
	}

	public long getTopicId() {
		return topicId;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public int getOffsetX() {
		return offsetX;
	}
	
	public int getOffsetY() {
		return offsetY;
	}

	
	/**
	 * Returns the first link in this topic's own list that starts at the parent, or null. With no
	 * parent, isStart(null) is false for every link, so the result is null; a link running from
	 * this topic to its parent is not matched.
	 */
	public Link getParentLink() {
		for (Link link : links) {
			if (link.isStart(this.getParent())) {
				return link;
			}
		}
		return null;
	}

	public List<Link> getLinks() {
		return links;
	}

	public float getFontScale() {
		return fontScale;
	}

	public float getLineScale() {
		return lineScale;
	}

	public String getHyperlink() {
		return hyperlink;
	}

	public BaseNodeView getView() {
		return view;
	}

	public String getReference() {
		return reference;
	}

	public String getLabel() {
		return label;
	}

	public Topic getParent() {
		return parent;
	}

	public BorderShape getBorder() {
		return border;
	}

	public String getNote() {
		return note;
	}
	
	public String getSubtitle(){
		return subtitle;
	}

	/**
	 * Null and "" both count as no label.
	 */
	public boolean hasLabel() {
		return label != null && !label.equals("");
	}

	/**
	 * Checks direct children only; a collapsed grandchild does not count.
	 */
	public boolean hasCollapsedChild() {
		for (Topic child : children) {
			if (child.isCollapsed()) {
				return true;
			}
		}
		return false;
	}

	public boolean isImageVisible() {
		return imageVisible;
	}
}
