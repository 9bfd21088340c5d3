/*
 * Gives Java access to the tinyJpeg native library. Its instance methods pass a source path or
 * file descriptor, a target path and a quality value to native code and return the native int
 * result. The library is loaded once at class initialization. If loading fails, the class stays
 * usable, every executeTask call returns -1, and a toast about the failure is posted to the main
 * thread, with an extra line on x86 devices.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class TinyJpeg 
{
  private static boolean gLoadLibFail = false;

  public static final int RESULT_ERROR=-1;

  public native int execute(String source, String target, int quality);

  public native int execute2(String lpath, String target,int source, int quality);

  static {
    try
    {
      System.loadLibrary("tinyJpeg");
    } catch (UnsatisfiedLinkError e) {
      gLoadLibFail = true;
      LogUtil.e(e);
      // Posted to the main handler because the static block can run on any thread, and a toast has
      // to be shown from the UI thread.
      ImageViewerApp.instance.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          try
          {
            String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinyjpeg_so);
            if (Util.isX86Cpu())
            {
              msg += "\n"+ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
            }
            ToastUtil.show(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
      });
      {
        String msg = e.getMessage();
        if (msg == null)
          msg = "";
        new Exception(msg);
      }

    }
  }

  public int executeTask(String source, String target, int quality)
  {
    if (!gLoadLibFail) {
      return execute(source, target, quality);
    }
    return RESULT_ERROR;
  }

  /**
   * The descriptor goes into the int source argument, and the path argument is left empty.
   */
  public int executeTask(int sourceFd, String target, int quality)
  {
    if (!gLoadLibFail) {
      return execute2("", target,sourceFd,quality);
    }
    return -1;
  }

}
