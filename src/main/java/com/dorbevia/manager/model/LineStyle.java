/*
 * Line dash styles with integer codes 0 to 4 in declaration order; toCode and fromCode round-trip
 * for those codes.
 */
package com.dorbevia.manager.model;

public enum LineStyle {
	SOLID, ROUND_DOTS, SQUARE_DOTS, DASHES, DASHES_DOTS;
	public static int toCode(LineStyle style) {
		int code = 0;
		switch (style) {
		case SOLID:
			code = 0;
			break;
		case ROUND_DOTS:
			code = 1;
			break;
		case SQUARE_DOTS:
			code = 2;
			break;
		case DASHES:
			code = 3;
			break;
		case DASHES_DOTS:
			code = 4;
			break;
		}
		return code;
	}

	public static LineStyle fromCode(int code) {
		LineStyle style = null;
		switch (code) {
		case 0:
			style = SOLID;
			break;
		case 1:
			style = ROUND_DOTS;
			break;
		case 2:
			style = SQUARE_DOTS;
			break;
		case 3:
			style = DASHES;
			break;
		case 4:
			style = DASHES_DOTS;
			break;
		// Any code outside 0 to 4 reads back as SOLID, so fromCode(7) gives SOLID, the same as
		// code 0.
		default:
			style = SOLID;
			break;
		}
		return style;
	}
}
