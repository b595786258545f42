package de.pelrivo.webapp.library.datasources;

import java.io.File;

/**
 * The device-local Cloudant document store (it is not replicated): the store named name in
 * new File(folder, name), read the same way as a synced store.
 */
public class LocalDocumentStore extends SyncDocumentStore {

    public LocalDocumentStore(String name, File folder) {
        super(name, folder);
    }
}
