package trashcan.task;

import android.os.Environment;

import java.io.File;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

/**
 * Before files go into or out of the trash or the hidden zone: with the space check on, adds up
 * the size of the files (folders counted in full) and tells the listener whether the external
 * storage, where the cabinet and the trash live, has that much usable space. With it off, the
 * files stay on the same storage and the listener is told yes. A stopped task tells nothing.
 */
public class CalculateUsableSpaceTask extends CommonTask<File, Void, Boolean> {

    public interface SpaceCheckListener {
        void onSpaceChecked(boolean spaceOk);
    }

    private final SpaceCheckListener listener;
    private boolean checkSpace;
    private volatile boolean stopped;

    public CalculateUsableSpaceTask(SpaceCheckListener listener) {
        this.listener = listener;
    }

    public void setCheckSpace(boolean checkSpace) {
        this.checkSpace = checkSpace;
    }

    public void stopTask() {
        if (!stopped) {
            stopped = true;
            cancel(false);
        }
    }

    private boolean isStop() {
        return stopped || isCancelled();
    }

    @Override
    protected Boolean doInBackground(File... files) {
        if (!checkSpace || files == null) {
            return Boolean.TRUE;
        }
        long need = 0;
        try {
            for (File f : files) {
                if (isStop()) {
                    return Boolean.FALSE;
                }
                need += sizeOf(f);
            }
            return Boolean.valueOf(need <= Environment.getExternalStorageDirectory().getUsableSpace());
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return Boolean.FALSE;
    }

    private long sizeOf(File f) {
        if (f == null || isStop()) {
            return 0;
        }
        if (f.isDirectory()) {
            long sum = 0;
            File[] list = f.listFiles();
            if (list != null) {
                for (File c : list) {
                    sum += sizeOf(c);
                }
            }
            return sum;
        }
        return f.length();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!isStop() && listener != null) {
            listener.onSpaceChecked(result != null && result.booleanValue());
        }
    }
}
