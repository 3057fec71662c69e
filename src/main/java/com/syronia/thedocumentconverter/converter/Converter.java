/*
 * Plain holder for one conversion's input file, output file, API name and start time.
 */
package com.syronia.thedocumentconverter.converter;

import java.io.File;

public class Converter {

    public File fromFile;
    public File toFile;
    public String api;
    // Epoch milliseconds, taken when the Converter is made.
    public long startTime = System.currentTimeMillis();
}
