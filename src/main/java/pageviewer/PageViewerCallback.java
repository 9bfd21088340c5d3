package pageviewer;

import java.io.File;

import app.comic.pages.ComicArchive;

/** What a comic page asks of the viewer that holds it: the opened file and its page source. */
public interface PageViewerCallback {

    File getOpenedFile();

    ComicArchive getComicSource();
}
