/*
 * A KrbException for an invalid realm name, always with return code 0.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that is not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(String message) {
        super(0, message);
    }
}
