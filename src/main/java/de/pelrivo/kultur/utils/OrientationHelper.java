/*
 * Subclasses the library UIHelper without adding or overriding anything.
 */
package de.pelrivo.kultur.utils;

import de.pelrivo.webapp.library.utils.UIHelper;

public class OrientationHelper extends UIHelper {
}
