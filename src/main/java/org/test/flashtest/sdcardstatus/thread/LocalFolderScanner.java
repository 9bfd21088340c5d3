package org.test.flashtest.sdcardstatus.thread;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashSet;

import scanner.FolderScanner;

/**
 * The deep scan: walks the folder tree under the root with java.io. Hidden entries (".name") are
 * counted only with includeHidden, symbolic links followed only with followLinks (each real folder
 * once).
 */
public class LocalFolderScanner extends FolderScanner {

    public LocalFolderScanner(Context context, String rootPath, boolean includeHidden, boolean followLinks, ScanCallback callback) {
        super(context, rootPath, includeHidden, followLinks, callback);
    }

    @Override
    protected void scan() throws IOException {
        HashSet<String> visited = new HashSet<>();
        ArrayDeque<File> dirs = new ArrayDeque<>();
        dirs.push(new File(rootPath));
        while (!dirs.isEmpty() && !stopped) {
            File dir = dirs.pop();
            if (followLinks && !visited.add(dir.getCanonicalPath())) {
                continue;
            }
            addFolder(dir.getAbsolutePath());
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (stopped) {
                    return;
                }
                if (!includeHidden && f.getName().startsWith(".")) {
                    continue;
                }
                if (!followLinks && Files.isSymbolicLink(f.toPath())) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.push(f);
                } else {
                    addFile(dir.getAbsolutePath(), f.length());
                }
            }
        }
    }
}
