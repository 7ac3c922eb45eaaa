/*
 * A checked exception that carries a Kerberos error code next to its message. Callers either give
 * the code and text directly or wrap an exception from the Kerberos library, whose code is copied;
 * any other cause leaves the code at 0.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;

/**
 * A Kerberos error, with the Kerberos error code where there is one.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * Converts an exception of the Kerberos library, keeping its error code.
     */
    public KrbException(Exception cause) {
        super(cause.toString(), cause);
        KrbErrorCode code = cause instanceof org.apache.kerby.kerberos.kerb.KrbException
            ? ((org.apache.kerby.kerberos.kerb.KrbException) cause).getKrbErrorCode() : null;
        this.returnCode = code == null ? 0 : code.getValue();
    }

    public int returnCode() {
        return returnCode;
    }
}
