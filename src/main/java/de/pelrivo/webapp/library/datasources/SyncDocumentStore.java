package de.pelrivo.webapp.library.datasources;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Read access to one Cloudant document store: the store named name, kept in
 * new File(folder, name). Its documents arrive by replication from the server.
 *
 * Cloudant's DocumentStore.getInstance caches one open store per location and hands the same
 * instance to everyone who asks for that location. Callers build a new object of this class for
 * every read, so the store is opened on the first read and then stays open (shared and cached by
 * Cloudant); it is not closed after a read, since that would close it for every other holder of
 * the same instance (replication, another thread).
 */
public class SyncDocumentStore {

    private static final String TAG = "SyncDocumentStore";

    private static final String IMAGE_TYPE_PREFIX = "image/";

    protected final File location;

    public SyncDocumentStore(String name, File folder) {
        this.location = new File(folder, name);
    }

    /**
     * The open store; opens (and creates) it on first use.
     */
    protected DocumentStore getStore() throws DocumentStoreNotOpenedException {
        return DocumentStore.getInstance(location);
    }

    /**
     * The current revision of document id; null when it is absent, deleted, or cannot be read.
     */
    protected DocumentRevision readRevision(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try {
            DocumentRevision tmpRevision = getStore().database().read(id);
            if (tmpRevision == null || tmpRevision.isDeleted()) {
                return null;
            }
            return tmpRevision;
        } catch (DocumentNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Reading " + id + " from store " + location + " failed", e);
            return null;
        }
    }

    /**
     * The body of document id as a Map; null when the document is absent or on error.
     */
    public Map<String, Object> getDoc(String id) {
        DocumentRevision tmpRevision = readRevision(id);
        if (tmpRevision == null || tmpRevision.getBody() == null) {
            return null;
        }
        return tmpRevision.getBody().asMap();
    }

    /**
     * The body of data document id, whose "data" list callers read; null when the document is
     * absent or on error. Skip, limit and sortField are not applied.
     */
    public Map<String, Object> getData(String id, int skip, int limit, String sortField) {
        return getDoc(id);
    }

    /**
     * The attachment of document id: its first image attachment (by attachment name), else its
     * first attachment; null when the document is absent or has no attachments.
     */
    public Attachment getAttachmentFromDoc(String id) {
        DocumentRevision tmpRevision = readRevision(id);
        if (tmpRevision == null || tmpRevision.getAttachments() == null
                || tmpRevision.getAttachments().isEmpty()) {
            return null;
        }

        Map<String, Attachment> tmpAttachments = new TreeMap<>(tmpRevision.getAttachments());
        for (Attachment tmpAttachment : tmpAttachments.values()) {
            if (tmpAttachment != null && StringUtils.startsWithIgnoreCase(tmpAttachment.type, IMAGE_TYPE_PREFIX)) {
                return tmpAttachment;
            }
        }
        for (Attachment tmpAttachment : tmpAttachments.values()) {
            if (tmpAttachment != null) {
                return tmpAttachment;
            }
        }
        return null;
    }
}
