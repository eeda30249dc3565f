package com.gallerel.soa.resourceset;

import java.util.Collection;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.gallerel.soa.expression.Expression;

/**
 * A resource set whose objects can be queried.
 */
public interface QueryResourceSet extends ResourceSet {

    /**
     * @return the objects of the class (and of its subclasses when asked) that match the expression
     */
    Collection<EObject> executeQuery(EClass eclass, Expression expression, boolean includeSubclasses) throws Exception;
}
