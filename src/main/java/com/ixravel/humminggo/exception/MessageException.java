/*
 * A checked exception that carries only a text message, without a cause.
 */
package com.ixravel.humminggo.exception;

public class MessageException extends Exception{

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

}
