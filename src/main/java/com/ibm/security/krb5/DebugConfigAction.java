/*
 * Returns the debug system property's value, or null when it is unset; being a PrivilegedAction,
 * it can be run through doPrivileged.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug configuration system property that Krb5Debug uses.
 */
class DebugConfigAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.krb5.Krb5Debug";

    public String run() {
        return System.getProperty(PROPERTY);
    }
}
