/*
 * Supplies the text of REST error and status messages from a fixed in-memory table keyed by
 * symbolic names. One shared bundle is created at class load and handed out by getInstance, and
 * callers such as MediaStore pass it to Message along with a key and an Object[] of arguments.
 * ResourceBundle lookups reach handleGetObject, and the {0} and {1} markers in the texts are
 * positional slots for those arguments.
 */
package com.gallerel.repository.rest.rt.osgi;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A {@code ResourceBundle} implementation which retrieves messages
 * keyed by symbolic names rather than number. Unknown keys
 * resolve to {@code "?"}.
 * 
 */
public class MessageBundle extends ResourceBundle {

    /**
     * Built before the messages map in static order; this works because the constructor does not
     * touch the table, which is read only by lookups after class initialization finishes.
     */
    private static ResourceBundle instance = new MessageBundle();
    
    public static ResourceBundle getInstance() {
        return instance;
    }
    
    /**
     * Keys are the symbolic names callers use. Values may place arguments out of order: NOT_FOUND
     * puts the collection in {0} and the resource in {1}, so callers pass the collection first
     * even though the text shows the resource first.
     */
    private static Map<String, String> messages = new HashMap<String, String>();

    static {
        // Filled once during class initialization; no method of this class changes the map
        // afterwards, so later reads see a fixed table.
        messages.put("ATOM_ENTRY_MISSING", "The request does not hold an Atom entry");
        messages.put("BAD_INT_PARAM", "Query parameter \"{0}\" must have an integer value; was \"{1}\"");
        messages.put("BAD_OBJECT_REF", "Incorrect format for object reference \"{0}\"");
        messages.put("BAD_REFERENCE", "Reference \"{0}\" is not correctly formatted");
        messages.put("BAD_SUBCOLLECTION", "Bad sub-collection specified for method \"{0}\" on URI \"{1}\"");
        messages.put("BAD_VERSION", "The version \"{0}\" is incorrectly formatted");
        messages.put("COLLECTION_TITLE", "FUSE Depot Collections");
        messages.put("CREATE_DIRS_FAILED", "Cannot create the folder \"{0}\"");
        messages.put("DEFAULT_AUTHOR", "FUSE Depot Repository");
        messages.put("EMFQL_BAD_TERM", "Bad EMFQL query \"{0}\"; only expressions are supported");
        messages.put("EMFQL_PARSE_ERROR", "Error parsing EMFQL query \"{0}\"");
        messages.put("MISSING_CONFIG", "Cannot proceede as missing configuration for \"{0}\"");
        messages.put("MEDIA_NOT_SUPPORTED", "The collection \"{0}\" is not a media collection");
        messages.put("MEDIA_RESOURCE_EXISTS", "A media resource already exists in \"{0}\"");
        messages.put("MEDIA_RESOURCE_NOT_FOUND", "The media resource \"{0}\" was not found");
        messages.put("MISSING_ATTRIBUTE", "Resource is missing attribute \"{0}\"");
        messages.put("MISSING_CTX", "Security context is missing from request");
        messages.put("MISSING_OBJECT", "The object referenced by \"{0}\" does not exist");
        messages.put("MISSING_RESOURCE_ID", "Missing resource ID for method \"{0}\" on URI \"{1}\"");
        messages.put("MULTIPART_MISSING_CONTENT", "Content missing from multipart/form-data exception");
        messages.put("MULTIPART_NOT_SUPPORTED", "Only multipart/form-data multipart messages are supported");
        messages.put("NOT_FOUND", "Resource \"{1}\" not found in collection \"{0}\"");
        messages.put("INTERNAL_ERROR", "Internal error: {0}");
        messages.put("NO_CATAGORIES", "Catagories are not implemented");
        messages.put("NO_COLLECTION", "No collection specified for method \"{0}\" on URI \"{1}\"");
        messages.put("NO_MEDIA_CONTENT", "No media content was sent with request");
        messages.put("NO_PARTS", "Mulitpart message with no parts");
        messages.put("NO_SUBCOLLECTION", "Subcollection \"{0}\" not found");
        messages.put("OBJECT_NOT_PERSIST", "EObject of type \"{0}\" is not persisted");
        messages.put("OP_NOT_IMPLEMENTED", "Operation \"{0}\" not implemented");
        messages.put("PUT_NOT_ALLOWED", "Method PUT is not allowed for the URI \"{0}\"");
        messages.put("RESOURCE_DELETED", "Resource \"{1}\" deleted from collection \"{0}\"");
        messages.put("RESOURCE_NOT_IN_ENTRY", "No resource meta-data found in Atom entry");
        messages.put("SUBCOLLECTION_ERROR", "Error getting subcollection \"{0}\"");
        messages.put("TOO_MANY_REFS", "Too many references given when updating reference \"{0}\"");
        messages.put("UNAUTH_READ", "User \"{0}\" is not authorized to access object \"{1}\". Please relogin or contact Administrator.");
        messages.put("UNAUTH_UPDATE", "User \"{0}\" is not authorized to make this change. Please relogin or contact Administrator.");
        messages.put("UNKNOWN_COLLECTION", "Repository does not have a collection called \"{0}\"");
        messages.put("UNKNOWN_COLLECTION_CLASS", "Repository does not have a collection for the eclass \"{0}\"");
        messages.put("UNKNOWN_REFERENCE_COLLECTION", "There is no collection for the reference \"{0}\"");
        messages.put("WORKSPACE_TITLE", "FUSE Depot");
        messages.put("ZERO_COUNT", "Query parameter _count cannot be zero");
        messages.put("INTERNAL_OBJECT", "Cannot {0} internal object: {1}");
        messages.put("READONLY_COLLECTION", "Cannot {0} read-only collection");
        messages.put("DUPLICATE_USERID", "A User with userid {0} already exists");
    }

	@Override
	public Enumeration<String> getKeys() {
		return null;
	}

	@Override
	protected Object handleGetObject(String key) {
	    // An unknown key yields "?" instead of null, so ResourceBundle never throws
	    // MissingResourceException for this bundle; a misspelled key shows "?" as the message.
	    String message = messages.get(key);
	    if (message == null) {
	        return "?";
	    }
	    return message;
	}

}
