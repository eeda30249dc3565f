package com.gallerel.soa.expression;

/**
 * A part of a query: an operand or an expression.
 */
public abstract class Term {
}
