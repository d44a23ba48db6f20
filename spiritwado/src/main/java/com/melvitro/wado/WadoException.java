/*
 * A checked exception that carries the HTTP status code the servlet sends back.
 */
package com.melvitro.wado;

public class WadoException extends Exception {
	
	private static final long serialVersionUID = -165863544195099977L;
	
	int code = -1;

	WadoException(int code, String msg) {
		super(msg);
		this.code = code;
	}
	
}
