/*
 * Maps an int location and a relative path to a File or an InputStream, and builds copy, delete
 * and string helpers on top. GetFile covers the file locations only, while GetInputStream adds the
 * assets. Reading therefore works for every location, but anything that needs a File throws
 * IllegalArgumentException for the assets. Copying and reading share one 8 KB loop.
 */
package org.weltalor.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files by location and path. Locations: 16 the app's assets (read only), 256 the app's files
 * folder, 4096 the external storage.
 */
public final class IOUtils {

    private IOUtils() {}

    /**
     * @throws IllegalArgumentException for the assets, which are no files
     */
    public static File GetFile(int location, String path, Context context) {
        switch(location) {
            case 256:
                // The path is resolved under the folder, so it may name subfolders.
                return new File(context.getFilesDir(), path);
            case 4096:
                return new File(Environment.getExternalStorageDirectory(), path);
            default:
                throw new IllegalArgumentException("No file for location " + location);
        }
    }

    public static InputStream GetInputStream(int location, String path, Context context) throws IOException {
        if(location == 16) {
            return context.getAssets().open(path);
        }
        // Any other location reaches GetFile, which throws for it.
        return new FileInputStream(GetFile(location, path, context));
    }

    /**
     * Copies a file to another path in the same location, replacing what is there.
     */
    public static void CopyFile(int location, String fromPath, String toPath, Context context) throws IOException {
        // For location 16 the input opens, then GetFile throws for toPath, and the outer finally
        // closes the input.
        InputStream in = GetInputStream(location, fromPath, context);
        try {
            // The nested finally blocks close the output first and then the input, even when the
            // copy fails.
            OutputStream out = new FileOutputStream(GetFile(location, toPath, context));
            try {
                Copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean DeleteFile(int location, String path, Context context) {
        return GetFile(location, path, context).delete();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean DeleteFileRecursive(int location, String path, Context context) {
        return DeleteRecursive(GetFile(location, path, context));
    }

    private static boolean DeleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if(children != null) {
            for(File child : children) {
                DeleteRecursive(child);
            }
        }
        // The children's results are ignored, but a folder that still holds anything cannot be
        // deleted, so a failed child shows up as false here.
        return file.delete();
    }

    public static boolean IsExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The text after the last dot of the last path component, or "" if it has none:
     * "a/b/pic.JPG" gives "JPG".
     */
    public static String Extension(String path) {
        String name = LastPathComponent(path);
        int dot = name.lastIndexOf('.');
        // A name with no dot gives ""; ".profile" gives "profile" and "a.tar.gz" gives "gz".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The text after the last '/': "http://a.b/c/feed.xml" gives "feed.xml".
     */
    public static String LastPathComponent(String path) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/' gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String InputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Copy(is, out);
        } finally {
            is.close();
        }
        // Decoding happens only after the whole stream is read, so multi-byte characters split
        // across buffers stay intact.
        return out.toString("UTF-8");
    }

    private static void Copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
