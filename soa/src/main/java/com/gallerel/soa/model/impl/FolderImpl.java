package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Folder;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link Folder} whose features are stored by {@link ModelObjectImpl}.
 */
public class FolderImpl extends ModelObjectImpl implements Folder {

    /**
     * ModelFactoryImpl.create finds this class by name from Folder.
     */
    public FolderImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getFolder());
    }
}
