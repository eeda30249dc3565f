package com.gallerel.soa.model.folder;

import org.eclipse.emf.ecore.EObject;

/**
 * An object that can be put in categories.
 */
public interface ICategorizable extends EObject {
}
