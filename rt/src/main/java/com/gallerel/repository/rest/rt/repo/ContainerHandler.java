/*
 * Builds the REST view of a Container on top of the inherited conversion. The superclass first
 * fills in every attribute and reference, then this class marks any of them whose name is in a
 * fixed list as read-only. For Container objects it also adds a read-only string attribute for
 * each property and each status entry.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.Container;
import com.gallerel.soa.model.repository.Property;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

/**
 * Handler for type Container.
 * <p>
 * Here the object's status, properties and a few other fields are marked readonly.
 * In addition, a read-only attribute is added for each property and each status
 * entry of the Container.
 */
public class ContainerHandler 
    extends DefaultEClassHandler
    implements EClassHandler
{
    /**
     * Names are matched exactly against both attribute and reference names, so one entry covers a
     * field of either kind.
     */
    private static final Collection<String> READ_ONLY_FIELDS;

    static
    {
        READ_ONLY_FIELDS = new ArrayList<String>();
        READ_ONLY_FIELDS.add( "status" );
        READ_ONLY_FIELDS.add( "properties" );
        READ_ONLY_FIELDS.add( "applications" );
        READ_ONLY_FIELDS.add( "artifacts" );
        READ_ONLY_FIELDS.add( "type" );
        READ_ONLY_FIELDS.add( "supportedPackageTypes" );
    }

    /**
     * Constructor.
     * @param provider 
     */
    public ContainerHandler(RESTProvider provider)
    {
        super(provider);
    }

    @Override
    public void addObjectToResource(RESTContext ctx, EObject eobject,
                                    Resource resource)
        throws RESTException
    {
        // This call must run first: the read-only marking below only sees the attributes and
        // references it has added.
        super.addObjectToResource(ctx, eobject, resource);

        for ( Attribute attr : resource.getAllAttributes() )
        {
            if ( READ_ONLY_FIELDS.contains( attr.getName() ) )
            {
                attr.setReadonly( true );
            }
        }
        for ( Reference ref : resource.getAllReferences() )
        {
            if ( READ_ONLY_FIELDS.contains( ref.getName() ) )
            {
                ref.setReadonly( true );
            }
        }

        // Objects that are not Containers still get the read-only marking above but no property or
        // status attributes.
        if ( !( eobject instanceof Container ) ) return;

        Container c = (Container) eobject;

        for ( Property p : c.getProperties() )
        {
            // Each property becomes its own attribute with the prefix "property.", so a property
            // named "host" appears as "property.host", holding exactly one string value.
            resource.addAttribute( "property." + p.getName() )
                        .setReadonly( true )
                        .setObject( p.getValue() )
                        .setType( "xsd:string" )
                        .setMin( 1 )
                        .setMax( 1 );
        }
        // Status entries follow the same pattern with the prefix "status.", which keeps them apart
        // from properties that have the same name.
        for ( Property p : c.getStatus() )
        {
            resource.addAttribute( "status." + p.getName() )
                        .setReadonly( true )
                        .setObject( p.getValue() )
                        .setType( "xsd:string" )
                        .setMin( 1 )
                        .setMax( 1 );
        }
    }

}
