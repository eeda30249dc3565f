package com.gallerel.repository.rest.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the Resource interface. This class is used internally as input to
 * writers and as output from readers. Attributes and references are held in separate maps. This 
 * class is designed for tree usage. Creating a tree of these resources will
 * allow writers to possibly handle nested resources in a more optimal fashion
 * (e.g. returning a single element that contains multiple elements).
 * 
 */
public class ResourceImpl extends BaseImpl implements Resource {
    private String collection;
    private String id;

    /**
     * Keyed by name and created lazily. Within one name, items keep insertion order. Order across
     * names follows HashMap iteration and is unspecified.
     */
    private Map<String, List<Attribute>> attributes;
    private Map<String, List<Reference>> references;
    private Map<String, Object> properties;
    private List<Resource> resourceList = new ArrayList<Resource>();

    /**
     * A resource starts out editable and deletable until it is marked as a prototype or changed.
     */
    private boolean isEditable = true;
    private boolean isDeletable = true;

    protected ResourceImpl(String name) {
        this(name, null, null);
    }

    protected ResourceImpl(String name, String collection, String id) {
        super(name);
        this.collection = collection;
        this.id = id;
    }

    /**
     * Gets the ID of this resource
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID of this resource
     */
    public Resource setId(String i) {
        id = i;
        return this;
    }

    /**
     * Gets the collection name of this resource
     */
    public String getCollection() {
        return collection;
    }

    /**
     * Sets the collection name of this resource
     */
    public Resource setCollection(String c) {
        collection = c;
        return this;
    }

    /**
     * Gets all attributes
     */
    public List<Attribute> getAllAttributes() {
        // Returns a new list each time. Changing it does not change the resource.
        List<Attribute> all = new ArrayList<Attribute>();

        for (List<Attribute> list : getAttributesMap().values()) {
            for (Attribute a : list) {
                all.add(a);
            }
        }

        return all;
    }

    /**
     * Gets all attributes given a name
     */
    public List<Attribute> getAttributes(String name) {
        // Returns the live stored list, so adding to or removing from it changes the resource.
        // Asking for an unknown name stores an empty list under that name.
        return getAttributesList(name);
    }

    /**
     * Gets the first attribute
     */
    public Attribute getFirstAttribute(String name) {
        // Returns null when there are none. The lookup still leaves an empty list under the name.
        List<Attribute> atts = getAttributesList(name);
        if (atts.size() > 0) {
            return atts.get(0);
        }

        return null;
    }

    /**
     * Adds a single attribute node
     */
    public Attribute addAttribute(String name) {
        Attribute att = new AttributeImpl(name);

        getAttributesList(name).add(att);

        return att;
    }

    /**
     * Adds an attribute object and returns it, used for chaining
     */
    public Attribute addAttribute(Attribute att) {
        // Filed under the attribute's name at the time of the call. A null name is a valid HashMap
        // key.
        getAttributesList(att.getName()).add(att);

        return att;
    }

    /**
     * Gets all references
     */
    public List<Reference> getAllReferences() {
        List<Reference> all = new ArrayList<Reference>();

        for (List<Reference> list : getReferencesMap().values()) {
            for (Reference a : list) {
                all.add(a);
            }
        }

        return all;
    }

    /**
     * Gets all references given a name
     */
    public List<Reference> getReferences(String name) {
        return getReferencesList(name);
    }

    /**
     * Gets the first reference
     */
    public Reference getFirstReference(String name) {
        List<Reference> refs = getReferencesList(name);
        if (refs.size() > 0) {
            return refs.get(0);
        }

        return null;
    }

    /**
     * Adds a single reference node
     */
    public Reference addReference(String name) {
        // The new reference is created with this resource as its parent, just as
        // addReference(Reference) sets it.
        Reference ref = new ReferenceImpl(name, this);

        getReferencesList(name).add(ref);

        return ref;
    }

    /**
     * Adds a reference object and returns it, used for chaining
     */
    public Reference addReference(Reference ref) {
        getReferencesList(ref.getName()).add(ref);
        ref.setParent(this);
        return ref;
    }

