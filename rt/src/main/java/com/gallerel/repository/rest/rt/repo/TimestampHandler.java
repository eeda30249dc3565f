/*
 * Renders an object's persisted timestamp as two read-only attributes and ignores incoming changes
 * to them. The same value appears as an xsd:dateTime and as milliseconds since the epoch. Both
 * attributes take their bounds from the feature being rendered.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.model.repository.IPersistableObject;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TimestampHandler extends AbstractEFeatureHandler implements EFeatureHandler {
    public TimestampHandler(RepositoryRESTAdapter adapter) {
        super(adapter);
    }

    @Override
    public void addFeatureToResource(
        String qualName, EStructuralFeature feature,
        EObject eobject, Resource resource
    ) throws RESTException {
        // Every object handled here must implement IPersistableObject. Only the object's timestamp
        // is read, not the feature's own value.
        IPersistableObject po = (IPersistableObject)eobject;
        Timestamp ts = po.getTimestamp();
        resource.addAttribute("timestamp").setReadonly(true)
                .setObject(ts).setType("xsd:dateTime")
                .setMin(feature.getLowerBound())
                .setMax(feature.getUpperBound());
        resource.addAttribute("msTimestamp").setReadonly(true)
                .setObject(ts == null ? null : Long.valueOf(ts.getTime())).setType("xsd:long")
                .setMin(feature.getLowerBound())
                .setMax(feature.getUpperBound());
    }

    @Override
    public void getFeatureChanges(
        RESTContext ctx, String qualName, EStructuralFeature feature,
        EObject eobject, Resource resource
    ) throws RESTException {
        // nothing to change in read-only attributes
    }

}
