/*
 * Maps a list of tag references to repeated "tags" string attributes and back. On output, each
 * referenced tag becomes one attribute holding its name, and an empty list still yields one
 * attribute with no text. On input, each name is resolved to a tag in one dictionary, missing tags
 * are created, and the resulting list is handed to the inherited reconciling of reference lists.
 * The dictionary is looked up or created on first use and then cached in the handler.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.model.userattributes.TagDictionary;
import com.gallerel.soa.model.userattributes.UserAttributeDefinition;
import com.gallerel.soa.model.userattributes.UserAttributesFactory;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;
import com.gallerel.soa.resourceset.QueryResourceSet;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TagsHandler extends AbstractEFeatureHandler implements EFeatureHandler {
    private static final Logger LOG
        = Logger.getLogger(TagsHandler.class.getName());
    
    private static final String DEFAULT_DICTIONARY = "Default";

    /**
     * Dictionary cached by findTagDictionary: null until the first lookup, then reused for every
     * later call on this handler.
     */
    private TagDictionary tagDictionary;
        
    public TagsHandler(RepositoryRESTAdapter adapter) {
        super(adapter);
    }

    @Override
    public void addFeatureToResource(
        String qualName, EStructuralFeature feature, EObject eobject, Resource resource
    ) throws RESTException {
        EList<?> elist = (EList<?>)eobject.eGet(feature);
        // The empty case still emits an attribute so the client sees the tags field with its
        // bounds and type. Its null text is what getFeatureChanges reads back as no tags.
        if (elist.size() == 0) {
            resource.addAttribute("tags")
                    .setMin(feature.getLowerBound())
                    .setMax(feature.getUpperBound())
                    .setType("xsd:normalizedString")
                    .setText(null);
        } else {
            for (Object o : elist) {
                if (!(o instanceof UserAttributeDefinition)) {
                    restProvider.internalError("tag is not a UserAttributeDefinition");
                }
                UserAttributeDefinition tag = (UserAttributeDefinition) o;
                resource.addAttribute("tags")
                        .setMin(feature.getLowerBound())
                        .setMax(feature.getUpperBound())
                        .setType("xsd:normalizedString")
                        .setText(tag.getName());
            }
        }
    }

    @Override
    public void getFeatureChanges(
        RESTContext ctx, String qualName, EStructuralFeature feature,
        EObject eobject, Resource resource
    ) throws RESTException {
        EReference ref = (EReference)feature;
        EList<EObject> tags = (EList<EObject>)eobject.eGet(ref);
        List<Attribute> atts = resource.getAttributes("tags");
        // A single attribute with null text is the placeholder written for an empty list, so it
        // counts as no tags rather than as a tag named null.
        if (atts.size() == 1 && atts.get(0).getText() == null) {
            atts.clear();
        }
        // Nothing was sent and nothing is stored, so there is nothing to reconcile.
        if (atts.size() == 0 && tags.size() == 0) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            EList<EObject> newList = new BasicEList();
            for (Attribute att : atts) {
                // Names are resolved in order. A repeated name, such as a, a, finds the tag
                // created for the first occurrence and puts that same tag into the list twice.
                newList.add(findTag(ctx, att.getText()));
            }
            getReferenceListChanges(ctx, ref, eobject, newList, tags);
        } catch (Exception e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }

    private UserAttributeDefinition findTag(RESTContext ctx, String name)
        throws RESTException {
        LOG.fine("looking for tag: " + name);
        TagDictionary dict = findTagDictionary(ctx, DEFAULT_DICTIONARY);
        // Linear scan by exact, case-sensitive name; a miss creates the tag.
        for (UserAttributeDefinition tag : dict.getAttributeDefs()) {
            if (tag.getName().equals(name)) {
                return tag;
            }
        }
        return createTag(ctx, name);
    }

    private UserAttributeDefinition createTag(
        RESTContext ctx, String name
    ) throws RESTException {
        LOG.fine("creating tag: " + name);
        UserAttributeDefinition tag
            = UserAttributesFactory.eINSTANCE.createUserAttributeDefinition();
        tag.setName(name);
        return addTag(ctx, tag);
    }

    private UserAttributeDefinition addTag(
        RESTContext ctx, UserAttributeDefinition tag
    ) throws RESTException {
        TagDictionary dict = findTagDictionary(ctx, DEFAULT_DICTIONARY);
        // The new tag is added to the dictionary's list, which is what makes it findable by later
        // lookups.
        dict.getAttributeDefs().add(tag);
        return tag;
    }

    private TagDictionary findTagDictionary(RESTContext ctx, String name)
        throws RESTException {
        // Only the first call queries or creates the dictionary. Afterwards the cached instance is
        // returned without looking at the name argument.
        if (tagDictionary == null) {
           try {
                EClass eclass = UserAttributesPackage.Literals.TAG_DICTIONARY;
                Expression expr = new Equals("name", name);
                QueryResourceSet rs
                    = restProvider.getRepository().getResourceSet();
                List<EObject> dicts
                    = ResourceSetQueryHandler.executeQuery(rs, eclass, expr, true);
                for (EObject eobject : dicts) {
                    if (eobject instanceof TagDictionary) {
                        TagDictionary dict = (TagDictionary) eobject;
                        // If several dictionaries carry the name, the last one in the query result
                        // is kept.
                        if (dict.getName().equals(name)) {
                            tagDictionary = dict;
                        }
                    }
                }
                if (tagDictionary == null) {
                    TagDictionary dict = UserAttributesFactory.eINSTANCE.createTagDictionary();
                    dict.setName(name);
                    // The created dictionary is persisted at once, before any tags are added to
                    // it.
                    ctx.getRepo().persist(dict);
                    tagDictionary = dict;
                }
            } catch (Exception e) {
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            }
        }
        return tagDictionary;
    }

}
