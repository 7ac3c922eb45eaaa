/*
 * Builds the text of GSSException and IllegalArgumentException from a message key looked up in the
 * bundle, filling in arguments with MessageFormat when any are given.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text comes from the message resources.
 */
public class I18NException {

    private I18NException() {
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, format(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(format(key, null));
    }

    private static String format(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // Without arguments the text is used as it stands, so braces or apostrophes in it stay
        // literal instead of being read as MessageFormat pattern syntax.
        return args == null ? text : MessageFormat.format(text, args);
    }
}
