/*
 * Lists image operations, each carrying a short opcode string.
 */
package com.qualeto.android.activity.domain;

public enum ImageOperator {
	
	MOBILE_SMALL("ms"),
	THUMBNAIL_CROP("tc");
	
	private final String opcode;
	
	private ImageOperator(String opcode) {
		this.opcode = opcode;
	}

	public String getOpcode() {
		return opcode;
	}
	
}
