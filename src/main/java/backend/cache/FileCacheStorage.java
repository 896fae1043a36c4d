/*
 * Maps a URL to its cache file: the given folder, with the URL's MD5Utils.MD5 as the file name.
 */
package backend.cache;

import backend.net.MD5Utils;

import java.io.File;

/**
 * Downloads are kept in one folder, each under the MD5 of its URL.
 */
public class FileCacheStorage {

    public static File getCacheFile(String cacheDir, String url) {
        return new File(cacheDir, MD5Utils.MD5(url));
    }

}
