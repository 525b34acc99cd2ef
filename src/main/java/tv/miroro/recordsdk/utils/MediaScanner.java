/*
 * Registers files with the system media store so they become searchable. scanItems creates a
 * MediaScanTask that flattens each given path into files, recursing through folders, and then
 * connects a MediaScannerConnection. The connect callback scans one file and each completion
 * callback scans the next, until the queue is empty and the connection is closed. Each task scans
 * one file at a time, and tasks share no state.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体库扫描类。传入文件夹时递归扫描其中的文件，让系统能搜索到对应的文件
 */
public class MediaScanner {

    private static volatile MediaScanner instance = new MediaScanner();
    public static MediaScanner getInstance() {
        return instance;
    }

    public static class ScanItem {
        public String path;
        public String mimeType;

        public ScanItem(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }
    }

    public class MediaScanTask implements MediaScannerConnection.MediaScannerConnectionClient {
        private List<ScanItem> pendingItems = null;
        private List<ScanItem> fileQueue = null;
        private MediaScannerConnection scanner;

        public MediaScanTask(Context context, List<ScanItem> items) {
            this.pendingItems = items;
            this.scanner = new MediaScannerConnection(context, this);
        }

        public void start() {
            // With nothing pending no connection is made; if collection finds no files, the
            // connection opens and closes at once.
            if (pendingItems == null || pendingItems.isEmpty()) return;
            this.fileQueue = new ArrayList<ScanItem>();
            for (ScanItem item : pendingItems) {
                collectFiles(item);
            }
            this.scanner.connect();
        }

        private void collectFiles(ScanItem target) {
            File targetFile = new File(target.path);
            if (targetFile.isFile()) {
                fileQueue.add(target);
            } else {
                File[] subFiles = targetFile.listFiles();
                // Unreadable or empty folders contribute nothing; files found inside inherit the
                // parent item's mime type.
                if (subFiles == null || subFiles.length == 0) return;
                for (File file : subFiles) {
                    ScanItem subItem = new ScanItem(file.getAbsolutePath(), target.mimeType);
                    this.collectFiles(subItem);
                }
            }
        }

        private void scanNext() {
            if (this.fileQueue == null || this.fileQueue.isEmpty()) {
                scanner.disconnect();
                return;
            }
            // Takes from the end, so files are scanned in reverse of collection order; each
            // removal shrinks the queue toward the disconnect above.
            ScanItem next = this.fileQueue.remove(this.fileQueue.size()-1);
            this.scanner.scanFile(next.path, next.mimeType);
        }

        @Override
        public void onMediaScannerConnected() {
            this.scanNext();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.scanNext();
        }
    }

    private MediaScanner() {
    }

    public void scanItem(Context ctx, ScanItem item) {
        List<ScanItem> pending = new ArrayList<ScanItem>(1);
        pending.add(item);
        this.scanItems(ctx, pending);
    }

    public void scanItems(Context ctx, List<ScanItem> items) {
        new MediaScanTask(ctx, items).start();
    }

}
