/*
 * File helpers for the rolling debug log. getLogFilePath reads the current file of the root
 * logger's DebugLog appender. getRolledLogFiles lists the files in that directory whose path
 * starts with this path, oldest first. appendFiles can merge such a list into one file, such as a
 * temp file from createTempLogFile.
 */
package app.time;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.dalvador.client.SavvyConnectApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.LoggerFactory;

public class LogFileUtil {

    public static void appendFiles(File mergedFile, ArrayList<String> files) {
        // Append mode keeps the existing content of mergedFile. Files are copied in list order,
        // and the first unreadable file ends the copy, leaving whatever was already written.
        try (FileOutputStream out = new FileOutputStream(mergedFile, true)) {
            byte[] buffer = new byte[1024];
            int bytesRead;

            for (String file : files) {
                File f = new File(file);
                try (FileInputStream in = new FileInputStream(f)) {
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will attempt to delete the specified file.  It will swallow any exceptions.
     */
    public static void deleteFile(String filename) {
        File fileToDelete;
        try {
            fileToDelete = new File(filename);
            // The boolean result of delete is dropped, so a file that cannot be removed goes
            // unnoticed.
            fileToDelete.delete();
        } catch (Exception e) {
            // ignored
        }
    }

    public static String getLogFilePath() {
        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // If the root logger has no appender named DebugLog, getAppender returns null and getFile
        // throws.
        RollingFileAppender logFile = (RollingFileAppender) rootLogger.getAppender("DebugLog");
        return logFile.getFile();
    }

    public static ArrayList<String> getRolledLogFiles() {

        String currentLogFilePath = LogFileUtil.getLogFilePath();
        File currentLogFile = new File(currentLogFilePath);
        File dir = currentLogFile.getParentFile();
        if (dir != null) {

            // The current log file is also listed, because the pattern allows an empty suffix.
            File[] files = dir.listFiles((dir1, name) -> matchesLogPattern(currentLogFilePath, dir1, name));

            if (files != null && files.length > 0) {
                ArrayList<String> fileArrayList = new ArrayList<>();
                for (File file : files) {
                    fileArrayList.add(file.getPath());
                }
                sortByModified(fileArrayList);
                return fileArrayList;
            }
        }
        // The result is null, not an empty list, when the log has no parent directory or no file
        // matches.
        return null;
    }

    private static int compareLastModified(String fil1, String fil2) {
        File file1 = new File(fil1);
        File file2 = new File(fil2);
        // Sorts by ascending modification time; files that no longer exist report zero and sort
        // first.
        return Long.compare(file1.lastModified(), file2.lastModified());
    }

    public static File createTempLogFile() {
        File result;
        try {
            // Creates an empty file named temp_, then random digits, then .log, in the app cache
            // directory; the result is null if that fails.
            result = File.createTempFile("temp_", ".log", SavvyConnectApplication.getAppContext().getCacheDir());
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    private static boolean matchesLogPattern(String currentLogFilePath, File dir, String name) {
        String fullPath = dir + "/" + name;
        // The path is used as a regex prefix. With a current path of /logs/debug.log, the entry
        // debug.log.1 gives /logs/debug.log.1, which matches.
        return fullPath.matches(currentLogFilePath + ".*");
    }

    private static void sortByModified(ArrayList<String> fileArrayList) {
        if (fileArrayList != null) {
            // sort files based on last modified
            Collections.sort(fileArrayList, LogFileUtil::compareLastModified);
        }
    }

}
