/*
 * Gives Java access to the unrar-jni native library. Static wrappers pass whole-archive extract,
 * list, selective-extract and cancel requests to native code, and each wrapper first checks a flag
 * that is set if loading the library failed. Events come back through the public static on*
 * methods, which log them and forward them to every ISevenNotify in the shared listeners vector,
 * so a listener must be registered before a task starts to receive its events. The other static
 * helpers create folders, delete files and open file descriptors, and they handle paths on the
 * secondary external SD card through DocumentFile and the content resolver.
 */
package decorder.scapDec;

import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.zip.seven.ISevenNotify;

public class UnRar
{
  /**
   * Set by the static block when the library cannot be loaded. Every native wrapper checks it
   * first, so a missing library gives a fallback value instead of an UnsatisfiedLinkError when a
   * native method is called.
   */
  private static boolean gLoadLibFail = false;

  static {
    // The link error is logged and not rethrown, so class initialization still succeeds and the
    // rest of the class stays usable.
    try
    {
      System.loadLibrary("unrar-jni");
    } catch (UnsatisfiedLinkError e) {
      gLoadLibFail = true;
      LogUtil.e(e);
    }

  }

  private static String TAG = "UnRarJNI";
  // Return codes
  public static final int ERAR_SUCCESS                 = 0;
  public static final int ERAR_END_ARCHIVE             = 10;  // No more files in archive
  public static final int ERAR_NO_MEMORY               = 11;  // Not enough memory for operation
  public static final int ERAR_BAD_DATA                = 12;  // File header broken
  public static final int ERAR_BAD_ARCHIVE             = 13;  // File is not RAR archive
  public static final int ERAR_UNKNOWN_FORMAT          = 14;  // Unknown encryption
  public static final int ERAR_EOPEN                   = 15;  // Cannot open file
  public static final int ERAR_ECREATE                 = 16;  // Cannot create file
  public static final int ERAR_ECLOSE                  = 17;  // Cannot close file
  public static final int ERAR_EREAD                   = 18;  // Read error
  public static final int ERAR_EWRITE                  = 19;  // Write error
  public static final int ERAR_SMALL_BUF               = 20;  // Buffer for ArcName too small
  public static final int ERAR_UNKNOWN                 = 21;
  public static final int ERAR_MISSING_PASSWORD        = 22;  // Password for encrypted file or header is not specified
  public static final int ERAR_EREFERENCE             = 23;  // Cannot open file source for reference record
  public static final int ERAR_BAD_PASSWORD           = 24;  // Wrong password is entered for encrypted file
  /**
   * extractRarTask, listRarTask and selArrExtractTask return this same value, -1, when the library
   * did not load.
   */
  public static final int ERAR_FAIL               = -1;

  private static native int extractRar(String sourceFile,String targetPath,String password,int folderCreate);
  private static native int listRar(String sourceFile, String password);
  private static native int cancel();
  private static native int selArrExtract(String sourceFile,String targetPath,String password, long[] pitemids,int folderCreate);

  /**
   * Returns the native result code for extracting the archive into targetPath. The createFolder
   * flag is passed through unchanged.
   */
  public static int extractRarTask(String sourceFile,String targetPath, String password, int createFolder)
  {
    if (!gLoadLibFail) {
      return extractRar(sourceFile,targetPath,password, createFolder);
    }
    return -1;
  }


  /**
   * Returns the native status, or -1 without calling native code when the library is missing.
   */
  public static int listRarTask(String sourceFile, String password)
  {
    if (!gLoadLibFail) {
      return listRar(sourceFile, password);
    }
    return -1;
  }

  /**
   * Returns 0 rather than -1 when the library is missing.
   */
  public static int cancelTask()
  {
    if (!gLoadLibFail) {
      return cancel();
    }

    return 0;
  }

  /**
   * pitemids is passed to native code as the entry selection. The method returns -1 when the
   * library is missing.
   */
  public static int selArrExtractTask(String sourceFile,String targetPath, String password,long[] pitemids, int createFolder)
  {
    if (!gLoadLibFail) {
      return selArrExtract(sourceFile,targetPath,password,pitemids,createFolder);
    }
    return -1;
  }

  public static void notifyStatus(String[] msgs)
  {
    for (int i=0;i<msgs.length;i++)
      LogUtil.d(TAG,msgs[i]);
  }

  public static void onNotifyValue(String value)
  {
    LogUtil.d(TAG, value);
  }

  public static void onTotalFileCnt(int cnt)
  {
    LogUtil.d(TAG,"onTotalFileCnt: "+cnt);
    for( int i =0;i<listeners.size();i++)
    {
      listeners.get(i).onError(cnt);
    }
  }

