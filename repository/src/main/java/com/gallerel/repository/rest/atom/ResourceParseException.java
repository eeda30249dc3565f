package com.gallerel.repository.rest.atom;

/**
 * Checked, so callers must catch or declare it.
 */
public class ResourceParseException extends Exception {

	private static final long serialVersionUID = 9212003638986849206L;

	/**
	 * @param reason the reason the resource could not be parsed
	 */
	public ResourceParseException(final String reason) {
		// The reason becomes the message returned by getMessage().
		super(reason);
	}

}
