/*
 * Sets the resource title of each Property to "name=value" on top of the default resource output.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.repository.Property;

import org.eclipse.emf.ecore.EObject;

public class PropertyHandler extends DefaultEClassHandler implements
        EClassHandler {
    private static final String TITLE_SEPARATOR = "=";

    /** Constructor. */
    public PropertyHandler(RESTProvider restProvider) {
        super(restProvider);
    }

    @Override
    public void addObjectToResource(RESTContext ctx, EObject eobject, Resource resource)
        throws RESTException {
        super.addObjectToResource(ctx, eobject, resource);

        // attach name and value
        Property property = (Property) eobject;
        String name = property.getName();
        String value = property.getValue();

        // Missing parts are replaced, never left as "null": name "color" with a null value gives
        // "color=", and a null name with value "x" gives "?=x".
        String title = (name != null) ? name : "?";
        title += TITLE_SEPARATOR;
        title += ((value != null) ? value : "");
        resource.setName(title);
    }
}
