/*
 * Holds the name, text, XSD type, EClass name, cardinality and parent link that resources,
 * attributes and references share, with setters that return this so calls can be chained. The base
 * URI is inherited through the parent chain when it is not set locally.
 */
package com.gallerel.repository.rest.resource;

public class BaseImpl implements Base {
	private String baseUri;
	private String eclass;
	private String name;
	private String text;
	private String type;
	/**
	 * Cardinality starts as exactly one (min 1, max 1) until setMin or setMax changes it.
	 */
	private int min = 1;
	private int max = 1;
	private Base parent;
	
	
	protected BaseImpl(String name) {
		this.name = name;
	}
	
	protected BaseImpl(String name, Base parent) {
		this.name = name;
		this.parent = parent;
	}
	
	public Base getParent() {
		return parent;
	}
	
	public String getName() {
		return name;
	}
	
	/** 
	 * Gets the base URI. If null, and there is a parent, then it 
	 * will return the parent's value.
	 */
	public String getBaseUri() {
		// Walks up through parents until it finds a non-null value, so a reference added under a
		// resource with a base URI reports that URI. A root with no base URI returns null.
		if (baseUri == null && parent != null)
			return parent.getBaseUri();
		else
			return baseUri;
	}
	
	public String getEClass() {
		return eclass;
	}
	
	public String getText() {
		return text;
	}
	
	public String getType() {
		return type;
	}
	
	public int getMax() {
		return max;
	}
	
	public int getMin() {
		return min;
	}
	
	public Base setBaseUri(String uri) {
		this.baseUri = uri;
		return this;
	}
	
	public Base setEClass(String e) {
		this.eclass = e;
		return this;
	}
	
	public Base setName(String n) {
		this.name = n;
		return this;
	}
	
	public Base setText(String t) {
		this.text = t;
		return this;
	}
	
	public Base setType(String t) {
		this.type = t;
		return this;
	}
	
	public Base setParent(Base p) {
		this.parent = p;
		return this;
	}
	
	public Base setMax(int m) {
		max = m;
		return this;
	}
	
	public Base setMin(int m) {
		min = m;
		return this;
	}
}
