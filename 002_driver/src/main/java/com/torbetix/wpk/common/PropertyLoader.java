/*
 * Reads a properties file into a new Properties object and writes one back over a file; both turn
 * an IOException into an UncheckedIOException.
 */
package com.torbetix.wpk.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads and rewrites properties files such as the firmware meta file.
 */
public final class PropertyLoader {

    private PropertyLoader() {
    }

    public static Properties loadPropertyFile(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // Callers need no throws clause; the original exception stays as the cause.
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static void updatePropertyFile(Properties properties, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole file is replaced, so comments and entry order it had are not kept.
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
