package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityPackage;

/**
 * A {@link SecurityArea} whose features are stored by {@link ModelObjectImpl}.
 */
public class SecurityAreaImpl extends ModelObjectImpl implements SecurityArea {

    /**
     * The EClass passed must hold the areaId feature that SecurityArea reads by name.
     */
    public SecurityAreaImpl() {
        super(SecurityPackage.eINSTANCE.getSecurityArea());
    }
}
