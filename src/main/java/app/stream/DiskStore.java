/*
 * Stores an array of byte blobs per key, one file each under dir, with the key URL-encoded into
 * the file name. put writes an int count, then each blob's int length and bytes, through
 * DataOutputStream; get reads the same layout back. Errors are logged, not thrown: a failed read
 * answers null, and a failed write leaves whatever part was already written.
 */
package app.stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Blobs per key in files under one folder: a count, then each blob's length and bytes.
 */
public class DiskStore {
    public File dir;

    public DiskStore(File dir) {
        this.dir = dir;
    }

    public static class Record {
        public byte[][] streams;

        public Record(byte[][] streams) {
            this.streams = streams;
        }
    }

    private File file(String key) {
        // Encoding turns a key with slashes or other special characters into one flat file name
        // inside dir.
        return new File(dir, URLEncoder.encode(key));
    }

    /** The stored record, or null when there is none or it cannot be read. */
    public Record get(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Example: a file holding 2, then 3 and three bytes, then 0 gives two blobs, the
            // second one empty. A truncated file ends in EOFException, which is an IOException, so
            // the result is null.
            byte[][] blobs = new byte[in.readInt()][];
            for (int i = 0; i < blobs.length; i++) {
                blobs[i] = new byte[in.readInt()];
                in.readFully(blobs[i]);
            }
            return new Record(blobs);
        } catch (IOException e) {
            Logger.warn("DiskStore", e.toString());
            return null;
        }
    }

    public void put(String key, byte[]... blobs) {
        // The folder is made on the first write; mkdirs returns false without failing when the
        // folder exists.
        dir.mkdirs();
        // FileOutputStream replaces the file, so a put overwrites the key's earlier record
        // entirely.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
            out.writeInt(blobs.length);
            for (byte[] blob : blobs) {
                out.writeInt(blob.length);
                out.write(blob);
            }
        } catch (IOException e) {
            Logger.warn("DiskStore", e.toString());
        }
    }
}
