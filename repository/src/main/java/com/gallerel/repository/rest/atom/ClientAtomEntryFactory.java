/*
 * Uses every default of AbstractAtomEntryFactory and overrides nothing.
 */
package com.gallerel.repository.rest.atom;

public class ClientAtomEntryFactory extends AbstractAtomEntryFactory 
		implements AtomEntryFactory {
	
}
