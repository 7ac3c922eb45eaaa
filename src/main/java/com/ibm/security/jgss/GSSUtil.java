/*
 * Reads mechanism settings from system properties; is2478Behavior is true only when the property
 * is set to "true", in any case.
 */
package com.ibm.security.jgss;

/**
 * Settings of the GSS-API mechanisms.
 */
public class GSSUtil {

    /** boolean system property: RC4-HMAC tokens key their body's cipher with the encrypted sequence number */
    static final String RFC2478_PROPERTY = "com.ibm.security.jgss.rfc2478";

    private GSSUtil() {
    }

    public static boolean is2478Behavior() {
        return Boolean.getBoolean(RFC2478_PROPERTY);
    }
}
