package com.dorvilor.error;

/**
 * Exception thrown for Artisan errors.
 */
public final class ArtisanException extends Exception {
	/**
	 * Fixed serial version ID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -4173689899555021299L;



}
