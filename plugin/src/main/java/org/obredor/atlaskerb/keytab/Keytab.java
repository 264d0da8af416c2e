/*
 * Reads and writes keytab data as a list of KeytabEntry objects. Input is first buffered whole
 * into memory, and two leading version bytes are passed over. After that, each entry is a signed
 * 32-bit length followed by a record holding a principal name, timestamp, key version, encryption
 * type and length-prefixed key bytes. Writing mirrors this layout: each entry is serialized to its
 * own byte array so its length can be written first, and the whole result is built in memory
 * before a single write to the caller's stream. Strings use US-ASCII with 16-bit length prefixes.
 */
package org.obredor.atlaskerb.keytab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Keytab {
    /**
     * Read keytab file.
     *
     * @param file keytab file.
     * @return list of keytab entries.
     * @throws IOException if error occurs while reading from file.
     */
    public List<KeytabEntry> read(File file) throws IOException {
        // The stream opened here is closed in the finally block even when parsing throws; the
        // InputStream overload leaves closing to the caller.
        FileInputStream is = new FileInputStream(file);
        try {
            return parse(is);
        } finally {
            is.close();
        }
    }

    /**
     * Read keytab file.
     *
     * @param inputStream input stream of the keytab file.
     * @return list of keytab entries.
     * @throws IOException if error occurs while reading from file.
     */
    public List<KeytabEntry> read(InputStream inputStream) throws IOException {
        return parse(inputStream);
    }

    private List<KeytabEntry> parse(InputStream is) throws IOException {
        List<KeytabEntry> entries = new ArrayList<KeytabEntry>();
        // Buffering the whole input makes available() report exactly the bytes left, which the
        // loop condition and checkLength rely on.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(toByteArray(is)));
        readVersion(in);
        while (in.available() > 0) {
            int size = in.readInt();
            if (size == 0) {
                // a zero size ends the list of entries
                break;
            } else if (size > 0) {
                // Rejects a size larger than what remains, so a truncated file ends in an
                // EOFException instead of a short record.
                checkLength(size, in);
                byte[] record = new byte[size];
                in.read(record);
                entries.add(parseRecord(record));
            } else {
                // negative size: discard that many bytes and continue with the next entry
                in.skip(-(long) size);
            }
        }
        return entries;
    }

    private KeytabEntry parseRecord(byte[] record) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

        PrincipalName principalName = readPrincipalName(input);
        int timestamp = input.readInt();
        int keyVersion = input.readUnsignedByte();
        short encType = input.readShort();

        // Read as a signed short, so a length above 32767 comes out negative and checkLength
        // rejects it.
        int keyLength = input.readShort();
        checkLength(keyLength, input);
        byte[] keyContents = new byte[keyLength];
        input.read(keyContents);
        // A trailing 32-bit version replaces the one-byte value when present and positive; for
        // example byte 0 followed by 300 yields version 300, while a record ending right after the
        // key keeps the byte.
        if (input.available() >= 4) {
            int newVersion = input.readInt();
            if (newVersion > 0) keyVersion = newVersion;
        }
        return new KeytabEntry(principalName, timestamp, keyVersion, encType, keyContents);
    }

    private PrincipalName readPrincipalName(DataInputStream input) throws IOException {
        // The count covers only the components; the realm is read separately before them.
        int numComponents = input.readShort();
        String realm = readData(input);
        List<String> components = new ArrayList<String>();
        for (int i = 0; i < numComponents; i++) {
            components.add(readData(input));
        }
        int nameType = input.readInt();
        return new PrincipalName(realm, components, nameType);
    }

    private String readData(DataInputStream input) throws IOException {
        short size = input.readShort();
        checkLength(size, input);
        byte[] bytes = new byte[size];
        input.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Lengths from zero up to the bytes remaining pass; anything else throws EOFException.
     */
    private static void checkLength(int length, DataInputStream input) throws IOException {
        if (length < 0 || length > input.available()) {
            throw new EOFException("Invalid keytab length: " + length);
        }
    }

    /**
     * Consumes the first two bytes; parse does not inspect them.
     */
    private byte[] readVersion(InputStream in) throws IOException {
        byte[] version = new byte[2];
        in.read(version, 0, version.length);
        return version;
    }

    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(is, output);
        return output.toByteArray();
    }

    private long copy(InputStream is, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        long count = 0;
        int n = 0;
        while (-1 != (n = is.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Write keytab file.
     *
     * @param entries list of keytab entries
     * @param out     output stream
     * @throws IOException if error occurs when writing to the output stream.
     */
    public void write(List<KeytabEntry> entries, OutputStream out) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bout);
        writeVersion(output);
        for (KeytabEntry entry : entries) {
            byte[] record = toBytes(entry);
            output.writeInt(record.length);
            output.write(record);
        }
        // Nothing reaches out until every entry has been serialized, and out is neither flushed
        // nor closed here.
        out.write(bout.toByteArray());
    }

    private byte[] toBytes(KeytabEntry entry) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bout);
        writePrincipalName(entry.getPrincipalName(), output);
        output.writeInt(entry.getTimestamp());
        // Versions below 128 fit the single byte; larger ones write 0 here and the full value in
        // the trailing int below, which parseRecord reads back as the version.
        output.write(entry.getKeyVersion() < 128 ? entry.getKeyVersion() : 0);
        output.writeShort(entry.getEncType());
        output.writeShort(entry.getKeyContents().length);
        output.write(entry.getKeyContents());
        if (entry.getKeyVersion() >= 128) {
            output.writeInt(entry.getKeyVersion());
        }
        return bout.toByteArray();
    }

    private void writePrincipalName(PrincipalName principalName, DataOutputStream output) throws IOException {
        output.writeShort(principalName.getComponents().size());
        writeData(principalName.getRealm(), output);
        for (String component : principalName.getComponents()) {
            writeData(component, output);
        }
        output.writeInt(principalName.getNameType());
    }

    private void writeData(String data, DataOutputStream output) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private void writeVersion(DataOutputStream output) throws IOException {
        // Two header bytes that readVersion passes over on input.
        output.write(new byte[]{0x05, 0x02});
    }
}
