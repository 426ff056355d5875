/*
 * A checked exception that carries an ErrorInfo, whose description becomes the message; each
 * constructor chains down to the (ErrorInfo, Exception) one.
 */
package com.ixravel.humminggo.exception;

public class AppException extends Exception {

	ErrorInfo error;

	public AppException(ErrorInfo error, Exception exception) {
		super(error.getDescription(), exception);
		this.error = error;
	}

	public AppException(int errorcode, String description) {
		this(new ErrorInfo(errorcode, description));
	}

	public AppException(int errorCode, String description, Exception exception) {
		this(new ErrorInfo(errorCode, description), exception);
	}

	public AppException(ErrorInfo error) {
		// Passing a null cause means no underlying exception is attached.
		this(error, null);
	}

	public ErrorInfo getError() {
		return error;
	}

}
