/*
 * Checked exception declared by the request methods of the net interfaces; it carries an optional
 * message and cause through the four standard Exception constructors.
 */
package com.example.myusefuldemo.net;

public class BackgroudForbiddenException extends Exception {

	private static final long serialVersionUID = 170618635383439090L;

	public BackgroudForbiddenException() {
		super();
	}

	public BackgroudForbiddenException(String message) {
		super(message);
	}

	public BackgroudForbiddenException(String message, Throwable cause) {
		super(message, cause);
	}

	public BackgroudForbiddenException(Throwable cause) {
		super(cause);
	}
}
