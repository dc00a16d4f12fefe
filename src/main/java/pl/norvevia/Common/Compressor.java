/*
 * Wraps GZIP streams around in-memory byte arrays. Compress pushes a slice of the input through a
 * GZIPOutputStream into a growing buffer, and Decompress reads a GZIP slice back in 8192-byte
 * chunks. CommonFunctions.loadConfig decompresses the decrypted configuration this way.
 */
package pl.norvevia.Common;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of frames and of the shared configuration. Returns null on an error, as
 * RijndaelCryptor does.
 */
public class Compressor {
    private static final String TAG = "KOIOS_CONTROL_COMPRESSOR";

    public static byte[] Compress(byte[] data, int offset, int length) {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(result);
            gzip.write(data, offset, length);
            // Closing finishes the stream and writes the GZIP trailer, so the bytes must be taken
            // only after it.
            gzip.close();
            return result.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Compress", e);
            return null;
        }
    }

    public static byte[] Decompress(byte[] data, int offset, int length) {
        try {
            // The GZIP header is read here, so a slice that is not GZIP fails at once with an
            // IOException.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = gzip.read(buffer)) > 0) {
                result.write(buffer, 0, count);
            }
            gzip.close();
            return result.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Decompress", e);
            return null;
        }
    }
}
