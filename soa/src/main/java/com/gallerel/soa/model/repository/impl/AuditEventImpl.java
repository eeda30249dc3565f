package com.gallerel.soa.model.repository.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.repository.AuditEvent;
import com.gallerel.soa.model.repository.RepositoryPackage;

/**
 * A {@link AuditEvent} whose features are stored by {@link ModelObjectImpl}.
 */
public class AuditEventImpl extends ModelObjectImpl implements AuditEvent {

    /**
     * The EClass passed decides which features Features.get and set find, so it must be the
     * AuditEvent class.
     */
    public AuditEventImpl() {
        super(RepositoryPackage.eINSTANCE.getAuditEvent());
    }
}
