/*
 * Creates, updates and deletes users over REST while keeping user ids unique and protecting one
 * fixed user. Creation takes the requested userid, or "user", appends a counter until no stored
 * user has that id, then builds the user and applies the resource through getObjectChanges.
 * Updates go through the base class first and are then rejected if that fixed user lacks a fixed
 * role. Deleting that user is refused outright.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;
import com.gallerel.soa.security.AuthorizationException;

import java.io.IOException;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * handler for Users
 */
public class UserHandler extends DefaultEClassHandler implements EClassHandler {

    public UserHandler(RESTProvider provider) {
        super(provider);
    }

    @Override
    public EObject createObject(
        RESTContext ctx, EFactory efactory, EClass eclass, String name, Resource resource, boolean persist
    ) throws RESTException {
        // The base id falls back to "user" when there is no resource, no userid attribute, or a
        // userid attribute without text.
        String baseName;
        if (resource == null || resource.getAttributes("userid").size() == 0
            || resource.getFirstAttribute("userid").getText() == null) {
            baseName = "user";
        } else {
            baseName = resource.getFirstAttribute("userid").getText();
        }

        int count = 0;
        String userId = baseName;
        int existingUsers = 0;

        // Each round queries all stored users for the candidate id. The suffix always grows from
        // the base, so with jdoe and jdoe-1 taken the result is jdoe-2.
        while (true) {
            Expression expr = new Equals(SecurityPackage.eINSTANCE.getUser_Userid().getName(), userId);
            try {
                existingUsers = ResourceSetQueryHandler.executeQuery(
                        restProvider.getRepository().getResourceSet(), SecurityPackage.eINSTANCE.getUser(), expr, true).size();
            } catch (Exception e) {
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            }
            if (existingUsers == 0) break;
            userId = baseName + "-" + ++count;
        }

        User user = (User)efactory.create(eclass);
        RestEMFUtil.setEObjectName(user, name);
        // Required attributes are initialised before the resource is applied, so any value the
        // resource sets for them is applied afterwards.
        initRequiredAttributes(user);

        if (resource == null || resource.getAttributes("userid").size() == 0) {
            user.setUserid(userId);
        } else {
            // The unique id is written back into the request's attribute, so getObjectChanges sees
            // the adjusted id and not the requested one that may clash.
            resource.getFirstAttribute("userid").setText(userId);
            getObjectChanges(ctx, user, resource);
        }

        // With persist false the user is returned unsaved.
        if (persist) {
            try {
                ctx.getRepo().persist(user);
            } catch (IOException e) {
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            }
        }
        return user;
    }

    @Override
    public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource) throws RESTException {
        super.getObjectChanges(ctx, eobject, resource);
        User user = (User)eobject;
        // the admin user must keep the admin role
        if ("User-ee867ab3-2b7c-48a2-bb73-f088da067004".equals(user.getGuid())) {
            // The roles are checked after the base class has applied the update, so a request that
            // removes the role is caught.
            boolean found = false;
            for (Role role : user.getRoles()) {
                if ("Role-40e310f2-0c71-40a1-bd5c-7b049c6a2562".equals(role.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new AuthorizationException(new Message(BUNDLE, "INTERNAL_OBJECT",
                                                            new Object[] { "update", "User 'Admin'" } ));
            }
        }
    }

    @Override
    public void deleteObject(RESTContext ctx, EObject eobject) throws RESTException {
        // Deleting the user with this fixed GUID is refused before the base class is reached; any
        // other object is deleted normally.
        if ("User-ee867ab3-2b7c-48a2-bb73-f088da067004".equals(EMFUtil.getGuid(eobject))) {
            throw new AuthorizationException(new Message(BUNDLE, "INTERNAL_OBJECT",
                                                        new Object[] { "delete", "User 'Admin'" } ));
        }
        super.deleteObject(ctx, eobject);
    }

}
