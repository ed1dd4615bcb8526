package com.dornemex.eas.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the host's data packer: packed data is a zip archive holding the bytes as its
 * one entry; unpacking data that is no such archive fails with an IOException.
 */
public final class DataZipUtils {
    private DataZipUtils() {
    }

    public static byte[] unpack(byte[] packed) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(packed))) {
            if (zip.getNextEntry() == null) {
                throw new IOException("not packed data");
            }
            return zip.readAllBytes();
        }
    }
}
