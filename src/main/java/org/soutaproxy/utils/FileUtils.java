package org.soutaproxy.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of root mode (the debug log of the main screen).
 */
public class FileUtils {

    /** Appends the text as one line to folderPath + fileName, creating the folder and file. */
    public static void writeTxtToFile(String text, String folderPath, String fileName) {
        new File(folderPath).mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(folderPath + fileName, true), StandardCharsets.UTF_8)) {
            writer.write(text + "\r\n");
        } catch (IOException ignored) {
        }
    }
}
