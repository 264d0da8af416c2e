package org.evletor.serberuhs.keytab;

/**
 * One keytab entry without its key: principal parts, encryption type and key version.
 */
public class KeytabInfo {
    private final String servicePart;
    private final String hostPart;
    private final String realm;
    private final int encType;
    private final int kvno;

    public KeytabInfo(String servicePart, String hostPart, String realm, int encType, int kvno) {
        this.servicePart = servicePart;
        this.hostPart = hostPart;
        this.realm = realm;
        this.encType = encType;
        this.kvno = kvno;
    }

    public String getServicePart() {
        return servicePart;
    }

    /**
     * Null for a one-part principal such as "user@REALM".
     */
    public String getHostPart() {
        return hostPart;
    }

    public String getRealm() {
        return realm;
    }

    public int getEncType() {
        return encType;
    }

    public int getKvno() {
        return kvno;
    }
}
