/*
 * Unchecked exception that carries a message and, if given, the exception that caused it.
 */
package com.dorvilor.exception;

public class ArtisanRuntimeException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public ArtisanRuntimeException(String msg,Exception e)
	{
		super(msg,e);
	}
	
	public ArtisanRuntimeException(String msg)
	{
		super(msg);
	}
}
