/*
 * Builds a Kerby checksum by setting its type field as a raw integer, so a type number that has no
 * named constant can still be carried.
 */
package com.ibm.security.krb5;

/**
 * A checksum of any type number, including the GSS-API authenticator
 * checksum type 0x8003 that the Kerberos library has no name for.
 */
public class Checksum extends org.apache.kerby.kerberos.kerb.type.base.CheckSum {

    public Checksum(byte[] checksum, int type) {
        setFieldAsInt(CheckSumField.CKSUM_TYPE, type);
        setChecksum(checksum);
    }
}
