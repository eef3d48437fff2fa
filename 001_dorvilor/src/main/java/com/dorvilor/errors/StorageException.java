/*
 * Carries a storage failure message, optionally with its cause, for the persistence code to throw.
 */
package com.dorvilor.errors;

public final class StorageException extends com.dorvilor.exception.ArtisanRuntimeException
{
	private static final long serialVersionUID = 1L;

	public	StorageException(final String message, final Exception e)
	{
		super(message, e);
	}

	public	StorageException(final String message)
	{
		super(message);
	}
}
