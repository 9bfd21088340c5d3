/*
 * Wraps a native file-comparison library that is loaded once, when the class is initialised. If
 * loading fails, the error is logged and remembered, so callers get false instead of a link error.
 */
package fc.app;

import org.test.flashtest.util.LogUtil;

public class FolderCompareJni
{
    private static boolean loadFailed;

    static
    {
        try
        {
            System.loadLibrary("fcompare");
        } catch (UnsatisfiedLinkError err)
        {
            loadFailed = true;
            LogUtil.e(err);
        }
    }

    public static boolean isNativeAvailable()
    {
        return !loadFailed;
    }

    /**
     * A native result of 0 counts as equal. Any other value, or a library that failed to load,
     * gives false.
     */
    public boolean filesEqual(String leftFilePath, String rightFilePath)
    {
        if (loadFailed)
            return false;
        return compareFiles(leftFilePath, rightFilePath) == 0;
    }

    public native int compareFiles(String leftFilePath, String rightFilePath);
}
