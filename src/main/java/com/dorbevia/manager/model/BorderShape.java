/*
 * Border shapes for a node, with a fixed integer code for each so a shape can be stored as a
 * number and read back. toCode and fromCode are inverses for codes 0 to 6, which follow
 * declaration order.
 */
package com.dorbevia.manager.model;

public enum BorderShape {
	NOBORDER, RECTANGLE, ROUNDEDRECTANGLE, OVAL, CIRCULAR, HEXAGONAL, OCTAGONAL;

	public static int toCode(BorderShape type) {
		// The -1 start is never returned for a non-null shape, since every constant has a case; a
		// null argument makes the enum switch throw NullPointerException.
		int code = -1;
		switch (type) {
		case NOBORDER:
			code = 0;
			break;
		case RECTANGLE:
			code = 1;
			break;
		case ROUNDEDRECTANGLE:
			code = 2;
			break;
		case OVAL:
			code = 3;
			break;
		case CIRCULAR:
			code = 4;
			break;
		case HEXAGONAL:
			code = 5;
			break;
		case OCTAGONAL:
			code = 6;
			break;
		}
		return code;
	}

	public static BorderShape fromCode(int code) {
		BorderShape type = null;
		switch (code) {
		case 0:
			type = BorderShape.NOBORDER;
			break;
		case 1:
			type = BorderShape.RECTANGLE;
			break;
		case 2:
			type = BorderShape.ROUNDEDRECTANGLE;
			break;
		case 3:
			type = BorderShape.OVAL;
			break;
		case 4:
			type = BorderShape.CIRCULAR;
			break;
		case 5:
			type = BorderShape.HEXAGONAL;
			break;
		case 6:
			type = BorderShape.OCTAGONAL;
			break;
		// Unknown codes fall back to RECTANGLE, not NOBORDER, so fromCode(9) and fromCode(-1) both
		// give RECTANGLE.
		default:
			type = BorderShape.RECTANGLE;
			break;
		}
		return type;
	}
}
