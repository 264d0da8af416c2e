/*
 * Single hook an implementation can use to send filler output over an idle stream.
 */
package org.obredor.atlaskerb.connector.crowdserver;

public interface CrowdSocketKeepalive {
    public void keepalive();
}
