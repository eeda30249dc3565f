package com.gallerel.repository.rest.resource;

/**
 * Implementation class for Attribute.
 * 
 * Note some subtle behavior with text and object.
 * If setText is called, it will always reset the object
 * associated with the attribute.
 * 
 * If setObject is called, the text value is *not* reset, but
 * getText returns the object's string form while an object is set.
 * 
 */
public class AttributeImpl extends BaseImpl implements Attribute {
	private boolean hidden;
	private boolean editablePassword;
	private boolean readonly;
	private Object obj;
	
	protected AttributeImpl(String name) {
		super(name);
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isReadonly() {
		return readonly;
	}
	
	public Attribute setHidden(boolean b) {
		hidden = b;
		return this;
	}
	
	public Attribute setReadonly(boolean b) {
		readonly = b;
		return this;
	}
	
	
	/**
	 * Falls back to the text when no object is set, so it is non-null whenever text is.
	 */
	public Object getObject() {
		if (obj != null)
			return obj;
		else
			return getText();
	}
	
	public Attribute setObject(Object o) {
		obj = o;
		return this;
	}
	
	// Override getText and setText so as to not allow them
	// to interfere with object
	
	public String getText() {
		// While an object is set, its string form hides the stored text. The stored text is still
		// kept.
		if (obj == null)
			return super.getText();
		else
			return obj.toString();
	}
	
	public Base setText(String t) {
		// Clearing the object first makes the new text show up in getText and getObject.
		obj = null; // Clear the object so it doesn't hold the old value
		return super.setText(t);
	}
	
	
	
	public boolean isEditablePassword() {
		return editablePassword;
	}
	
	public Attribute setEditablePassword(boolean b) {
		editablePassword = b;
		return this;
	}
	
}
