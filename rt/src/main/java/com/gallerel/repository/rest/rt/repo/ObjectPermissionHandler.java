/*
 * Completes an ObjectPermission after the default handler has created it or applied changes from a
 * REST resource. The requesting user is looked up by userid and added to the read, update and
 * delete user sets. The sets are then widened so that update holders can also delete and delete
 * holders can also read. Both entry points run these two steps in the same order, and a failed
 * user lookup becomes an HTTP 500 response.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Handle objects that are {@link ObjectPermission}.
 */
public class ObjectPermissionHandler extends DefaultEClassHandler implements
        EClassHandler {

    /** Constructor. */
    public ObjectPermissionHandler(RESTProvider restProvider) {
        super(restProvider);
    }

    @Override
    public EObject createObject(RESTContext ctx, EFactory efactory, EClass eclass, String name,
                                Resource resource, boolean persist)
        throws RESTException {
        // The cast assumes this handler is only registered for the ObjectPermission class; any
        // other EClass would fail here with a ClassCastException.
        ObjectPermission objPerm = (ObjectPermission) super.createObject(ctx, efactory, eclass, name,
                                                                 resource, persist);
        addCurrentUser(objPerm, ctx);
        // This runs after addCurrentUser, so the cascade also carries along every user that was
        // already in the update or delete sets.
        checkPermissions(objPerm);
        
        return objPerm;
    }
    

    @Override
    public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource)
        throws RESTException {
        super.getObjectChanges(ctx, eobject, resource);
        // Changes from the resource are applied first, so the current user and the cascade are
        // added on top of whatever the client sent.
        addCurrentUser((ObjectPermission) eobject, ctx);   
        checkPermissions((ObjectPermission) eobject); 
    }
 
    /*
     * whoever may update may also delete, and whoever may delete may also read
     */
    private void checkPermissions(ObjectPermission objPerm) {
        Collection<User> users = objPerm.getUsersUpdate();
        Collection<Role> roles = objPerm.getRolesUpdate();
        
        // Delete is widened before read is computed, so read receives the enlarged delete set; for
        // example, a role listed only under update ends up in update, delete and read.
        objPerm.getUsersDelete().addAll(users);
        objPerm.getRolesDelete().addAll(roles);
        
        users = objPerm.getUsersDelete();
        roles = objPerm.getRolesDelete();
        
        objPerm.getUsersRead().addAll(users);
        objPerm.getRolesRead().addAll(roles);
        
    }
    
    /*
     * add current logged user to all the read/write methods
     */
    private void addCurrentUser(ObjectPermission objPerm, RESTContext ctx) throws RESTException {
        try {
            // The user id comes from the security context of this request, not from the submitted
            // resource.
            String userId = RepositoryRESTAdapter.getSecurityContext(ctx).getUser();
            
            // retrieve user.
            Expression expr = new Equals(new Object[] {
                SecurityPackage.eINSTANCE.getUser_Userid().getName(), userId
            });
            
            // Matches User objects whose userid attribute equals the id from the security context.
            List<EObject> users = ResourceSetQueryHandler.executeQuery(
                restProvider.getRepository().getResourceSet(),
                    SecurityPackage.eINSTANCE.getUser(), expr, true);
            
            // If no user matches, nothing is added and no error is raised; if several match, only
            // the first is used.
            if (users.size() > 0) {
                // add current user.
                User user = (User) users.get(0);
                objPerm.getUsersRead().add(user);
                objPerm.getUsersUpdate().add(user);
                objPerm.getUsersDelete().add(user);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unable to add current user to ObjectPermission!", ex);
            // Any failure, including a missing security context or a failed query, is logged and
            // reported to the client as HTTP 500.
            throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
        }
    }
}
