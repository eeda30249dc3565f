package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.security.SecurityUtil;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Handles password attributes, optionally storing them as a hex digest.
 */
public class PasswordHandler extends DefaultEFeatureHandler
    implements EFeatureHandler {
    private boolean storeDigest;

    /**
     * Constructor.
     *
     * @param restProvider The REST provider.
     *
     * @param storeDigest Whether to store password as a digested
     * value.
     */
    public PasswordHandler(RESTProvider restProvider, boolean storeDigest) {
        super(restProvider);
        this.storeDigest = storeDigest;
    }

    @Override
    public void getFeatureChanges(RESTContext ctx, String qualName,
                                  EStructuralFeature feature,
                                  EObject eobject, Resource resource)
        throws RESTException {

        // The cast assumes the feature is an EAttribute; any other feature type throws
        // ClassCastException.
        EAttribute eAtt = (EAttribute)feature;
        Attribute att = resource.getFirstAttribute(eAtt.getName());
        if (att == null) {
            return;
        }
        String password = att.getText();
        // Null or empty text leaves the stored password unchanged, so an update with a blank field
        // never clears it.
        if (password == null || "".equals(password)) {
            // no password
            return;
        }

        // Only the attribute name is logged, never the password value.
        LOG.info("Updating password attribute " + eAtt.getName());

        // The digest is computed before eSet, so when storeDigest is true the model never holds
        // the plain value.
        if (this.storeDigest) {
            // store the hex-encoded digest instead of the plain value
            password = SecurityUtil.calculateDigestAsHex(password);
        }

        eobject.eSet(eAtt, password);
    }
}
