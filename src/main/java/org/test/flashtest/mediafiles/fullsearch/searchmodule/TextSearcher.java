/*
 * Searches the contents of text files for a word or regular expression and collects each matching
 * line as a SearchResult. search compiles the pattern, then searchAll walks the target folder, or
 * each storage root on its own thread, breadth-first. Every file found goes to a throttled
 * five-thread pool, where searchFile reads it line by line. Walkers and file tasks share
 * matchCount, lastUpdateTime, the results Vector and one TextSearchProgress, and all of them stop
 * on a cancel or once matchCount passes 1000. After every file task ends, the results are sorted
 * and End is posted.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import concurrent.ThrottledExecutor;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import app.filelist4.SearchResult;
import app.sysinfo.StorageStats;
import settings.AppSettings;

public class TextSearcher {
    
    public static enum TextSearchPhase {
        Start,
        End,
        Update,
        OverFound
    }
    
    public static class TextSearchProgress {
        public TextSearchPhase phase;
        public int foundCount;
        public int searchedFileCount;
        public boolean overFound;
        public String searchWord;
        public boolean canceled;
    }
    
    private FullSearchService.WorkInfo options;
    private String thumbnailsDir;
    private FullSearchService service;
    
    private long lastUpdateTime = 0;
    private Pattern pattern;
    /**
     * Set by search before any file task runs. It is a Vector, whose add is synchronized, which
     * lets the pool threads append to it concurrently.
     */
    private Vector results;
    /**
     * Shared match total, volatile so that walkers and file tasks see each other's increments when
     * checking the 1000 limit; the increment itself happens under the instance lock in searchFile.
     */
    private volatile int matchCount = 0;
    
    private ExecutorService executor;
    private ThrottledExecutor scheduler;


    public TextSearcher(FullSearchService service, FullSearchService.WorkInfo options) {
        this.service = service;
        this.options = options;
        
        // File reads run through the scheduler over this five-thread pool. searchAll shuts the
        // pool down at the end of a search, so each instance serves one search.
        executor = Executors.newFixedThreadPool(5);
        scheduler = new ThrottledExecutor(5, executor);
    }

    /**
     * Prefixes every regex metacharacter with a backslash so the word matches literally; for
     * example, "a.b*" becomes a\.b\*.
     */
    private String escapeRegex(String input) {
        StringBuilder sb = new StringBuilder();
        int l = input.length();
        for (int i = 0;i < l;++i) {
            char ch = input.charAt(i);
            if (".^$[]{}*+?|()\\".indexOf(ch) >= 0) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Wraps each *, + and ? in brackets so it matches as a plain character; for example, "a*b"
     * becomes a[*]b. search uses it only after a compile fails.
     */
    private String escapeWildcards(String input) {
        StringBuilder sb = new StringBuilder();
        int l = input.length();
        for (int i = 0;i < l;++i) {
            char ch = input.charAt(i);
            if ("*+?".indexOf(ch) >= 0) {
                sb.append('[');
                sb.append(ch);
                sb.append(']');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Directories are queued breadth-first. Files are not read here but handed to the scheduler,
     * so this method can return while their reads are still running.
     */
    private void searchDirectory(final TextSearchProgress progress, File startFolder) {
        if (shouldStop() || startFolder == null) {
            return;
        }
        
        Queue<File> folders = new LinkedList<File>();
        folders.add(startFolder);
        
        while (!folders.isEmpty() && !shouldStop()) {
            File folder = folders.poll();
            
            if (folder != null) {
                if (startFolder != folder && StringUtils.isNotNull(thumbnailsDir) && folder.getAbsolutePath().contains(thumbnailsDir)) {
                    continue;
                }

                File[] files;
                // A filter is applied only when specific extensions are chosen, and directories
                // always pass it so the walk can continue.
                if (options.allFileExt || options.fileExts.size() == 0) {
                    files = folder.listFiles();
                } else {
                    files = folder.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isFile()) {
                                String filename = pathname.getName().toLowerCase();
                                String ext = "";
                                int dotPos = filename.lastIndexOf('.');
                                // A trailing dot gives no extension: "archive." and "README" both
                                // give "", while "photo.JPG" gives "jpg".
                                if (dotPos >= 0 && dotPos < filename.length() - 1) {
                                    ext = filename.substring(dotPos + 1).toLowerCase();
                                }
                                
                                // Entries are compared with the lowercased extension, so an entry
                                // matches only if it is lower case. "*" accepts any file with an
                                // extension, "?" accepts any file without one, and empty entries
                                // are skipped.
                                for (String en:options.fileExts) {
                                    if (en.length() == 0) {
                                        continue;
                                    } else if (en.equals("*")) {
                                        if (ext.length() > 0) {
                                            return true;
                                        } else {
                                            continue;
                                        }
                                    } else if (en.equals("?")) {
                                        if (ext.length() == 0) {
                                            return true;
                                        }
                                        
                                        continue;
                                    }
                                    
                                    if (en.equals(ext)) {
                                        return true;
                                    }
                                }
                            } else if (pathname.isDirectory()) {
                                return true;
                            }
                            
                            return false;
                        }
                    });
                }
                
                if (shouldStop()) {
                    return;
                }
                
                if (files != null) {
                    for (final File file: files) {
                        if (shouldStop()) {
                            return;
                        }
                        
                        // Past 1000 matches the whole walk ends and the rest of the queue is left
                        // unvisited.
                        if (matchCount > 1000) {
                            return;
                        }
                        
                        if (file.isDirectory()) {
                            if (options.includeSubfolder) {
                                folders.add(file);
                            }
                        } else if (file.isFile()) {
                            scheduler.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again when the task runs, because the limit may have
                                    // been passed after the task was queued.
                                    if (matchCount <= 1000) {
                                        try {
                                            searchFile(progress, file);
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }
    
    /**
     * With a single target folder, the thumbnails path comes from the storage root equal to it.
     * With all storage the path stays unset, so no thumbnail folder is skipped.
     */
    private void searchAll(final TextSearchProgress progress) {
        StorageStats.refresh();
        if (options.allStorage == false) {
            for (File storage:AppSettings.storageRoots) {
                if (FileUtil.isEqualsFolder(storage, new File(options.targetFolder))) {
                    thumbnailsDir = new File(storage, "DCIM/.thumbnails").getAbsolutePath();
                    break;
                }
            }
            
            File folder = new File(options.targetFolder);
            if (folder.exists()) {
                searchDirectory(progress, folder);
            }
        } else {
            ArrayList<File> startFolders = new ArrayList<File>();
            for (File storage:AppSettings.storageRoots) {
                startFolders.add(storage);
            }
            
            if (startFolders.size() > 1) {
                ExecutorService es = Executors.newFixedThreadPool(startFolders.size());
                for (final File folder : startFolders) {
                    es.execute(new Runnable() {
                        @Override
                        public void run() {
                            searchDirectory(progress, folder);
                        }
                    });
                }
                es.shutdown();
                try {
                    while (!es.awaitTermination(600, TimeUnit.SECONDS)) {
                        LogUtil.d("waiting for search threads");
                    }
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }
            } else if (startFolders.size() == 1) {
                searchDirectory(progress, startFolders.get(0));
            }
        }
        
        // The file pool is shut down only after every directory walk has ended, because walkers
        // keep handing it file tasks until then. The wait then lasts until every queued read
        // finishes, since Long.MAX_VALUE nanoseconds is about 292 years.
        executor.shutdown();
        // wait until all queued file searches have finished
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            LogUtil.e(e);
        }
    }
    
    /**
     * Shared stop test for walkers and file tasks: a cancel, or more than 1000 matches. Because
     * the limit is checked before each increment, at most 1001 lines are recorded.
     */
    private boolean shouldStop() {
        return options.cancelRequested || matchCount > 1000;
    }
    
    /**
     * Same split as in the file-name search: the service gets the live object, and the main-thread
     * bus gets a copy taken now.
     */
    private void postProgress(final TextSearchProgress progress) {
        service.handleSearchProgress(BusProvider.Purpose.TextSearch, progress);
        
        final TextSearchProgress snapshot = copyOf(progress);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.TextSearch, snapshot));
            }
        });
        lastUpdateTime = System.currentTimeMillis();
    }
    
    private static TextSearchProgress copyOf(TextSearchProgress src) {
        TextSearchProgress copy = new TextSearchProgress();
        copy.phase = src.phase;
        copy.foundCount = src.foundCount;
        copy.searchedFileCount = src.searchedFileCount;
        copy.overFound = src.overFound;
        copy.searchWord = src.searchWord;
        copy.canceled = src.canceled;
        return copy;
    }
    
    /**
     * Files over 20 MiB (20 × 1024 × 1024 = 20,971,520 bytes) are skipped. Only the first match on
     * each line is recorded, with a line number counted from 1.
     */
    void searchFile(final TextSearchProgress progress, File file) {
        if (shouldStop()) {
            return;
        }
        
        if (file == null) {
            return;
        }
        
        InputStream is = null;
        try {
            if (file.length() > 20 * 1024 * 1024) {
                return;
            }

            is = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
            String charset = null;
            if (TextUtils.isEmpty(options.charset)) {
                // The mark limit equals the 64 KiB buffer, so after charset detection reads ahead,
                // reset returns the stream to its first byte and the reader sees the whole file.
                is.mark(64 * 1024);
                CharsetUtils cu = new CharsetUtils();
                charset = cu.getCharset(is, false);
                is.reset();
            } else {
                charset = options.charset;
            }
            
            BufferedReader br;
            try {
                // When no charset is configured or detected, the platform's default decoding is
                // used.
                if (charset != null) {
                    br = new BufferedReader(new InputStreamReader(is, charset), 8192);
                } else {
                    br = new BufferedReader(new InputStreamReader(is), 8192);
                }
                
                // Each file task reads the pattern compiled in search. The Matcher is created once
                // per file and reset for each line.
                Pattern p = pattern;
                int lineNum = 0;
                String line;
                Matcher m = null;
                progress.searchedFileCount++;
                
                while ((line = br.readLine()) != null) {
                    if (shouldStop()) {
                        break;
                    }
                    ++lineNum;
                    if (m == null) {
                        m = p.matcher(line);
                    } else {
                        m.reset(line);
                    }
                    if (m.find()) {
                        // The check and the increment share one lock, so two tasks cannot both
                        // pass the limit with the same count; a line found after the limit is
                        // dropped.
                        synchronized (this) {
                            if (matchCount > 1000) {
                                break;
                            }
                            progress.foundCount = ++matchCount;
                        }
                        
                        results.add(new SearchResult(file, lineNum, line, charset));
                        
                        // Across all tasks, update posts happen at most about once every 1.5
                        // seconds.
                        if (System.currentTimeMillis() - lastUpdateTime > 1500) {
                            postProgress(progress);
                            lastUpdateTime = System.currentTimeMillis();
                        }

                        // The task that raised the count to 1001 posts OverFound and stops;
                        // shouldStop then ends the other tasks and walkers.
                        if (matchCount > 1000) {
                            progress.phase = TextSearchPhase.OverFound;
                            progress.overFound = true;
                            postProgress(progress);
                            break;
                        }
                        
                        if (shouldStop()) {
                            break;
                        }
                    }
                }
                br.close();
                is.close();
                
                // A finished file can post its updated searched-file count even without a match,
                // subject to the same 1.5-second throttle.
                if (System.currentTimeMillis() - lastUpdateTime > 1500) {
                    postProgress(progress);
                    lastUpdateTime = System.currentTimeMillis();
                }
            } catch (IOException e) {
                LogUtil.e(e);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
        } finally {
            // Closes the stream again on every exit once it was opened, including when reading
            // throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
    }
    
    /**
     * Returns without posting Start or End when storage is unavailable or when the word fails
     * StringUtils.isNotNull.
     */
    public void search(Vector results) {
        if (FileUtil.isSDCardAvailable() == false) {
            return;
        }
        
        this.results = results;

        if (!StringUtils.isNotNull(options.searchWord)) {
            return;
        }
        
        String searchWord = options.searchWord;
        // Without regex mode the word is escaped so it is matched as literal text.
        if (options.useRegex == false) {
            searchWord = escapeRegex(searchWord);
        }
        if (options.ignoreCase) {
            try {
                // MULTILINE affects only ^ and $, and each line is matched on its own;
                // UNICODE_CASE extends case folding beyond ASCII.
                pattern = Pattern.compile(searchWord, Pattern.UNICODE_CASE|Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
            } catch (PatternSyntaxException e) {
                //retry with *, + and ? taken literally
                LogUtil.e(e);
                
                searchWord = escapeWildcards(searchWord);
                try {
                    pattern = Pattern.compile(searchWord, Pattern.UNICODE_CASE|Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
                } catch (PatternSyntaxException e1) {
                    LogUtil.e(e1);
                    if (e1.getMessage() != null) {
                        return;
                    }
                }
            }
        } else {
            try {
                pattern = Pattern.compile(searchWord);
            } catch (PatternSyntaxException e) {
                //retry with *, + and ? taken literally
                LogUtil.e(e);
                
                searchWord = escapeWildcards(searchWord);
                try {
                    pattern = Pattern.compile(searchWord);
                } catch (PatternSyntaxException e1) {
                    LogUtil.e(e1);
                    if (e1.getMessage() != null) {
                        e1.getMessage();
                        return;
                    }
                }
            }
        }
        
        final TextSearchProgress progress = new TextSearchProgress();
        progress.phase = TextSearchPhase.Start;
        progress.searchWord = options.searchWord;
        postProgress(progress);
        
        searchAll(progress);
        if (!options.cancelRequested) {
            // Results are sorted only when the search was not canceled, using a SearchResult
            // instance as the comparator; a canceled search keeps results in arrival order.
            Collections.sort(results, new SearchResult());
        }
        
        thumbnailsDir = null;
        progress.phase = TextSearchPhase.End;
        progress.canceled = options.cancelRequested;
        postProgress(progress);
    }
    
}
