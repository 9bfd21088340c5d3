/*
 * Gives Java access to the tinyPng native library. Its instance methods pass a source path or file
 * descriptor plus a target path to native code and return its boolean result. The library is
 * loaded once at class initialization. If loading fails, both executeTask overloads return false,
 * and a toast about the failure is posted to the main thread, with an extra line on x86 devices.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class TinyPng 
{
  private static boolean gLoadLibFail = false;

  public native boolean execute(String source, String target);
  public native boolean execute2(int sourceFd,String target);

  static {
    try
    {
      System.loadLibrary("tinyPng");
    } catch (UnsatisfiedLinkError e) {
      gLoadLibFail = true;
      LogUtil.e(e);
      // The toast is posted to the main handler because class initialization may run off the UI
      // thread.
      ImageViewerApp.instance.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          try
          {
            String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinypng_so);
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

   public boolean executeTask(String source, String target)
   {    
     if (!gLoadLibFail) {
       return execute(source, target);
     }
     return false;
   }

   /**
    * source is an open file descriptor. It is passed to native code as is and is not closed here.
    */
   public boolean executeTask(int source, String target)
   {
     if (!gLoadLibFail) {
       return execute2(source, target);
     }
     return false;
   }
}
