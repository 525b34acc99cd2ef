/*
 * Hides the library's disk cache behind a class of the same name. Each method forwards to the
 * wrapped cache and wraps any Snapshot or Editor it returns, passing null results and IOExceptions
 * straight through.
 */
package tv.miroro.recordsdk.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ImageLoader's disk cache. It hands on to com.jakewharton.disklrucache.DiskLruCache, which is
 * final, with the calls ImageLoader makes.
 */
public final class DiskLruCache {

    private final com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * Null when the key has no readable entry.
     */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(key);
        // A null result means a miss, and the caller must go to the source instead.
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * Null when another edit of the key is in progress.
     */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        // An editor must end in commit or abort; until then, further edits of the same key return
        // null.
        return editor == null ? null : new Editor(editor);
    }

    public void flush() throws IOException {
        // Writes the library's pending journal records to disk.
        cache.flush();
    }

    public static final class Snapshot {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * A FileInputStream on the entry's value at index.
         */
        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }
    }

    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // The index must be less than the valueCount passed to open.
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            // Makes the written value readable through get.
            editor.commit();
        }

        public void abort() throws IOException {
            // Drops what was written, leaving any earlier value of the key in place.
            editor.abort();
        }
    }
}
