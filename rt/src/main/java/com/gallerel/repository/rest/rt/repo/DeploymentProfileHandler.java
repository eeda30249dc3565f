/*
 * Adds deployment-profile rules on top of the default class handling. A newly created profile gets
 * a first version that is also its current one. On update, an "active" reference in the request
 * makes the active version current, renames the profile after it, and drops every version listed
 * after it. Both overrides run the superclass logic first and then apply these steps.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.DeploymentProfile;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.VersionedProfile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Intercepts all requests for deployment profiles.
 *
 */
public class DeploymentProfileHandler extends DefaultEClassHandler
    implements EClassHandler {

    /**
     * Constructor.
     */
    public DeploymentProfileHandler(RESTProvider restProvider) {
        super(restProvider);
    }


    /** {@inheritDoc} */
    @Override
    public EObject createObject(RESTContext ctx, EFactory efactory, EClass eclass,
        String name, 
        Resource resource, boolean persist) throws RESTException {

        EObject created = super.createObject(ctx, efactory, eclass, name, 
            resource, persist);
        // Objects of any other class are returned exactly as the superclass created them.
        if (created instanceof DeploymentProfile) {
            DeploymentProfile dp = (DeploymentProfile)created;
            // The new version takes the profile's name and is both added to versions and set as
            // current, so a freshly created profile never has a null current version.
            VersionedProfile vp = SOA_NetworkFactory.eINSTANCE.
                createVersionedProfile();
            vp.setName(dp.getName());
            dp.getVersions().add(vp);
            dp.setCurrent(vp);
        }

        return created;

    }

    /** {@inheritDoc} */
    @Override
    public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource)
        throws RESTException {

        super.getObjectChanges(ctx, eobject, resource);
        // These steps run only when the request carries an "active" reference, and they follow
        // super.getObjectChanges, so getActive reads the value as that call left it.
        if (eobject instanceof DeploymentProfile && 
            resource.getFirstReference("active") != null) {
            DeploymentProfile dp = (DeploymentProfile)eobject;
            dp.setCurrent(dp.getActive());          
            // The profile's name is made to follow the name of the version that is now current.
            dp.setName(dp.getCurrent().getName());
            int idx = dp.getVersions().indexOf(dp.getActive());
            
            // For versions [v1, v2, v3, v4] with active v2, idx is 1 and the sublist from 2 to 4
            // removes v3 and v4, leaving [v1, v2]. When the active version is last, or not in the
            // list (idx -1), nothing is removed.
            if (idx > -1 && idx < dp.getVersions().size() - 1) {
                List<VersionedProfile> toPrune = 
                    dp.getVersions().subList(idx + 1, dp.getVersions().size());
                // subList is a view backed by versions, so it is copied into an ArrayList before
                // removeAll, keeping the list from being changed while its own view is read.
                dp.getVersions().removeAll(new ArrayList<VersionedProfile>(toPrune));
            }
        }

    }

}
