/*
 * Link shapes stored as codes, CURVED as 0 and STRAIGHT as 1.
 */
package com.dorbevia.manager.model;

public enum LinkShape {
	CURVED, STRAIGHT;

	public static int toCode(LinkShape shape) {
		int code = 0;
		switch (shape) {
		case STRAIGHT:
			code = 1;
			break;
		case CURVED:
			code = 0;
			break;
		}
		return code;
	}

	public static LinkShape fromCode(int code) {
		LinkShape shape = null;
		switch (code) {
		case 0:
			shape = CURVED;
			break;
		case 1:
			shape = STRAIGHT;
			break;
		// Any other code falls back to CURVED, so fromCode(5) gives CURVED.
		default:
			shape = CURVED;
			break;
		}
		return shape;
	}

}
