package com.gallerel.soa.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A condition on an object of the repository.
 */
public abstract class Expression extends Term {

    /**
     * @return whether the object fulfils the condition
     */
    public abstract boolean matches(EObject eobject);

    /**
     * Follows a dotted feature path, such as "foundIn.guid", from an object.
     *
     * @return the values at the end of the path; none where a feature is missing or unset
     */
    protected static List<Object> getValues(EObject eobject, String path) {
        // The walk starts from the object itself, and each name replaces the values with the
        // values they lead to.
        List<Object> values = Collections.singletonList(eobject);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<Object>();
            for (Object value : values) {
                // A plain value in the middle of a path ends that branch.
                if (!(value instanceof EObject)) {
                    continue;
                }
                EObject eobj = (EObject) value;
                EStructuralFeature feature = eobj.eClass().getEStructuralFeature(name);
                if (feature == null) {
                    continue;
                }
                Object result = eobj.eGet(feature);
                if (feature.isMany()) {
                    // A many-valued feature fans out: an artifact found in two repositories gives
                    // two values for "foundIn.guid".
                    next.addAll((Collection<?>) result);
                } else if (result != null) {
                    next.add(result);
                }
            }
            values = next;
        }
        return values;
    }

    /**
     * @return the value of an operand, unwrapped from its {@link Operand}
     */
    protected static Object unwrap(Object operand) {
        return operand instanceof Operand ? ((Operand) operand).getValue() : operand;
    }
}
