/*
 * Creates repository objects: each call returns a new VersionImpl or AuditEventImpl, whose
 * constructor looks up its EClass in RepositoryPackage.eINSTANCE.
 */
package com.gallerel.soa.model.repository.impl;

import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.repository.AuditEvent;
import com.gallerel.soa.model.repository.RepositoryFactory;
import com.gallerel.soa.model.repository.Version;

/**
 * The factory of the EPackage "repository".
 */
public class RepositoryFactoryImpl extends ModelFactoryImpl implements RepositoryFactory {

    public Version createVersion() {
        return new VersionImpl();
    }

    public AuditEvent createAuditEvent() {
        return new AuditEventImpl();
    }
}
