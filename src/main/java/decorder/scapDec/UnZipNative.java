/*
 * Declares static native entry points in the unzips library for opening, listing, extracting,
 * password extraction, encryption and cancelling zip work. Start and progress events come back
 * through onFileStart and onProgressUpdate, which forward them by index to every UnzipListener in
 * the shared static vector.
 */
package decorder.scapDec;

import java.util.Vector;

import unzip.UnzipListener;

@Deprecated
public class UnZipNative{

    public static native int OpenZipFile(String zipfilepath);
    public static native void Close();
    
    public static native String Extract(int cmd,String path);
    public static native String GetZipFileInfo(int cmd,String path);
    public static native void Cancel();
    public static native void ListZip(String listAtr);
    
    public static native int ZipOpenFile(String zipfilepath,int cmd);
    public static native void ZipClose();
    public static native boolean ZipEncrypt(String zippath,String password,String newpath,String newfolder,String newfile);
    
    public static native int GetInZipCount();
    public static native boolean ExtractPassword(int count,String path,boolean flag,String pw);
    
    public static native void ZipCancel();
    

    /**
     * This class has no add method, so listeners are registered by adding them to this public
     * vector directly.
     */
    public static Vector<UnzipListener> listeners = new Vector<UnzipListener>();

    public static void clearListener()
    {
        listeners.clear();
    }

    public static void onFileStart(String filename, int result)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).onFileStart(filename, result);
        }
    }

    public static void onFileEnd(String filename, int result)
    {
    }

    public static void onProgressUpdate(int progress)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).onProgress(progress);
        }
    }

    /**
     * The load is not guarded here. An UnsatisfiedLinkError propagates out of class
     * initialization, and later uses of the class then fail with NoClassDefFoundError.
     */
    static
    {
        System.loadLibrary("unzips");
    }

}
