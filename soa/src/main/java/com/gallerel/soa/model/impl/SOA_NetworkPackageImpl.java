/*
 * Gives typed access to the classes of the model package. Each getter looks its classifier up by
 * simple name on every call, so it finds only what SOAModel's static block added, and names must
 * match the Java type names used there. Before that block has run, the lookups yield null.
 */
package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.SOA_NetworkPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "model"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class SOA_NetworkPackageImpl extends ModelPackageImpl implements SOA_NetworkPackage {

    public SOA_NetworkPackageImpl() {
        // The package's factory is SOA_NetworkFactoryImpl, which adds typed create methods to the
        // reflective one.
        super(eNAME, eNS_URI, new SOA_NetworkFactoryImpl());
    }

    public EClass getArtifactType() {
        return findClass("ArtifactType");
    }

    public EClass getApplicationType() {
        return findClass("ApplicationType");
    }

    public EClass getArtifactRepository() {
        return findClass("ArtifactRepository");
    }

    public EClass getMavenRepository() {
        return findClass("MavenRepository");
    }

    public EClass getArtifact() {
        return findClass("Artifact");
    }

    public EClass getApplication() {
        return findClass("Application");
    }

    public EClass getFolder() {
        return findClass("Folder");
    }

    public EClass getCategory() {
        return findClass("Category");
    }

    public EClass getContainer() {
        return findClass("Container");
    }

    public EClass getConfigurationOverride() {
        return findClass("ConfigurationOverride");
    }

    public EClass getVersionedProfile() {
        return findClass("VersionedProfile");
    }

    public EClass getDeploymentProfile() {
        return findClass("DeploymentProfile");
    }

    public EClass getStoredQuery() {
        return findClass("StoredQuery");
    }

    public EClass getInstalledArtifact() {
        return findClass("InstalledArtifact");
    }

    public EClass getInstalledApplication() {
        return findClass("InstalledApplication");
    }

    public EEnum getIndexStates() {
        // IndexStates is an EEnum, not an EClass, so this getter uses getEClassifier instead of
        // findClass; SOAModel names the EEnum after the enum's class.
        return (EEnum) getEClassifier("IndexStates");
    }

    public EReference getDeploymentProfile_Active() {
        // Finds active among DeploymentProfile's features, inherited ones included; if the class
        // is missing, findFeature throws a NullPointerException.
        return (EReference) findFeature("DeploymentProfile", "active");
    }
}
