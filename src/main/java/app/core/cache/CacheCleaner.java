/*
 * clean hands both cache directories to deleteContents, which walks each tree depth first.
 */
package app.core.cache;

import android.content.Context;

import java.io.File;

/** Deletes everything under the app's internal and external cache folders, keeping the folders. */
public final class CacheCleaner {

    private CacheCleaner() {
    }

    public static void clean(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        // A null directory or a failed listing both give null, so that call does nothing.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            // Runs after the recursion because a directory deletes only once it is empty; a failed
            // delete is ignored.
            child.delete();
        }
    }
}
