package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;

/**
 * The options of an AP-REQ.
 */
public class APOptions extends ApOptions {
}
