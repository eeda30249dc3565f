package com.gallerel.soa.expression;

import org.eclipse.emf.ecore.EObject;

/**
 * True when the value at a feature path equals a given value; the
 * operands are the path and the value, plain or as {@link Operand}s.
 */
public class Equals extends Expression {

    private final String path;
    private final Object value;

    public Equals(Object... operands) {
        if (operands.length != 2) {
            throw new IllegalArgumentException("Equals takes a feature path and a value");
        }
        // The path is the text of the operand, so a null operand becomes the path "null".
        path = String.valueOf(unwrap(operands[0]));
        value = unwrap(operands[1]);
    }

    public String getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean matches(EObject eobject) {
        for (Object v : getValues(eobject, path)) {
            // Text is compared as well, so Integer 1 equals "1". A many-valued path matches when
            // any of its values does.
            if (v.equals(value) || String.valueOf(v).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
