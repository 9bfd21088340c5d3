package trashcan.task;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.CommonTask;

/**
 * Adds up the size of the files (folders with all they hold) in the background and tells whether
 * the volume of the first file has that much usable space, for the move to the trash can.
 */
public class CalculateUsableSpaceTask extends CommonTask<File, Void, Boolean> {

    public interface SpaceCheckListener {
        void onSpaceChecked(boolean hasSpace);
    }

    private final SpaceCheckListener listener;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public CalculateUsableSpaceTask(SpaceCheckListener listener) {
        this.listener = listener;
    }

    public void stopTask() {
        stopped.set(true);
        cancel(false);
    }

    private long sizeOf(File file) {
        if (stopped.get()) {
            return 0;
        }
        if (file.isDirectory()) {
            long total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += sizeOf(child);
                }
            }
            return total;
        }
        return file.length();
    }

    @Override
    protected Boolean doInBackground(File... files) {
        if (files == null || files.length == 0) {
            return true;
        }
        long total = 0;
        for (File f : files) {
            total += sizeOf(f);
        }
        File volume = files[0].getParentFile() != null ? files[0].getParentFile() : files[0];
        return total <= volume.getUsableSpace();
    }

    @Override
    protected void onPostExecute(Boolean hasSpace) {
        if (!stopped.get() && listener != null) {
            listener.onSpaceChecked(hasSpace != null && hasSpace);
        }
    }
}
