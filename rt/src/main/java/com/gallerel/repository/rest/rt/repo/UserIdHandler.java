/*
 * Applies a changed userid from a REST resource to a user, refusing the change with a bad request
 * when another stored user already has that id. A missing attribute, a null or empty value, or the
 * user's current id leaves the object untouched.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

import java.util.Collection;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * handles UserId's - checks for duplicates
 */
public class UserIdHandler extends DefaultEFeatureHandler implements EFeatureHandler {

    public UserIdHandler(RESTProvider provider) {
        super(provider);
    }

    @Override
    public void getFeatureChanges(
        RESTContext ctx,
        String qualName,
        EStructuralFeature feature,
        EObject eobject,
        Resource resource
    ) throws RESTException {
        EAttribute eAtt = (EAttribute)feature;
        Attribute att = resource.getFirstAttribute(eAtt.getName());
        if (att == null) // no change
            return;

        String userId = att.getText();
        // Null and empty ids are ignored rather than cleared, and an unchanged id needs no
        // duplicate check.
        if (userId != null && !"".equals(userId)
            && !userId.equals(((User)eobject).getUserid())) {
            LOG.fine("Updating userId attribute " + eAtt.getName());

            Expression expr = new Equals(
                    SecurityPackage.eINSTANCE.getUser_Userid().getName(), userId);
            int existingUsers;
        	try {
	        	Collection<EObject> eObjs = ResourceSetQueryHandler.executeQuery(
	                        restProvider.getRepository().getResourceSet(),
	                        SecurityPackage.eINSTANCE.getUser(), expr, true);
	        	// The edited user is not counted against itself. A result holding only this user
	        	// gives 0; one holding this user and one other gives 1.
	        	existingUsers = eObjs.contains(eobject) ? eObjs.size() - 1 : eObjs.size();
	        } catch (Exception e) {
	        	throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
	        }

            if (existingUsers != 0) {
            	throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "DUPLICATE_USERID",
						new Object[] { userId}));
            }
            // The id is set only after the duplicate check passes.
            eobject.eSet(eAtt, userId);
        }
    }

}
