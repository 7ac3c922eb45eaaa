/*
 * Loads the message bundle once, when the class initializes, and serves its texts through one
 * shared instance.
 */
package com.ibm.security.jgss.i18n;

import java.util.ResourceBundle;

/**
 * Gives the texts of this library's messages from its resource bundle.
 */
public class PropertyResource {

    private static final String GENERAL_BUNDLE = "com.ibm.security.jgss.i18n.Messages";

    /**
     * getBundle throws MissingResourceException when the bundle can't be found, which makes class
     * initialization fail.
     */
    private static final PropertyResource GENERAL_INSTANCE =
        new PropertyResource(ResourceBundle.getBundle(GENERAL_BUNDLE));

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static PropertyResource getGeneralInstance() {
        return GENERAL_INSTANCE;
    }

    /**
     * Answers the text for the key, or the key itself where the bundle has none.
     */
    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
