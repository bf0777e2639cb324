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
    public static boolean writeTxtToFile(String text, String folderPath, String fileName) {
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        File file = new File(folderPath + fileName);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            writer.write(text + "\r\n");
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
