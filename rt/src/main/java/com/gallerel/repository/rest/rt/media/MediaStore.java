/*
 * Stores media content as files on disk, one subdirectory per resource id under a root directory,
 * each holding a single file named "media". A process-wide instance is made by init and returned
 * by getInstance, which returns null until init has run. addMedia writes the request body to a new
 * file and then sets the artifact's URI to the media link built by makeUri. getInputStream,
 * updateMedia and deleteMedia find the same path from the object's resource id, and every write
 * goes through saveToDisk, which closes the request stream.
 */
package com.gallerel.repository.rest.rt.media;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.rest.rt.repo.RestEMFUtil;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.repository.util.InputStreamHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;

public class MediaStore {
    private static final Logger LOG = Logger.getLogger(MediaStore.class.getName());
    private static final ResourceBundle BUNDLE = MessageBundle.getInstance();
    
    /**
     * Shared instance; init replaces it and getInstance returns it, null before the first init.
     */
    private static MediaStore instance;
    
    /**
     * Base directory; each resource id becomes a subdirectory of it.
     */
    private File rootDirectory;

    /**
     * Creates the root and any missing parents if absent; a failed mkdirs is only logged and the
     * constructor does not throw.
     */
    public MediaStore(String rootDirectoryName) {
        rootDirectory = new File(rootDirectoryName);
        boolean exists = rootDirectory.exists();
        if (!exists) {
            LOG.info("Creating media store root directory " + rootDirectory);
            exists = rootDirectory.mkdirs();
            if (!exists) {
                LOG.severe("Error creating media store root directory " + rootDirectory);
            }
        }
    }
    
    public static void init(String directory) {
        instance = new MediaStore(directory);
    }
    
    public static MediaStore getInstance() {
        return instance;
    }

