/*
 * Gives Java access to the createzips native library, which is loaded on demand by load() rather
 * than at class initialization. Each public wrapper checks the loaded flag first. Before load()
 * succeeds, calls return defaults (false, 0, or nothing happens) instead of reaching an unlinked
 * native method. Per-file start and progress events are forwarded by index to each UnzipListener
 * in the shared listeners vector.
 */
package decorder.scapDec;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import unzip.UnzipListener;

@Deprecated
public class ZipNative{

        private static native int OpenZipFile(String zipfilepath,int num,int cmd);
        private static native boolean Encrypt(String password,String comment,String fileinfo,String arg,String input);
        private static native void Cancel();
        private static native void Close();

        /**
         * Becomes true only after loadLibrary returns. A failed load leaves it false, and the
         * error propagates to whoever called load().
         */
        public static AtomicBoolean loaded = new AtomicBoolean(false);

        public static void load()
        {
                if( loaded.get() == false) {
                        System.loadLibrary("createzips");
                        loaded.set(true);
                }
        }

        public static void CancelWrapper()
        {
                if( loaded.get() == true)
                        Close();
        }

        public static void CloseWrapper()
        {
                if( loaded.get() == true)
                        Close();
        }

        /**
         * Returns false without any native work until load() has succeeded.
         */
        public static boolean EncryptWrapper(String password,String comment,String fileinfo,String arg,String input)
        {
                if( loaded.get() == true)
                        return Encrypt(password, comment, fileinfo, arg, input);
                return false;
        }

        /**
         * Returns 0 when the library is not loaded.
         */
        public static int OpenZipFileWrapper(String zipfilepath,int num,int cmd)
        {
                if( loaded.get() == true)
                        return OpenZipFile(zipfilepath, num, cmd);
                return 0;
        }

        /**
         * Listeners are added to this public vector directly; only clearListener empties it.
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

}
