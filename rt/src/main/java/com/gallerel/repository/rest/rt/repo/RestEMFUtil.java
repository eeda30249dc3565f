package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.repository.IPersistableObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ResourceBundle;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Useful EMF utility methods for accessing data via the REST interface.
 */
public final class RestEMFUtil {
    private static final ResourceBundle BUNDLE = 
        MessageBundle.getInstance();

    /*
     * Should not be instanciated.
     */
    private RestEMFUtil() {
    }

    /**
     * Set the name of an EObject.
     * @param eobject EObject to be set.
     * @param name String name.
     */
    public static void setEObjectName(EObject eobject, final String name) {
        // A null name leaves any existing name untouched rather than clearing it.
        if (name == null) {
            return;
        }
        EStructuralFeature feature =
            eobject.eClass().getEStructuralFeature("name");
        // A missing "name" feature, or a reference of that name, makes this a silent no-op.
        if (feature instanceof EAttribute) {
            eobject.eSet(feature, name);
        }
    }

    /**
     * Get the resource id for the eobject.
     * @param eobject EObject instance.
     * @return String
     * @throws RESTException if the object is not persistable.
     */
    public static String getResourceId(EObject eobject)
        throws RESTException {
        // The server answers 500 because a non-persistable object reaching this point is a
        // server-side condition, not a client error.
        if (!(eobject instanceof IPersistableObject)) {
            throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                    new Message(BUNDLE,
                                                "OBJECT_NOT_PERSIST",
                                                new Object[] {eobject.eClass().getName()} ) );
        }
        IPersistableObject po = (IPersistableObject) eobject;
        String id = po.getGuid();
        if (id != null) {
            // Guids take the form built by getObjectID, "ClassName-id". Only the first '-' is cut,
            // so "Asset-ab-cd" gives "ab-cd". A guid with no '-' is returned whole, and a null
            // guid yields null.
            int i = id.indexOf('-');
            if (i != -1) {
                id = id.substring(i + 1);
            }
        }
        return id;
    }

    /**
     * Get the name for the eobject.
     * @param eobject EObject instance.
     * @return String
     */
    public static String getResourceName(EObject eobject) {
        EStructuralFeature feature =
            eobject.eClass().getEStructuralFeature("name");
        // An unset or absent name attribute falls back to the EClass name.
        if (feature instanceof EAttribute) {
            if (eobject.eIsSet(feature)) {
                return eobject.eGet(feature).toString();
            }
        }
        return eobject.eClass().getName();
    }

    /**
     * Get the EStructuralFeature qualified name.
     * @param f EStructuralFeature instance.
     * @return String
     */
    public static String getQualifiedName(EStructuralFeature f) {
        // The result reads "package.Class.feature".
        return f.getEContainingClass().getEPackage().getName() + '.' +
        f.getEContainingClass().getName() + '.' +
        f.getName();
    }

    /**
     * Get the EClass qualified name.
     * @param ec EClass instance.
     * @return String
     */
    public static String getQualifiedClassName(EClass ec) {
        return ec.getEPackage().getName() + '.' + ec.getName();
    }

    /**
     * Get the object id.
     * @param ec EClass
     * @param resourceID String
     * @return String
     */
    public static String getObjectID(EClass ec, String resourceID) {
        // This is the reverse of getResourceId: "Asset" and "42" give "Asset-42".
        return ec.getName() + '-' + resourceID;
    }

    /**
     * Returns whether the EAttribute is a CLOB.
     * @param att EAttribute instance.
     * @return boolean
     */
    public static boolean isClob(EAttribute att) {
        EAnnotation annotation = att.getEAnnotation("dbhints");
        if (annotation != null) {
            Object type = annotation.getDetails().get("type");
            // The match is case-insensitive. A missing annotation or a non-String "type" counts as
            // not a CLOB.
            if (type instanceof String) {
                return "CLOB".equalsIgnoreCase((String) type);
            }
        }
        return false;
    }

    /**
     * Returns whether the EObject is internal or not. Will always return
     * <code>false</code> if the eobj is not an instance of
     * {@link IPersistableObject}.
     * @param eobj EObject instance.
     * @return boolean
     */
    public static boolean isInternal(EObject eobj) {
        if (eobj instanceof IPersistableObject) {
            return ((IPersistableObject) eobj).isInternal();
        }
        return false;
    }

    /**
     * Returns whether the EObject is modifiable. Will always return
     * <code>true</code> if the eobj is not an instance of
     * {@link IPersistableObject}.
     * @param eobj EObject instance.
     * @return boolean
     */
    public static boolean isModifiable(EObject eobj) {
        if (eobj instanceof IPersistableObject) {
            return ((IPersistableObject) eobj).isModifiable();
        }
        return true;
    }


    /**
     * Debug method for dumping an input stream.
     * The stream is read fully and replaced in the context with a copy.
     * @param ctx REST context whose stream is to be dumped.
     */
    public static void dumpInputStream(RESTContext ctx) {
        try
        {
        // Reading consumes the context's stream, so it must be replaced with the buffered copy
        // below or later readers get nothing.
        InputStream is = ctx.getInputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len = is.read(buffer);
        while (len >= 0)
        {
            os.write(buffer, 0, len);
            len = is.read(buffer);
        }
        is.close();
        os.close();
        byte[] bytes = os.toByteArray();
        // The bytes are decoded with the platform default charset, so non-ASCII content may print
        // garbled. The stream itself is not changed by this.
        String content = new String(bytes);
        System.out.println("-------Input Stream Contents---------");
        System.out.println(content);
        System.out.println("-------------------------------------");
        is = new ByteArrayInputStream( bytes );
        ctx.setInputStream( is );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Debug method for dumping a stream.
     * @param is input stream to be dumped.
     */
    public static void dump(InputStream is) {
        try {
            System.out.println( "*** Content ----- start -----");
            // This consumes and closes the caller's stream, so the stream cannot be read again
            // afterwards.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            line = br.readLine();
            while (line != null)
            {
                System.out.println(line);
                line = br.readLine();
            }
            br.close();
            System.out.println( "*** Content ----- end -----");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
