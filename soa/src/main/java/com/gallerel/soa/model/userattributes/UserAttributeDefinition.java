package com.gallerel.soa.model.userattributes;

import com.gallerel.soa.model.repository.IRepositoryObject;

/**
 * A user attribute definition; a tag.
 */
public interface UserAttributeDefinition extends IRepositoryObject {
}
