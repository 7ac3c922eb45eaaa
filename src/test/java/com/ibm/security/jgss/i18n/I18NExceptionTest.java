/*
 * Checks that I18NException throws GSSException with the given major and minor codes and the
 * resource text formatted with its arguments. It also checks that an unknown key is used as the
 * text itself, for both GSSException and IllegalArgumentException.
 */
package com.ibm.security.jgss.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class I18NExceptionTest {

    @Test
    public void gssExceptionCarriesCodesAndFormattedResourceText() {
        GSSException e = assertThrows(GSSException.class, () -> I18NException.throwGSSException(
            GSSException.DEFECTIVE_TOKEN, 3, "test.token", new Object[] { "AP-REQ", 12 }));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        assertEquals(3, e.getMinor());
        // The resource for test.token must place both arguments in this text.
        assertEquals("Token AP-REQ of 12 bytes", e.getMinorString());

        e = assertThrows(GSSException.class,
            () -> I18NException.throwGSSException(GSSException.FAILURE, 0, "no.such.key"));
        assertEquals("no.such.key", e.getMinorString());
        assertEquals("no.such.key", assertThrows(IllegalArgumentException.class,
            () -> I18NException.throwIllegalArgumentException("no.such.key")).getMessage());
    }
}
