/*
 * Holds one package-private static string constant, named text.
 */
package com.ibm.security;

public class StringConstants {
    final static transient String text = "";
}
