/*
 * Derives a file's extension from its name alone.
 */
package com.syronia.thedocumentconverter.converter;

import java.io.File;

public class FileUtil {

    // The part of the file's name after its last '.', or null where there is none.
    public String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For "a.tar.gz" dot is 5, giving "gz"; a name ending in '.' gives an empty string.
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
