/*
 * Applies changes from a REST resource to a Role, then widens its permissions so that each
 * security area grants every weaker right. Create implies update, update implies delete, and
 * delete implies read.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

public class RoleHandler extends DefaultEClassHandler implements
        EClassHandler {

    /** Constructor. */
    public RoleHandler(RESTProvider restProvider) {
        super(restProvider);
    }

    @Override
    public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource)
        throws RESTException {
        super.getObjectChanges(ctx, eobject, resource);
               
        Role role = (Role) eobject;
                
        // CanUpdate includes all the CanCreate
        Collection<SecurityArea> areas = role.getCanCreate();
        // The steps must run in this order: each later set is filled from the already enlarged one
        // before it. For example, an area that is only in canCreate ends up in all four sets.
        role.getCanUpdate().addAll(areas);
        
        // CanDelete includes all the CanUpdate
        areas = role.getCanUpdate();
        role.getCanDelete().addAll(areas);
        
        // CanRead includes all the CanDelete
        areas = role.getCanDelete();
        // canRead ends up holding every area from the three other sets, as well as its own.
        role.getCanRead().addAll(areas);
        
    }
    

}
