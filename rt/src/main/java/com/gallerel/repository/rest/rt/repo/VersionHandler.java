/*
 * Converts a versioned object's Version between its structured form and a single text attribute
 * named version. Rendering writes the string form from VersionHelper, or an attribute with no text
 * when no version is set. Applying changes parses the text, then sets, clears or updates the
 * stored version depending on which side is present.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.repository.Version;
import com.gallerel.soa.repository.model.util.VersionHelper;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * handles complex Version feature
 */
public class VersionHandler extends AbstractEFeatureHandler implements EFeatureHandler {
    
    public VersionHandler(RepositoryRESTAdapter adapter) {
        super(adapter);
    }

    public void addFeatureToResource(
            String qualName, EStructuralFeature feature, EObject eobject, Resource resource
        ) throws RESTException {
        Object o = eobject.eGet(feature);
        if (o == null) {
            // The attribute is still emitted, so clients see its type and 0..1 bounds.
            resource.addAttribute("version").setType("resource:version").setMin(0).setMax(1);
            return;
        }
        if (!(o instanceof Version)) {
            restProvider.internalError("object is not a version");
        }
        Version version = (Version)o;
        String versionStr = VersionHelper.versionToString(version);
        resource.addAttribute("version").setType("resource:version").setMin(0).setMax(1).setText(versionStr);
    }

    public void getFeatureChanges(
        RESTContext ctx, String qualName, EStructuralFeature feature, EObject eobject, Resource resource
    ) throws RESTException {
        Version newVersion = null;
        Attribute resourceAtt = resource.getFirstAttribute("version");
        if (resourceAtt != null) {
            String versionStr = resourceAtt.getText();
            // Null or empty text counts as no version, which clears an existing one below.
            if (versionStr != null && !"".equals(versionStr)) {
                try {
                    newVersion = VersionHelper.parseVersion(versionStr);
                } catch (IllegalArgumentException e) {
                    // A string VersionHelper cannot parse is reported as a bad request naming that
                    // text.
                    throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "BAD_VERSION", new Object[] { versionStr }));
                }
            }
        }
        
        Object o = eobject.eGet(feature);
        // Four cases follow: neither version present, only the new one, only the stored one, or
        // both.
        if (o == null && newVersion == null) {
                return;
        }
        
        if (o == null && newVersion != null) {
            eobject.eSet(RepositoryPackage.eINSTANCE.getIVersionedObject_Version(), newVersion);
            return;
        }
        
        if (o != null && newVersion == null) {
            eobject.eSet(RepositoryPackage.eINSTANCE.getIVersionedObject_Version(), newVersion);
            return;
        }
        
        // When both exist, the stored Version object is kept and its fields are overwritten, so
        // the same contained instance stays attached to the object.
        Version oldVersion = (Version)eobject.eGet(feature);
        oldVersion.setMajor(newVersion.getMajor());
        oldVersion.setMinor(newVersion.getMinor());
        oldVersion.setMicro(newVersion.getMicro());
        oldVersion.setNano(newVersion.getNano());
        oldVersion.setQualifier(newVersion.getQualifier());
        oldVersion.setOriginalString(newVersion.getOriginalString());
    }

}