    /**
     * Never overwrites: an existing media file for the id is an error naming its directory. The
     * artifact's URI is set only after the content is saved, so a failed write leaves the
     * artifact's URI as it was.
     */
    public void addMedia(RESTContext ctx, Artifact artifact) throws RESTException {
        String id = RestEMFUtil.getResourceId(artifact);
        File mediaResourceFile = getMediaResourceFile(id);

        if (mediaResourceFile.exists()) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new Message(BUNDLE, "MEDIA_RESOURCE_EXISTS", new Object[] {
                mediaResourceFile.getParentFile().getAbsolutePath()
            }));
        }
        
        // The || short-circuits, so mkdirs is tried only when the id directory is not already
        // there.
        boolean created = mediaResourceFile.getParentFile().isDirectory() || mediaResourceFile.getParentFile().mkdirs();
        if (!created) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new Message(BUNDLE, "CREATE_DIRS_FAILED", new Object[] {
                mediaResourceFile.getParentFile().getAbsolutePath()
            }));
        }
        
        URI uri = null;
        try {
            uri = new URI(makeUri(ctx, id));
        } catch (URISyntaxException e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
        
        LOG.info("Saving media resource to file " + mediaResourceFile);
        try {
            saveToDisk(ctx.getInputStream(), mediaResourceFile);
        } catch (IOException e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }

        artifact.setUri(uri);
    }
    
    /**
     * Returns an open stream on the stored file, which the caller must close; a missing file,
     * whether found by the check or raised by the open, becomes NOT_FOUND naming the id.
     */
    public InputStream getInputStream(RESTContext ctx, EObject doc) throws RESTException {
        String id = RestEMFUtil.getResourceId(doc);
        File mediaResourceFile = getMediaResourceFile(id);
        LOG.info("Getting media resource file " + mediaResourceFile);
        try {
            if (!mediaResourceFile.exists()) {
                throw new FileNotFoundException();
            }
            return new FileInputStream(mediaResourceFile);
        } catch (FileNotFoundException e) {
            throw new RESTException(RESTException.NOT_FOUND, new Message(BUNDLE, "MEDIA_RESOURCE_NOT_FOUND", new Object[] {
                id
            }));
        }
    }
    
    /**
     * Unlike addMedia, this needs the file to already exist; saveToDisk then truncates and
     * rewrites it in place.
     */
    public void updateMedia(RESTContext ctx, EObject doc) throws RESTException {
        String id = RestEMFUtil.getResourceId(doc);
        File mediaResourceFile = getMediaResourceFile(id);
        LOG.info("Updating media resource file " + mediaResourceFile);
        try {
            // Only this explicit throw reaches the outer NOT_FOUND handler; a failure inside the
            // inner block becomes INTERNAL_SERVER_ERROR instead.
            if (!mediaResourceFile.exists()) {
                throw new FileNotFoundException();
            }
            try {
                saveToDisk(ctx.getInputStream(), mediaResourceFile);
            } catch (IOException e) {
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            }
        } catch (FileNotFoundException e) {
            throw new RESTException(RESTException.NOT_FOUND, new Message(BUNDLE, "MEDIA_RESOURCE_NOT_FOUND", new Object[] {
                id
            }));
        }
    }
    
    /**
     * Deletion is best effort: a missing file is not an error, and failed deletes are logged as
     * warnings, never thrown.
     */
    public void deleteMedia(RESTContext ctx, EObject doc) throws RESTException {
        String id = RestEMFUtil.getResourceId(doc);
        File mediaResourceFile = getMediaResourceFile(id);
        File dir = mediaResourceFile.getParentFile();
        // Delete the saved content and its container directory 
        if (mediaResourceFile.exists()) {
            LOG.info("Deleting media resource file " + mediaResourceFile);
            if (!mediaResourceFile.delete()) {
                LOG.warning("Failed to delete media resource file " + mediaResourceFile);
            }
        } else {
            LOG.info("Media resource file " + mediaResourceFile + " alread deleted");
        }
        // File.delete removes only an empty directory, so the id directory stays if anything
        // besides the media file is in it.
        if (dir.exists()) {
            LOG.info("Deleting media resource directory " + dir);
            if (!dir.delete()) {
                LOG.warning("Failed to delete media resource directory " + dir);
            }
        }
    }

    /**
     * Returns null when getResourceId throws or when the context has no base URI or collection.
     */
    public String getResourceUri(RESTContext ctx, EObject doc) {
        try {
            String id = RestEMFUtil.getResourceId(doc);
            return makeUri(ctx, id);
        } catch (RESTException e) {
            return null;
        }
    }
    
    /**
     * Removes the whole tree, root included; the instance keeps its root path, and a later
     * addMedia recreates the path through mkdirs.
     */
    public void deleteMediaStore() {
        if (rootDirectory.exists()) {
            deleteDirectoryHierarchy(rootDirectory);
            if (rootDirectory.exists()) {
                LOG.warning("Media store directory " + rootDirectory + " was not deleted");
            }
        }        
    }

    /**
     * Id 42 maps to <root>/42/media; the id is used as a path segment as given.
     */
    private File getMediaResourceFile(String id) {
        return new File(new File(rootDirectory, id), "media");
    }
    
    /**
     * Closes both streams in the finally: the input even when it is rejected or the write fails,
     * and the output once opened. Opening FileOutputStream truncates an existing file.
     */
    private void saveToDisk(InputStream is, File mediaResourceFile) throws RESTException {
        OutputStream os = null;
        try {
            // A missing body is the client's error, so it is BAD_REQUEST rather than a server
            // error.
            if (is == null) {
                throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "NO_MEDIA_CONTENT", new Object[0]));
            }            
            os = new BufferedOutputStream(new FileOutputStream(mediaResourceFile));
            InputStreamHelper.drain(is, os);
        } catch (IOException e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            
        } finally {
            InputStreamHelper.close(is);
            InputStreamHelper.close(os);
        }    
    }
    
    /**
     * Example: base /repo/atom, collection docs and id 42 give /repo/atom/docs/42?_media; if
     * either the base or the collection is null the result is null.
     */
    private String makeUri(RESTContext ctx, String id) {
        String base = ctx.getBaseUri();
        String collection = ctx.getCollection();
        if (base != null && collection != null) {
            return new StringBuilder().append(base)
                .append("/").append(collection).append("/").append(id)
                .append("?").append("_media")
                .toString();
        } else {
            return null;
        }
    }

    /**
     * Depth first: each subdirectory is emptied by the recursive call before its own delete,
     * because File.delete fails on a non-empty directory. Single results are ignored, and
     * deleteMediaStore checks the root afterwards.
     */
    void deleteDirectoryHierarchy(File dir) {
        for (String d : dir.list()) {
            File file = new File(dir, d);
            if (file.isDirectory()) {
                deleteDirectoryHierarchy(file);
            }
            LOG.info("Deleting " + file);
            file.delete();
        }
        dir.delete();
    }
}
