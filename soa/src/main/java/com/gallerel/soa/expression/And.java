/*
 * Combines expressions by conjunction. matches asks each operand in order and stops at the first
 * that fails, so an And with no operands matches every object.
 */
package com.gallerel.soa.expression;

import org.eclipse.emf.ecore.EObject;

/**
 * True when all of its expressions are.
 */
public class And extends Expression {

    private final Expression[] operands;

    public And(Object... operands) {
        this.operands = new Expression[operands.length];
        for (int i = 0; i < operands.length; i++) {
            // An operand that does not unwrap to an Expression throws ClassCastException here.
            this.operands[i] = (Expression) unwrap(operands[i]);
        }
    }

    public Expression[] getOperands() {
        return operands;
    }

    @Override
    public boolean matches(EObject eobject) {
        for (Expression expr : operands) {
            if (!expr.matches(eobject)) {
                return false;
            }
        }
        return true;
    }
}
