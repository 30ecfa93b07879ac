package ir.valsanor.fiza.Helpers;

import java.io.File;

public class FileHelper {

    /**
     * Deletes the directory with everything under it. A directory that does not exist is left
     * alone.
     */
    public static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        }
        directory.delete();
    }
}
