/*
 * Connection between two Topic nodes, with line width, dash style and shape, plus a transient
 * ConnectorView for drawing. The queries compare endpoints by reference and dereference both
 * nodes. startNode and endNode must be set before isConnected or isParentChild is called.
 */
package com.dorbevia.manager.model;

import com.dorbevia.manager.render2.ConnectorView;
import java.io.Serializable;

public class Link implements Serializable {

	/**
	 * True when either endpoint is collapsed; a null endpoint throws NullPointerException.
	 */
	public boolean isConnected() {
		return startNode.isCollapsed() || endNode.isCollapsed();
	}

	private long id;

	private Topic startNode;
	private Topic endNode;
	private int lineWidth;
	private LineStyle dashStyle;
	private LinkShape shape;
	/**
	 * Transient, so Java serialization skips it and a deserialized link has a null view until
	 * setView is called again.
	 */
	private transient ConnectorView view;

	public long getId() {
		return id;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public ConnectorView getView() {
		return view;
	}

	public Topic getStartNode() {
		return startNode;
	}

	public LinkShape getShape() {
		return shape;
	}

	public LineStyle getDashStyle() {
		return dashStyle;
	}

	public Topic getEndNode() {
		return endNode;
	}

	/**
	 * True when either endpoint is the direct parent of the other, in either direction, compared
	 * by identity rather than equals.
	 */
	public boolean isParentChild() {
		return (startNode.getParent() != null && startNode.getParent() == endNode)
				|| (endNode.getParent() != null && endNode.getParent() == startNode);
	}

	/**
	 * The null check makes isStart(null) false even when no start node is set.
	 */
	public boolean isStart(Topic node) {
		return node != null && node == startNode;
	}

	public boolean isEnd(Topic node) {
		return node != null && node == endNode;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setView(ConnectorView view) {
		this.view = view;
	}

	public void setStartNode(Topic startNode) {
		this.startNode = startNode;
	}

	public void setShape(LinkShape shape) {
		this.shape = shape;
	}

	public void setDashStyle(LineStyle dashStyle) {
		this.dashStyle = dashStyle;
	}

	public void setEndNode(Topic endNode) {
		this.endNode = endNode;
	}
}
