package com.ixravel.humminggo.exception;

/**
 * An error code with its text; AppException takes its message from the description.
 */
public class ErrorInfo {

	private int code;
	private String description;

	public ErrorInfo(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

}
