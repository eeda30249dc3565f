/*
 * Gives typed access to the four interface classes of the folder package. Each getter looks its
 * class up by simple name on every call, so it finds only what SOAModel has added. The package's
 * factory is the plain reflective ModelFactoryImpl.
 */
package com.gallerel.soa.model.folder.impl;

import com.gallerel.soa.model.folder.FolderPackage;
import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.impl.ModelPackageImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * The EPackage "folder"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class FolderPackageImpl extends ModelPackageImpl implements FolderPackage {

    public FolderPackageImpl() {
        super(eNAME, eNS_URI, new ModelFactoryImpl());
    }

    public EClass getIFolder() {
        return findClass("IFolder");
    }

    public EClass getIFolderContent() {
        return findClass("IFolderContent");
    }

    public EClass getICategorizable() {
        return findClass("ICategorizable");
    }

    public EClass getICategory() {
        return findClass("ICategory");
    }
}
