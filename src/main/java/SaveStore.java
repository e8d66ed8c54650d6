/*
 * Reads bundled resources and keeps saved data in one MIDP record store, using slot numbers as
 * record ids. Each record method opens the store, performs one operation and closes it, leaving
 * the store field null between calls. The other helpers pack and unpack integers: readIntAt,
 * encodeInt and readShort put the low byte first, and readInt puts the high byte first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    public RecordStore store = null;
    public static String storeName = "bk24";

    public final InputStream openResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    public final byte[] readWholeResource(String path) {
        byte[] data = null;
        try {
            InputStream stream = openResource(path);
            // Reads into a 5400-byte buffer that doubles when full. A 6000-byte resource fills it,
            // grows it to 10800 and ends with offset 6000. Returns null on any failure.
            byte[] buf = new byte[5400];
            int offset = 0;
            int bytesRead;
            while ((bytesRead = stream.read(buf, offset, buf.length - offset)) >= 0) {
                offset += bytesRead;
                if (offset == buf.length) {
                    byte[] larger = new byte[offset * 2];
                    System.arraycopy(buf, 0, larger, 0, offset);
                    buf = larger;
                }
            }
            data = new byte[offset];
            System.arraycopy(buf, 0, data, 0, offset);
            stream.close();
        } catch (Exception e) {
        }
        return data;
    }

    public final void writeRecord(byte slot, byte[] data) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1, so padding with one-byte records until there are slot records
            // lets setRecord(slot) succeed, provided the ids run 1 to n.
            while (store.getNumRecords() < slot) {
                store.addRecord(new byte[1], 0, 1);
            }
            store.setRecord(slot, data, 0, data.length);
        } catch (RecordStoreException e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    public final byte[] readRecord(int slot) {
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // A slot past the last record yields null.
            if (store.getNumRecords() >= slot) {
                data = store.getRecord(slot);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
        return data;
    }

    public final void clearRecord(int slot) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() >= slot) {
                // Clearing overwrites the record with one zero byte rather than deleting it, so
                // the slot still exists.
                store.setRecord(slot, new byte[1], 0, 1);
            }
        } catch (RecordStoreException e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    public final int readIntAt(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16) | ((data[offset + 3] & 255) << 24);
    }

    public final byte[] encodeInt(int val) {
        byte[] data = new byte[4];
        data[0] = (byte) (val & 255);
        data[1] = (byte) ((val >> 8) & 255);
        data[2] = (byte) ((val >> 16) & 255);
        data[3] = (byte) ((val >> 24) & 255);
        return data;
    }

    public final int readInt(InputStream in) {
        int value = 0;
        try {
            value = ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
        } catch (IOException e) {
        }
        return value;
    }

    public final short readShort(InputStream in) {
        // At end of stream each read gives -1, which masks to 255, so the result is also -1.
        short value = -1;
        try {
            value = (short) ((in.read() & 255) | ((in.read() & 255) << 8));
        } catch (IOException e) {
        }
        return value;
    }
}
