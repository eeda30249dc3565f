package com.gallerel.soa.expression;

/**
 * An operand of an expression: a feature path or a value.
 */
public class Operand extends Term {

    private final Object value;

    /**
     * A null value is kept, and unwrap returns it as null.
     */
    public Operand(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
