package de.pelrivo.webapp.library.datasources;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** The key of the list in a data document. */
    public static final String DATA_KEY = "data";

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
     * The body of data document id, its "data" list sorted by sortField (null keeps the stored
     * order; entries without the field come last) and then cut to at most limit entries from
     * position skip (a limit of 0 or less means all). A body whose "data" is not a list is returned
     * as it is. Null when the document is absent or on error.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData(String id, int skip, int limit, String sortField) {
        Map<String, Object> tmpBody = getDoc(id);
        if (tmpBody == null) {
            return null;
        }

        Object tmpData = tmpBody.get(DATA_KEY);
        if (!(tmpData instanceof List)) {
            return tmpBody;
        }

        List<Object> tmpEntries = new ArrayList<>((List<Object>) tmpData);
        if (StringUtils.isNotEmpty(sortField)) {
            Collections.sort(tmpEntries, new FieldComparator(sortField));
        }

        int tmpFrom = Math.min(Math.max(skip, 0), tmpEntries.size());
        int tmpTo = limit > 0 ? (int) Math.min((long) tmpFrom + limit, tmpEntries.size()) : tmpEntries.size();

        Map<String, Object> tmpResult = new LinkedHashMap<>(tmpBody);
        tmpResult.put(DATA_KEY, new ArrayList<>(tmpEntries.subList(tmpFrom, tmpTo)));
        return tmpResult;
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

    /**
     * Orders "data" entries by the value of one field: numbers by value, other comparable values of
     * the same class by their natural order, anything else by its text. Entries that are no map or
     * lack the field come last; equal entries keep their order.
     */
    private static final class FieldComparator implements Comparator<Object> {

        private final String field;

        FieldComparator(String field) {
            this.field = field;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Object tmpValue1 = valueOf(o1);
            Object tmpValue2 = valueOf(o2);
            if (tmpValue1 == null || tmpValue2 == null) {
                return tmpValue1 == null ? (tmpValue2 == null ? 0 : 1) : -1;
            }
            if (tmpValue1 instanceof Number && tmpValue2 instanceof Number) {
                return Double.compare(((Number) tmpValue1).doubleValue(), ((Number) tmpValue2).doubleValue());
            }
            if (tmpValue1 instanceof Comparable && tmpValue1.getClass().equals(tmpValue2.getClass())) {
                @SuppressWarnings("unchecked")
                Comparable<Object> tmpComparable = (Comparable<Object>) tmpValue1;
                return tmpComparable.compareTo(tmpValue2);
            }
            return String.valueOf(tmpValue1).compareTo(String.valueOf(tmpValue2));
        }

        private Object valueOf(Object entry) {
            return entry instanceof Map ? ((Map<?, ?>) entry).get(field) : null;
        }
    }
}
