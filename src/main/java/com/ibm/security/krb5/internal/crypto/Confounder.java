/*
 * Fills new arrays of the requested length from one shared SecureRandom; zero gives an empty array
 * and a negative length throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders for the tokens.
 */
public class Confounder {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Confounder() {
    }

    public static byte[] generate(int length) {
        byte[] confounder = new byte[length];
        RANDOM.nextBytes(confounder);
        return confounder;
    }
}
