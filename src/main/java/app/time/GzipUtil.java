/*
 * Gzip helpers: compress turns a string into gzip bytes in memory, and gzipFile and gzipFileTo
 * stream a file on disk into a gzip file. I/O failures are logged or printed, then rethrown
 * unchanged through sneakyThrow, so callers get the checked exception without a throws clause.
 */
package app.time;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static byte[] compress(String str) {
        // Null and empty input both give a zero-length array, not a gzip stream with empty
        // content.
        if ((str == null) || (str.length() <= 0)) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
            gzip.write(str.getBytes("UTF-8"));
            // Closing writes the last deflated block and the gzip trailer into the byte stream, so
            // the bytes must be read only after this call.
            gzip.close();
            return byteArrayOutputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            Log.e("CompressionUtil", "Failed to get byte array containing 'UTF-8' characters from the input", e);
            throw sneakyThrow(e);
        } catch (IOException e) {
            Log.e("CompressionUtil", "Error occurred while compression", e);
            throw sneakyThrow(e);
        }
    }

    public static String gzipFile(String fileName) {
        // For example, "app.log" becomes "app.log.gz" in the same directory, and an existing file
        // with that name is overwritten.
        String outputGzipFile = String.format("%s.gz", fileName);
        gzipFileTo(fileName, outputGzipFile);
        return outputGzipFile;
    }

    public static void gzipFileTo(String fileName, String outputGzipFile) {
        // Resources close in reverse order, so the gzip stream writes its trailer before the file
        // stream under it closes.
        try (FileInputStream fileInput = new FileInputStream(fileName);
             FileOutputStream fileOutput = new FileOutputStream(outputGzipFile);
             GZIPOutputStream gzipOutput = new GZIPOutputStream(fileOutput)) {

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInput.read(buffer)) != -1) {
                gzipOutput.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // Failures are printed and rethrown, so gzipFile returns no path after a failed write.
            e.printStackTrace();
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase T, so this cast checks nothing at runtime and the original exception
        // propagates as is.
        throw (T) thrown;
    }

}
