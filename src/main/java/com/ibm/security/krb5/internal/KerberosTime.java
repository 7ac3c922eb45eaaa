/*
 * A library Kerberos time in milliseconds, with a clock-based factory and the sub-second part
 * given in microseconds.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, kept to the millisecond.
 */
public class KerberosTime extends org.apache.kerby.kerberos.kerb.type.KerberosTime {

    public KerberosTime(long time) {
        super(time);
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    /**
     * @return the microseconds within the second of this time
     */
    public int getMicroSeconds() {
        // For example, 1234567 ms gives 567 * 1000 = 567000.
        return (int) (getTime() % 1000) * 1000;
    }
}