  public static void onFileStart(String filename,int result)
  {
    LogUtil.d(TAG,"onFileStart: "+filename);
    for( int i =0;i<listeners.size();i++)
    {
      listeners.get(i).onFileStart(filename);
    }
  }

  public static void onFileEnd(String filename,int result)
  {
    LogUtil.d(TAG,"onFileEnd: " + filename);
    for (int i = 0; i < listeners.size(); i++)
    {
      listeners.get(i).onFileEnd(filename);
    }
  }

  public static void onProgressUpdate(int progress)
  {
    LogUtil.d(TAG, "onProgressUpdate: " + progress);
    for( int i =0;i<listeners.size();i++)
    {
      listeners.get(i).onProgress(progress);
    }
  }

  /**
   * result.length is read for the log line, so a null array throws before any listener is called.
   */
  public static void onFileInfoList(String[] result)
  {
    LogUtil.d(TAG,"onFileInfoList: " + result.length);
    for (int i = 0; i < listeners.size(); i++)
    {
      listeners.get(i).onFilesListed(result);
    }
  }


  /**
   * Shared by every task. Each callback walks it by index, so listeners are notified in the order
   * they were added.
   */
  public static Vector<ISevenNotify> listeners = new Vector<ISevenNotify>();
  /**
   * Duplicates are detected with equals(), so adding the same listener twice still gives one
   * notification per event.
   */
  public static void addListener(ISevenNotify listener)
  {
    if( !listeners.contains(listener))
      listeners.add(listener);
  }

  /**
   * Removes the first equal entry. Removing a listener that is not present does nothing.
   */
  public static void removeListener(ISevenNotify listener)
  {
    listeners.remove(listener);
  }

  public static void clearListener()
  {
    listeners.clear();
  }

  /**
   * Static initializers run in source order, after the loading block above, so this field holds
   * the final result of the load.
   */
  protected static boolean sLoaded = !gLoadLibFail;

  public static boolean isLoaded()
  {
    return sLoaded;
  }

  /**
   * Only paths on the secondary external SD card can succeed. An existing directory returns true
   * at once; otherwise the result of LollipopFileUtils.mkdir decides. Any other path, or an
   * exception, returns false.
   */
  public static boolean createFolder(String sFolderPath)
  {
    ImageViewerApp appInstance = ImageViewerApp.instance;
    if (LollipopFileMgr.isSecondExternalSDFolder(appInstance, sFolderPath))
    {
      try
      {
        File folder = new File(sFolderPath);
        if (folder.exists() == true && folder.isDirectory() == true)
          return true;

        if (LollipopFileUtils.mkdir(appInstance, folder))
          return true;
      }
      catch (Exception e)
      {
        LogUtil.e(e);
      }
    }
    return false;
  }

  /**
   * A path that does not exist counts as deleted. On the secondary SD card the file or folder is
   * deleted and the result of that delete is returned. Every other path returns false.
   */
  public static boolean deleteFile(String fPath)
  {
    File file = new File(fPath);
    if (file.exists() == false)
      return true;

    try
    {
      if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, fPath))
      {
        File inputFile = new File(fPath);
        // A plain File delete is tried first. The DocumentFile route is used only when that delete
        // fails, and a null document counts as failure.
        if (inputFile.delete())
          return true;
        DocumentFile documentFile = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, inputFile, inputFile.isDirectory(), true, LollipopFileUtils.Command.RENAME);
        return documentFile != null && documentFile.delete();
      }
    } 
    catch (Exception e)
    {
      LogUtil.e(e);
    }

    return false;
  }
  /**
   * On the secondary SD card, the document is looked up with CREATE_FILE and opened read-write.
   * detachFd then gives ownership of the raw descriptor to the caller, who must close it. A null
   * document or a failed open throws, and the catch turns that into -1. Every other path is
   * delegated to FileDescriptorUtil.
   */
  public static int getFileDescriptor(String fPath)
  {
    ImageViewerApp appInstance = ImageViewerApp.instance;
    if (LollipopFileMgr.isSecondExternalSDFolder(appInstance, fPath))
    {
      try
      {
        File inputFile = new File(fPath);
        DocumentFile docInputFile = LollipopFileUtils.getDocumentFile(appInstance, inputFile, false, true, LollipopFileUtils.Command.CREATE_FILE);
        ParcelFileDescriptor pfd = appInstance.getContentResolver().openFileDescriptor(docInputFile.getUri(), "rw");
        return pfd.detachFd();
      }
      catch (Exception e)
      {
        LogUtil.e(e);
        return -1;
      }
    }

    return FileDescriptorUtil.getFileDescriptor(fPath);
  }

}
