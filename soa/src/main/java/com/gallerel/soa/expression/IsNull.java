package com.gallerel.soa.expression;

import org.eclipse.emf.ecore.EObject;

/**
 * True when an object has no value at a feature path.
 */
public class IsNull extends Expression {

    private final String path;

    public IsNull(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean matches(EObject eobject) {
        return getValues(eobject, path).isEmpty();
    }
}
