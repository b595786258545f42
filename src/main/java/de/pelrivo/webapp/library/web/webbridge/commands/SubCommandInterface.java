package de.pelrivo.webapp.library.web.webbridge.commands;

public interface SubCommandInterface {

    /**
     * A value read from JSON as text: null stays null, anything else its string form.
     */
    static String convertToString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
