package org.obredor.samllib.spi;

import java.io.Serializable;

/**
 * What the service provider remembers about an AuthnRequest it sent, stored under the request's ID
 * until the answering Response arrives. Kept in replicated caches, so it is serializable.
 */
public class AuthnState implements Serializable {
    private static final long serialVersionUID = 1L;
}
