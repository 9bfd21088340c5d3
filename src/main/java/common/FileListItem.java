package common;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One row of the recent / media file lists (app.filelist2): a local file and its display values.
 * mediaType is the code of FileUtil.getMediaTypeOfFile; 2 marks a folder.
 */
public class FileListItem {
    public File file;
    public String fileName;
    public String path;
    public int mediaType;
    public String displayName;
    public String sizeText;
    public String dateText;
    public String infoText;
    public int childCount;
    public int position;
    public boolean selected;
    public Drawable apkIcon;
    public WeakReference thumbnailRef;
    public File folderThumbFile;
    public int folderThumbType;

}
