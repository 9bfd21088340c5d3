/*
 * Finds files changed in the last week under a root folder and groups them by the folder that
 * holds them. scanDirs collects the root's non-hidden subfolders and then, recursively, up to 50
 * subfolders per level, into a set ordered by the comparator it is given. pickRecentFiles takes up
 * to four recent files from each collected folder and keeps the first 150 overall in comparator
 * order. buildGroups runs both steps with the newest-first comparator. It then splits the picked
 * files by parent folder and appends one FolderScanResult per folder to the caller's list.
 */
package app.filelist3;

import model.FileItem;

import scan.result.FolderScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.test.flashtest.util.FileUtil;

import prefs.StoragePaths;

public class RecentFileScanner {
    /**
     * Depth counts from 1 at the root's direct children, so with 4 collectDirs goes three levels
     * below each of them, and folders at depth 4 are added but not listed.
     */
    final int maxDepth = 4;
    final int maxResults = 150;
    /**
     * Fixed when the scanner is constructed, 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before that
     * moment. An instance kept for later scans therefore keeps measuring from its creation time.
     */
    final long cutoffTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L); // 1 week ago
    private final int maxDirsPerLevel = 50; // max subdirectories per level

    /**
     * Newest first by lastModified. Equal times are ordered by path, so a TreeSet using this keeps
     * both of two entries with the same time.
     */
    private final Comparator<File> newestFirst = (a, b) -> {
        long ta = a.lastModified();
        long tb = b.lastModified();
        return ta > tb ? -1 : tb > ta ? 1 : a.compareTo(b);
    };

    public RecentFileScanner() {
    }

    /**
     * Depth-first walk in which parentDir is added before its children. Children are fetched only
     * while depth is below maxDepth, and each level is capped at the first 50 directories in comp
     * order. The TreeSet dedupes by comp, so a folder comparing equal to one already present is
     * not added twice.
     */
    private void collectDirs(File parentDir, TreeSet<File> allDirs, Comparator<File> comp, int depth, int maxDepth) {
        allDirs.add(parentDir);
        if (depth < maxDepth) {
            File[] subDirs = listTopDirs(parentDir, 50, comp);
            if (subDirs != null && subDirs.length != 0) {
                for (File subDir : subDirs) {
                    collectDirs(subDir, allDirs, comp, depth + 1, maxDepth);
                }
            }
        }
    }

    /**
     * Lists only the root's direct non-hidden subdirectories, leaving out the one whose path
     * equals the absolute form of StoragePaths.rootDir. File.equals compares path strings, not the
     * folders on disk. An unreadable folder, where listFiles returns null, or a non-directory
     * yields an empty array, so callers never receive null.
     */
    private File[] listCandidateDirs(File previewsFolder) {
        if (previewsFolder != null && previewsFolder.isDirectory()) {
            File runningPreviewsFolder = new File(StoragePaths.rootDir);
            File[] subDirs = previewsFolder.listFiles(dir -> dir.isDirectory() && !dir.isHidden() && !dir.equals(runningPreviewsFolder.getAbsoluteFile()));
            return subDirs != null ? subDirs : new File[0];
        } else {
            return new File[0];
        }
    }

    /**
     * Sorts the non-hidden subdirectories with comp and keeps the first limit of them. With
     * newestFirst and limit 50, a folder with 80 subfolders yields its 50 most recently modified
     * ones. Empty, unreadable or non-directory input gives an empty array.
     */
    private File[] listTopDirs(File dir, int limit, Comparator<File> comp) {
        if (dir != null && dir.isDirectory()) {
            File[] subDirs = dir.listFiles(f -> f.isDirectory() && !f.isHidden());
            if (subDirs != null && subDirs.length != 0) {
                Arrays.sort(subDirs, comp);
                if (subDirs.length <= limit) {
                    return subDirs;
                } else {
                    File[] result = new File[limit];
                    System.arraycopy(subDirs, 0, result, 0, limit);
                    return result;
                }
            } else {
                return new File[0];
            }
        } else {
            return new File[0];
        }
    }

    /**
     * The result is ordered by comp and never null. rootF itself is not put in it, which is why
     * buildGroups adds the current folder afterwards. A non-directory root gives an empty set.
     */
    public TreeSet<File> scanDirs(File rootF, Comparator<File> comp) {
        TreeSet<File> allDirs = new TreeSet<>(comp);
        if (rootF != null && rootF.isDirectory()) {
            File[] candidateDirs = this.listCandidateDirs(rootF);
            if (candidateDirs != null && candidateDirs.length != 0) {
                for (File candidateDir : candidateDirs) {
                    collectDirs(candidateDir, allDirs, comp, 1, maxDepth);
                }
            }
        }

        return allDirs;
    }

    /**
     * Walks folders in the tree's order and leaves the loop only through the return inside it,
     * once the iterator is exhausted. Each folder contributes at most its first four recent files
     * in comp order, gathered into one set sorted by comp, and the first maxResults of that set
     * are then copied out. Example: 60 folders with 4 recent files each give 240 picks, of which
     * the first 150 in comp order are returned.
     */
    public TreeSet<File> pickRecentFiles(TreeSet<File> tree, Comparator<File> comp) {
        TreeSet<File> pickedFiles = new TreeSet<>(comp);
        Iterator itr = tree.iterator();

        while(true) {
            File folder;
            // The inner do-while checks for the end before each step and skips tree entries that
            // are not directories at this moment, such as a folder removed since the scan.
            do {
                if (!itr.hasNext()) {
                    TreeSet<File> finalFiles = new TreeSet<>(comp);
                    Iterator itr2 = pickedFiles.iterator();

                    // The counter and the iterator advance together, so exactly min(150, number
                    // picked) files are copied.
                    for(int i = 0; itr2.hasNext() && i < maxResults; ++i) {
                        finalFiles.add((File) itr2.next());
                    }

                    return finalFiles;
                }

                folder = (File) itr.next();
            } while(!folder.isDirectory());

            // Only look at files newer than cutoffTime
            File[] recentPictures = folder.listFiles(file ->
                    file.isFile() &&
                            !file.isHidden() &&
                            file.lastModified() > cutoffTime
            );

            if (recentPictures != null && recentPictures.length > 0) {
                // Sort each folder's files with the given comparator
                List<File> fileList = Arrays.asList(recentPictures);
                // Arrays.asList wraps the array, so this sorts recentPictures in place, and with
                // newestFirst the files taken below are the folder's newest.
                Collections.sort(fileList, comp);

                int filesToTake = Math.min(4, fileList.size());
                for (int i = 0; i < filesToTake; i++) {
                    pickedFiles.add(fileList.get(i));
                }
            }
        }
    }

    /**
     * currentFolder must be non-null, because adding it to the tree makes newestFirst call
     * lastModified on it. Results are appended to groupList, which is not cleared first. Because
     * currentFolder is added after scanDirs, its own files are searched too, although
     * listCandidateDirs returned only its subfolders.
     */
    public void buildGroups(File currentFolder, List<FolderScanResult> groupList) {

        TreeSet<File> tree = scanDirs(currentFolder, newestFirst);
        tree.add(currentFolder);
        TreeSet<File> recentFiles = pickRecentFiles(tree, newestFirst);

        ArrayList<List<FileItem>> localGroups = new ArrayList<>();

        // recentFiles.first() is the newest picked file, so the first group belongs to the folder
        // holding it.
        if (recentFiles.size() > 0) {
            // Determine first parent folder
            File firstFile = recentFiles.first();
            File firstParentFolder = firstFile.getParentFile();
            if (firstParentFolder != null) {
                HashMap<String, List<FileItem>> map = new HashMap<>();

                // Always create first group immediately
                ArrayList<FileItem> firstGroup = new ArrayList<>();
                localGroups.add(firstGroup);
                map.put(firstParentFolder.getAbsolutePath(), firstGroup);

                File parentFolder = firstParentFolder;
                List<FileItem> currentGroup = firstGroup;

                // Process each file in recentFiles
                for (File currentFile : recentFiles) {
                    File currentParentFolder = currentFile.getParentFile();

                    // On the first pass this is the first file's folder, so that file goes into
                    // firstGroup without a map lookup.
                    if (!currentParentFolder.equals(parentFolder)) {
                        parentFolder = currentParentFolder;

                        // Find or create group for this folder
                        currentGroup = map.get(parentFolder.getAbsolutePath());
                        if (currentGroup == null) {
                            currentGroup = new ArrayList<>();
                            map.put(parentFolder.getAbsolutePath(), currentGroup);
                            localGroups.add(currentGroup);
                        }
                    }

                    // Add file to current group
                    FileItem f = new FileItem(
                            null,
                            currentFile,
                            currentFile.getName(),
                            currentFile.getAbsolutePath(),
                            ""
                    );
                    f.mediaType = FileUtil.getMediaTypeOfFile(f.file);
                    currentGroup.add(f);
                }
                map.clear();
            }
        }

        // Turn each non-empty group into a result entry
        for (int index = 0; index < localGroups.size(); index++) {
            List<FileItem> fileList = localGroups.get(index);
            if (fileList.size() > 0) {
                // The first item's file locates the group's folder
                File underlyingFile = fileList.get(0).file;
                File parentFolder = underlyingFile.getParentFile();
                groupList.add(new FolderScanResult(parentFolder, underlyingFile.lastModified(), fileList));
            }
        }

        localGroups.clear();
    }
}
