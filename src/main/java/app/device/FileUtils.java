package app.device;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * copy an asset to a file
     * e.g. copyAssetToFile(this, "test.png", Environment.getExternalStorageDirectory() + "/test.png");
     * @param asset example: test.png
     * @param file example: /sdcard/test.png
     */
    public static void copyAssetToFile(Context context, String asset, String file) throws IOException {
        // The parent directory must already exist. If the asset then fails to open, the empty file
        // created here remains.
        File outFile = new File(file);
        if (!outFile.exists())
            outFile.createNewFile();
        // FileOutputStream truncates, so an existing file is replaced.
        try (InputStream in = context.getAssets().open(asset);
             FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }
    }
}
