/*
 * Describes the Kerberos encryption types the plugin knows, each with a canonical name, a ktpass
 * name, a display label, a bit mask and a numeric enctype. getKnownEncryptionTypes builds the
 * fixed table, and byEncType looks entries up in it.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates an encryption type
 * <p/>
 * name ktpass   mask   enctype
 * "des-cbc-crc",      "des-cbc-crc",      0x0001, 0x0001
 * "des-cbc-md5",      "des-cbc-md5",      0x0002, 0x0003
 * "rc4-hmac",         "rc4-hmac-nt",      0x0004, 0x0017
 * "aes128-cts-hmac-sha1-96", "aes128-sha1", 0x0008, 0x0011
 * "aes256-cts-hmac-sha1-96", "aes256-sha1", 0x0010, 0x0012
 */

public class EncryptionType {

    private final String humanReadableName;
    private String name;
    private final String ktpassName;
    private int mask;
    private int enctype;
    private final String kerberosKeyName;

    public EncryptionType(String name, String ktpassName, String humanReadableName, int mask, int enctype, String kerberosKeyName) {
        this.humanReadableName = humanReadableName;
        // Both names are stored upper-cased, so "rc4-hmac" with ktpass name "rc4-hmac-nt" becomes
        // RC4-HMAC and RC4-HMAC-NT.
        this.name = name.toUpperCase();
        this.ktpassName = ktpassName.toUpperCase();
        this.mask = mask;
        this.enctype = enctype;
        this.kerberosKeyName = kerberosKeyName;
    }

    public String getName() {
        return name;
    }

    public String getKtpassName() {
        return ktpassName;
    }

    public int getMask() {
        return mask;
    }

    public int getEnctype() {
        return enctype;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }

    /**
     * Builds a new list on every call. The masks 1, 2, 4, 8 and 16 are distinct bits, so they can
     * be OR-ed together; RC4 plus AES 256, for example, gives 20. Only the two DES entries have no
     * key name.
     */
    public static List<EncryptionType> getKnownEncryptionTypes() {
        List<EncryptionType> encryptionTypes = new ArrayList<>();
        encryptionTypes.add(new EncryptionType("des-cbc-crc", "des-cbc-crc", "DES CRC", 1, 1, null));
        encryptionTypes.add(new EncryptionType("des-cbc-md5", "des-cbc-md5", "DES MD5", 2, 3, null));
        encryptionTypes.add(new EncryptionType("rc4-hmac", "rc4-hmac-nt", "RC4-HMAC", 4, 23, "ArcFourHmac"));
        encryptionTypes.add(new EncryptionType("aes128-cts-hmac-sha1-96", "aes128-sha1", "AES 128", 8, 17, "AES128"));
        encryptionTypes.add(new EncryptionType("aes256-cts-hmac-sha1-96", "aes256-sha1", "AES 256", 16, 18, "AES256"));
        return encryptionTypes;
    }

    /**
     * Does a linear scan of a freshly built table. An unmatched number such as 5 returns null, so
     * callers must check the result.
     */
    public static EncryptionType byEncType(int encType) {
        for (EncryptionType encryptionType : getKnownEncryptionTypes()) {
            if (encryptionType.getEnctype() == encType) {
                return encryptionType;
            }
        }
        return null;
    }

    public String getKerberosKeyName() {
        return kerberosKeyName;
    }
}
