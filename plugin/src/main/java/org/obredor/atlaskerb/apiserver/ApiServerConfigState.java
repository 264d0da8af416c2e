/*
 * Immutable snapshot of the API server settings; ApiServer compares state ids to decide whether to
 * rebuild.
 */
package org.obredor.atlaskerb.apiserver;

public class ApiServerConfigState {
    //Can be used to detect if config has changed
    final String stateId;
    final boolean enabled;
    final String address;
    final int port;

    ApiServerConfigState(String stateId, boolean enabled, String address, int port) {
        this.stateId = stateId;
        this.enabled = enabled;
        this.address = address;
        this.port = port;
    }

    public String getStateId() {
        return stateId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Null-safe: a null state id matches only a null argument, never a stored UUID.
     */
    public boolean isCurrent(String other) {
        if (getStateId()==null) {
            return other==null;
        }
        return getStateId().equals(other);
    }
}
