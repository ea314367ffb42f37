/*
 * Checked exception whose message and string form are both just the given text.
 */
package com.fenvoto.mpua.ets;

public class ETSException extends Exception {
	String message;
	
	public ETSException(String errorMessage) {
		message = errorMessage;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	public String toString() {
		return message;
	}
}
