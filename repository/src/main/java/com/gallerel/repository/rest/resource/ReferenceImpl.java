/*
 * Adds a target href, a collection href, an entry count and a read-only flag to the BaseImpl
 * fields. Its setters return this for chaining.
 */
package com.gallerel.repository.rest.resource;

public class ReferenceImpl extends BaseImpl implements Reference {
	private String href;
	private String collectionHref;
	private int size;
	private boolean readonly;
	
	
	protected ReferenceImpl(String name) {
		super(name);
	}
	
	/**
	 * Passing the parent here lets getBaseUri fall back to the owning resource's base URI, which
	 * is how ResourceImpl.addReference builds references.
	 */
	protected ReferenceImpl(String name, Base parent) {
		super(name, parent);
	}
	
	public String getHref() {
		return href;
	}
	
	public Reference setHref(String u) {
		this.href = u;
		return this;
	}
	
	public String getCollectionHref() {
		return collectionHref;
	}
	
	public Reference setCollectionHref(String u) {
		this.collectionHref = u;
		return this;
	}
	
	public int getSize() {
		return size;
	}
	
	public Reference setSize(int v) {
		this.size = v;
		return this;
	}
	
	public boolean isReadonly() {
		return readonly;
	}
	
	public Reference setReadonly(boolean b) {
		readonly = b;
		return this;
	}
}
