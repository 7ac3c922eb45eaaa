/*
 * A library realm whose constructor rejects a null or empty name with RealmException.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm extends org.apache.kerby.kerberos.kerb.type.base.Realm {

    public Realm(String name) throws RealmException {
        // Java allows no statement before super, so the check runs inside its argument.
        super(check(name));
    }

    private static String check(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException("empty realm name");
        }
        return name;
    }
}
