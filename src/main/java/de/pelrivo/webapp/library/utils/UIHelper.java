package de.pelrivo.webapp.library.utils;

/**
 * The app's screen behaviour; an app hands its own from getUiHelperInternal.
 */
public class UIHelper {
}
