package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.repo.EClassHandler;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * Class providing metadata on a REST collection (Atom feed).
 *
 */
public class CollectionDescriptor
{
    /**
     * All setters return this, so a descriptor can be configured in one chain.
     */
    private String name;

    private EPackage epackage;

    private EClass eclass;

    private EClassHandler handler;

    private boolean isTopLevel;

    private boolean isResourceBased;

    private String collectionTitle;

    private RESTQueryExecutor queryExecutor;

    private boolean isFilterEnabled;
    /**
     * Collections start writable. The other boolean flags start false until set.
     */
    private boolean isWritable = true;

    /**
     * Constructor.
     * @param name 
     */
    public CollectionDescriptor(String name)
    {
        this.name = name;

        // The title is the name with its first letter upper-cased, for example "artifacts" becomes
        // "Artifacts". An empty name throws StringIndexOutOfBoundsException, and a null name
        // throws NullPointerException. The title has no setter, so it is fixed at construction.
        this.collectionTitle = name.substring(0,1).toUpperCase()
                + name.substring(1);
    }

    /**
     * Get the name of the collection.
     * 
     * @return
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the EPackage for the EClass.
     * 
     * @return
     */
    public EPackage getEPackage()
    {
        return epackage;
    }

    /**
     * Set the EPackage for the EClass.
     * 
     * @param ep
     */
    public CollectionDescriptor setEPackage(EPackage ep)
    {
        this.epackage = ep;
        return this;
    }

    /**
     * Set the query executor for queries on the collection.
     * 
     * @param qe 
     */
    public CollectionDescriptor setQueryExecutor(RESTQueryExecutor qe)
    {
        queryExecutor = qe;
        return this;
    }

    /**
     * Get the query executor for queries on the collection.
     * 
     * @return
     */
    public RESTQueryExecutor getQueryExecutor()
    {
        return queryExecutor;
    }

    /**
     * Get the EClass.
     * 
     * @return
     */
    public EClass getEClass()
    {
        return eclass;
    }

    /**
     * Set the EClass.
     * 
     * @param ec
     */
    public CollectionDescriptor setEClass(EClass ec)
    {
        this.eclass = ec;
        return this;
    }

    /**
     * Get the handler for the EClass.
     * 
     * @return
     */
    public EClassHandler getHandler()
    {
        return handler;
    }

    /**
     * Set the handler for the EClass.
     * 
     * @return
     */
    public CollectionDescriptor setHandler(EClassHandler handler)
    {
        this.handler = handler;
        return this;
    }

    /**
     * Get whether the collection is a top-level collection.
     * 
     * @return
     */
    public boolean isTopLevel()
    {
        return isTopLevel;
    }

    /**
     * Set whether the collection is a top-level collection.
     * 
     * @param topLevel
     * @return
     */
    public CollectionDescriptor setIsTopLevel(boolean topLevel)
    {
        this.isTopLevel = topLevel;
        return this;
    }

    /**
     * Get whether the collection is a resource-based collection.
     * 
     * @return
     */
    public boolean isResourceBased()
    {
        return isResourceBased;
    }

    /**
     * Set whether the collection is a resource-based collection.
     * 
     * @param resourceBased
     * @return
     */
    public CollectionDescriptor setIsResourceBased(boolean resourceBased)
    {
        this.isResourceBased = resourceBased;
        return this;
    }

    /**
     * Get the descriptive tilte of the collection.
     * 
     * @return
     */
    public String getCollectionTitle()
    {
        return collectionTitle;
    }

    /**
     * Get whether filters are enabled for the collection.
     * @return
     */
    public boolean isFilterEnabled()
    {
        return isFilterEnabled;
    }

    /**
     * Set whether filters are enabled for the collection.
     * @param filterEnabled
     */
    public CollectionDescriptor setFilterEnabled(boolean filterEnabled)
    {
        this.isFilterEnabled = filterEnabled;
        return this;
    }
    
    /**
     * @return Whether this collection is writable.
     */
    public boolean isWritable()
    {
        return isWritable;
    }
    
    /**
     * Set whether this collection is writable.
     * 
     * @param writable
     */
    public CollectionDescriptor setWritable( boolean writable )
    {
        this.isWritable = writable;
        return this;
    }

}
