package com.gallerel.soa.model.collaboration.impl;

import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.collaboration.Comment;
import com.gallerel.soa.model.impl.ModelObjectImpl;

/**
 * A {@link Comment} whose features are stored by {@link ModelObjectImpl}.
 */
public class CommentImpl extends ModelObjectImpl implements Comment {

    /**
     * Public and without arguments, because ModelFactoryImpl.create finds this class by name and
     * calls this constructor reflectively.
     */
    public CommentImpl() {
        super(CollaborationPackage.eINSTANCE.getComment());
    }
}