    /**
     * This is the live list. addResource does not check for duplicates or null.
     */
    public List<Resource> getResources() {
        return resourceList;
    }

    public void addResource(Resource resource) {
        resourceList.add(resource);
    }

    /** Override the toString call to provide useful debugging information */
    public String toString() {
        StringBuilder sb = new StringBuilder().append("Resource \"" + getName() + "\"\n")
            .append("         id:  " + getId() + "\n")
            .append(" collection:  " + getCollection() + "\n")
            .append("     eclass:  " + getEClass() + "\n")
            .append("   editable:  " + isEditable + "\n")
            .append("  deletable:  " + isDeletable + "\n");

        for (Attribute a : getAllAttributes()) {
            String t = a.getText();

            sb.append("  attribute: \"" + a.getName() + "\" [" + a.getType() + ", ").append(a.getMin() + ", " + a.getMax());

            if (a.isHidden()) {
                sb.append(", hidden");
            }

            if (a.isReadonly()) {
                sb.append(", read-only");
            }

            sb.append("] {" + (t == null ? "<null>" : t) + "}\n");
        }

        for (Reference r : getAllReferences()) {
            sb.append("  reference: \"")
            .append(r.getName() + "\" [min " + r.getMin())
            .append(", max ").append(r.getMax())
            .append(", size ").append(r.getSize())
            .append(", eclass: ").append(r.getEClass());

            if (r.getHref() != null) {
                sb.append(", href ").append(r.getHref());
            }

            if (r.getCollectionHref() != null) {
                sb.append(", collectionHref ").append(r.getCollectionHref());
            }

            sb.append("] {");

            String t = r.getText();
            sb.append(t == null ? "" : t).append("}\n");
        }

        return sb.toString();
    }

    public Object getProperty(String prop) {
        return getProperties().get(prop);
    }

    public Resource setProperty(String prop, Object val) {
        getProperties().put(prop, val);
        return this;
    }

    /**
     * ***************************************************************
     * Private helper methods
     */
    private Map<String, List<Attribute>> getAttributesMap() {
        if (attributes == null) {
            attributes = new HashMap<String, List<Attribute>>();
        }

        return attributes;
    }

    private List<Attribute> getAttributesList(String name) {
        Map<String, List<Attribute>> map = getAttributesMap();
        List<Attribute> list = map.get(name);

        // Create the element if it doesn't exist
        if (list == null) {
            list = new ArrayList<Attribute>();
            map.put(name, list);
        }

        return list;
    }

    private Map<String, List<Reference>> getReferencesMap() {
        if (references == null) {
            references = new HashMap<String, List<Reference>>();
        }

        return references;
    }

    private List<Reference> getReferencesList(String name) {
        Map<String, List<Reference>> map = getReferencesMap();
        List<Reference> list = map.get(name);

        // Create the element if it doesn't exist
        if (list == null) {
            list = new ArrayList<Reference>();
            map.put(name, list);
        }

        return list;
    }

    private Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }

        return properties;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        // Turning editing off is always allowed. Turning it on throws once the resource is a
        // prototype.
        if (editable && isPrototype()) {
            throw new IllegalStateException("A prototype object cannot have an edit link");
        }
        
        this.isEditable = editable;
    }

    public boolean isDeletable() {
        return isDeletable;
    }

    public void setDeletable(boolean deletable) {
        if (deletable && isPrototype()) {
            throw new IllegalStateException("A prototype object cannot have a delete link");
        }
        
        this.isDeletable = deletable;
    }

    public boolean isPrototype() {
        // The flag lives in the "isPrototype" attribute, so it is written out and read back with
        // the other attributes. Only the first such attribute counts. Text other than "true" in
        // any letter case means false.
        return getFirstAttribute("isPrototype") == null ? false : Boolean.parseBoolean(getFirstAttribute("isPrototype").getText());
    }

    public void markAsPrototype() {
        // Does nothing if already marked. The fields are set directly because the setters would
        // reject nothing here, but they check isPrototype, which becomes true only once the
        // attribute is added.
        if (!isPrototype()) {
            this.isEditable = false;
            this.isDeletable = false;
            this.addAttribute("isPrototype").setText(Boolean.toString(true));
        }
    }
}
