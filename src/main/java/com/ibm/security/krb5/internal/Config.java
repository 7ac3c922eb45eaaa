/*
 * Reads the whole configuration file once, in getInstance, and keeps its lines; getDefaultRealm
 * then scans them, remembering the last section header seen. A read failure becomes a KrbException
 * with code 0, since an IOException carries no Kerberos code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The Kerberos configuration: the krb5.conf named by the system property
 * java.security.krb5.conf, else /etc/krb5.conf.
 */
public class Config {

    private static final String CONFIG_PROPERTY = "java.security.krb5.conf";
    private static final String DEFAULT_CONFIG = "/etc/krb5.conf";

    private final List<String> lines;

    private Config(List<String> lines) {
        this.lines = lines;
    }

    public static Config getInstance() throws KrbException {
        String file = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG);
        try {
            return new Config(Files.readAllLines(Paths.get(file)));
        } catch (IOException e) {
            throw new KrbException(e);
        }
    }

    /**
     * @return the default_realm of the [libdefaults] section
     */
    public String getDefaultRealm() throws KrbException {
        String section = "";
        for (String line : lines) {
            String text = line.trim();
            if (text.startsWith("[")) {
                section = text;
            } else if (section.equals("[libdefaults]") && text.startsWith("default_realm")) {
                // Only a key exactly equal to default_realm counts: default_realm = EXAMPLE.COM
                // gives EXAMPLE.COM, while default_realms = X is skipped. The first match wins,
                // and the header must read [libdefaults] exactly after trimming.
                int equals = text.indexOf('=');
                if (equals > 0 && text.substring(0, equals).trim().equals("default_realm")) {
                    return text.substring(equals + 1).trim();
                }
            }
        }
        throw new KrbException(0, "no default_realm in the Kerberos configuration");
    }
}
