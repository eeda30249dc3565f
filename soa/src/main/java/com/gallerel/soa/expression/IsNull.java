package com.gallerel.soa.expression;

import org.eclipse.emf.ecore.EObject;

/**
 * True when an object has no value at a feature path; false when its class
 * has no such feature, as SQL finds no rows in a table without the column.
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
        // Only the first name must exist. "foundIn.guid" with an empty foundIn is true, and so is
        // a missing later name.
        return eobject.eClass().getEStructuralFeature(path.split("\\.")[0]) != null
                && getValues(eobject, path).isEmpty();
    }
}
