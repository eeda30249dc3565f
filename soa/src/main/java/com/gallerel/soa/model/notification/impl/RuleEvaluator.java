package com.gallerel.soa.model.notification.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.OCL;
import org.eclipse.ocl.expressions.OCLExpression;
import org.eclipse.ocl.helper.OCLHelper;

/**
 * Evaluates the OCL rules of notification definitions with Eclipse OCL, each
 * rule parsed once for each EClass of the events, with that EClass as its context
 * (so that the names of its package, such as {@code DataChangeKind::MODIFY}, resolve).
 */
final class RuleEvaluator {

    private static final Logger LOG = Logger.getLogger(RuleEvaluator.class.getName());

    /**
     * One OCL environment is shared by all rules. evaluate is synchronized, so this environment
     * and the cache are used by one thread at a time.
     */
    private static final OCL OCL_ENV = OCL.newInstance();

    /**
     * The key is [EClass, rule text]: the same rule parsed against another EClass gives another
     * expression.
     */
    private static final Map<List<Object>, OCLExpression<EClassifier>> QUERIES = new HashMap<List<Object>, OCLExpression<EClassifier>>();

    private RuleEvaluator() {
    }

    /**
     * @return whether the rule holds for the object; false, with a log line, when it does not parse
     */
    static synchronized boolean evaluate(String rule, EObject eobject) {
        // Arrays.asList compares element by element in equals and hashCode, so a fresh list finds
        // the entry. A null eobject throws here.
        List<Object> key = Arrays.<Object>asList(eobject.eClass(), rule);
        OCLExpression<EClassifier> query = QUERIES.get(key);
        if (query == null) {
            OCLHelper<EClassifier, ?, ?, Constraint> helper = OCL_ENV.createOCLHelper();
            helper.setContext(eobject.eClass());
            try {
                query = helper.createQuery(rule);
            } catch (ParserException e) {
                LOG.log(Level.SEVERE, "Cannot parse the notification rule: " + rule, e);
                // Nothing is cached on failure, so a rule that does not parse is parsed and logged
                // again on every call.
                return false;
            }
            QUERIES.put(key, query);
        }
        // Any result other than Boolean true, such as null or OCL invalid, counts as not holding.
        return Boolean.TRUE.equals(OCL_ENV.evaluate(eobject, query));
    }
}
