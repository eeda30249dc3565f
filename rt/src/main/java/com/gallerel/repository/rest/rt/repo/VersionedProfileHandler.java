/*
 * Applies REST updates to a deployment profile's versioned profiles without editing the active
 * version in place. Depending on whether the target is the current or the active version, edits go
 * to the target itself or to a fresh copy that becomes current. After the base class applies the
 * resource, overrides for applications outside the profile are dropped and a set name is copied to
 * the deployment profile. A publish request then makes the edited version active.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.Application;
import com.gallerel.soa.model.ConfigurationOverride;
import com.gallerel.soa.model.DeploymentProfile;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.VersionedProfile;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.repository.EMFUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class VersionedProfileHandler extends DefaultEClassHandler implements EClassHandler {

    public VersionedProfileHandler(RESTProvider provider) {
        super(provider);
    }

    @Override
    public void getObjectChanges(
        RESTContext ctx, EObject eobject, Resource resource
    ) throws RESTException {
        // For any other object nothing is applied, not even the base class changes.
        if (!(eobject instanceof VersionedProfile)) {
            return;
        }
        
        VersionedProfile toUpdate = (VersionedProfile) eobject;
        // The profile's container must be a DeploymentProfile, or this cast fails.
        DeploymentProfile dp = (DeploymentProfile) toUpdate.eContainer();
        
        if (EcoreUtil.getID(toUpdate).equals(EcoreUtil.getID(dp.getCurrent()))) {
            if (dp.eIsSet(SOA_NetworkPackage.eINSTANCE.getDeploymentProfile_Active())) {
                // if the current version is the active one, update a new copy of it instead
                VersionedProfile active = dp.getActive();
                // When the current version is also the active one, edits go to a copy with fresh
                // GUIDs. That copy is added to the versions and made current, so the active
                // version stays unchanged.
                if (EcoreUtil.getID(active).equals(EcoreUtil.getID(toUpdate))) {
                    toUpdate = (VersionedProfile)EMFUtil.copyObjectWithFreshGuids(active);
                    dp.getVersions().add(toUpdate);
                    dp.setCurrent(toUpdate);
                }
            }
        } else {
            // Editing a version that is not current always works on a copy. The previous current
            // version is removed from the list only when it is not the active one.
            toUpdate = (VersionedProfile)EMFUtil.copyObjectWithFreshGuids(toUpdate);
            if (dp.getCurrent() != dp.getActive()) {
                dp.getVersions().remove(dp.getCurrent());
            }
            dp.getVersions().add(toUpdate);
            dp.setCurrent(toUpdate);
        }
        
        super.getObjectChanges(ctx, toUpdate, resource);
        
        // remove ConfigurationOverrides whose application is not part of the profile
        List<String> appIds = new ArrayList<String>();
        for (Application app : toUpdate.getApplications()) {
            appIds.add(EcoreUtil.getID(app));
        }
        // Overrides are collected first and removed afterwards, so the list is not modified while
        // it is being iterated.
        List<EObject> cfgOverridesToRemove = new ArrayList<EObject>();
        for (ConfigurationOverride override : toUpdate.getConfigurationOverride()) {
            Application app = override.getApplication();
            if (app == null || !appIds.contains(EcoreUtil.getID(app))) {
                cfgOverridesToRemove.add(override);
            }
        }
        for (EObject toRemove : cfgOverridesToRemove) {
            toUpdate.getConfigurationOverride().remove(toRemove);
        }
        
        if (toUpdate.eIsSet(RepositoryPackage.eINSTANCE.getIRepositoryObject_Name())) {
            dp.setName(toUpdate.getName());
        }
        
        // Publishing makes the edited version active and resets the flag, so it does not publish
        // again on the next update.
        if (toUpdate.isPublishNow()) {
            dp.setActive(toUpdate);
            toUpdate.setPublishNow(false);
        }
    }
    
}
