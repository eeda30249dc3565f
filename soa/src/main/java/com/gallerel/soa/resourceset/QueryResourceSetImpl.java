/*
 * Answers queries by scanning every object of every resource in this set in memory, handing the
 * scan to ResourceSetQueryHandler.
 */
package com.gallerel.soa.resourceset;

import java.util.Collection;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

import com.gallerel.soa.expression.Expression;

/**
 * A resource set whose objects are queried in memory by {@link ResourceSetQueryHandler}.
 */
public class QueryResourceSetImpl extends ResourceSetImpl implements QueryResourceSet {

    public Collection<EObject> executeQuery(EClass eclass, Expression expression, boolean includeSubclasses)
        throws Exception {
        // A null expression matches all objects of the class, because the handler skips the match
        // test then.
        return ResourceSetQueryHandler.executeQuery(this, eclass, expression, includeSubclasses);
    }
}
