/*
 * Extracts every entry of a zip file into a target folder and creates directories as needed. The
 * constructor only stores the two paths; UnZipFile does the work and throws IOException on the
 * first read or write failure.
 */
package com.dralania.ringtoneremix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private final String zipFile;
    private final String location;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void UnZipFile() throws IOException {
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                File target = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created first because a file entry may come before its folder
                // entry, or without one.
                target.getParentFile().mkdirs();
                FileOutputStream output = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the current entry, so each pass of the outer loop
                // copies one entry in chunks of up to 1024 bytes.
                while ((length = zipInput.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.close();
            }
        } finally {
            // Closing in finally releases the zip file even when a copy throws.
            zipInput.close();
        }
    }
}
