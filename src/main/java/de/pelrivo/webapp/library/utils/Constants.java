package de.pelrivo.webapp.library.utils;

public class Constants {

    // Names of the Cloudant document stores, all kept in the folder Utils.getCloudantStoreFile gives
    public static final String DATA_FILES_STORE_NAME = "datafiles";
    public static final String IMAGES_STORE_NAME = "images";
    public static final String LOCAL_DATA_STORE_NAME = "localdata";
}
