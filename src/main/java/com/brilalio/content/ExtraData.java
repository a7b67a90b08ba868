/*
 * Ties a source URL to a file path resolved through the manager, and offers the disk operations on
 * that file: check it, delete it, build a download request and guess its MIME type. Managers read
 * the two flags to decide whether an update downloads the file.
 */
package com.brilalio.content;

import android.content.Context;

import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import org.weltalor.download.DiskDownload;
import org.weltalor.util.IOUtils;

/**
 * A file that a manager or element needs besides the main data (an image, a CSS file, an
 * attachment): where it is downloaded from and where it is stored.
 */
public class ExtraData implements Serializable {
    private static final long serialVersionUID = -1675520046478367352L;

    /**
     * Path inside location; managers and elements key their extra data by it.
     */
    public final String filepath;
    public final int location;

    private final URL url;
    /**
     * Not serialized: a deserialized ExtraData has a null context, which existsFile, deleteFile
     * and getDownloadRequest then pass on.
     */
    private final transient Context context;

    /**
     * Defaults: the file is included in updates and is not downloaded again once stored.
     */
    private boolean includedInManagerUpdate = true;
    private boolean overwritesExistingFile = false;

    public ExtraData(URL url, IUpdatableManager<?> manager, String filename) {
        this.url = url;
        this.context = manager.getContext();
        // The manager turns the bare filename into the stored path once, at construction.
        this.filepath = manager.getPathForExtraDataFile(filename);
        this.location = manager.getExtraDataLocation();
    }

    /**
     * The last path component of the URL, with every character but letters, digits, '.', '-'
     * and '_' replaced by '_'. For example "http://a.b/img/my pic.jpg" gives "my_pic.jpg".
     */
    public static String SecureFilenameFromURL(String url) {
        // With no '/' the whole string is kept, and a trailing '/' leaves an empty name. A query
        // stays part of the name: "x.jpg?v=2" becomes "x.jpg_v_2".
        String name = url.substring(url.lastIndexOf('/') + 1);
        // Each other character is replaced on its own, so "my%20pic.jpg" gives "my_20pic.jpg" and
        // every non-ASCII letter also becomes '_'.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Whether the manager's update downloads this file.
     */
    public boolean isIncludedInManagerUpdate() { return includedInManagerUpdate; }
    public void setIncludedInManagerUpdate(boolean includedInManagerUpdate) {
        this.includedInManagerUpdate = includedInManagerUpdate;
    }

    /**
     * Whether an update downloads the file again when it is already stored.
     */
    public boolean overwritesExistingFile() { return overwritesExistingFile; }
    public void setOverwritesExistingFile(boolean overwritesExistingFile) {
        this.overwritesExistingFile = overwritesExistingFile;
    }

    public boolean existsFile() {
        return IOUtils.GetFile(location, filepath, context).exists();
    }

    public void deleteFile() {
        IOUtils.DeleteFile(location, filepath, context);
    }

    /**
     * A request that downloads the file to filepath in location.
     */
    public DiskDownload.Request getDownloadRequest() {
        return new DiskDownload.Request(url, context, location, filepath);
    }

    /**
     * @return the MIME type that the file name suggests, or null
     */
    public String guessedMimeContentType() {
        // Decided from the file extension alone; an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(filepath);
    }
}
