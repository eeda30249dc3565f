package com.gallerel.soa.resourceset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

import com.gallerel.soa.expression.Expression;

/**
 * Runs queries over the objects of a resource set, in memory.
 */
public final class ResourceSetQueryHandler {

    private ResourceSetQueryHandler() {
    }

    /**
     * @return all objects of the class, and of its subclasses when asked
     */
    public static List<EObject> executeQuery(QueryResourceSet rs, EClass eclass, boolean includeSubclasses)
        throws Exception {
        // A null expression matches every object of the class.
        return executeQuery(rs, eclass, null, includeSubclasses);
    }

    /**
     * @return the objects of the class (and of its subclasses when asked) that match the
     *         expression; all of them when the expression is null
     */
    public static List<EObject> executeQuery(QueryResourceSet rs, EClass eclass, Expression expression,
            boolean includeSubclasses) throws Exception {
        List<EObject> result = new ArrayList<EObject>();
        for (Resource resource : rs.getResources()) {
            // Walks each resource's whole containment tree, nested objects included, one resource
            // after another.
            for (Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
                EObject obj = it.next();
                // The exact class is compared by identity. With includeSubclasses, isSuperTypeOf
                // accepts the class itself and its subtypes. The expression is only tried on
                // objects of the class.
                if ((eclass == obj.eClass() || includeSubclasses && eclass.isSuperTypeOf(obj.eClass()))
                        && (expression == null || expression.matches(obj))) {
                    result.add(obj);
                }
            }
        }
        return result;
    }
}
