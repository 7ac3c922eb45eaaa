/*
 * Bundles a service ticket with its client and server principals and its session key; each field
 * is set once by the constructor, which accepts nulls, and each getter returns the stored object
 * itself.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;

/**
 * A service ticket with its client, server and session key.
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
