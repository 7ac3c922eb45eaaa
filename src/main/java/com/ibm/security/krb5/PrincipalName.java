/*
 * Holds a principal name that the Kerberos library parses from its text form, and gives it back as
 * text or as a checked Realm. An empty realm string makes Realm's constructor throw a
 * RealmException.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos principal name, "name@REALM" or "name" without a realm.
 */
public class PrincipalName {

    private final org.apache.kerby.kerberos.kerb.type.base.PrincipalName name;

    public PrincipalName(String name) {
        this.name = new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(name);
    }

    /**
     * @return the realm of this name, or null where it names none
     */
    public Realm getRealm() throws KrbException {
        String realm = name.getRealm();
        return realm == null ? null : new Realm(realm);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
