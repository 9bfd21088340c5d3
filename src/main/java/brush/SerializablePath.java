package brush;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Path is not Serializable, so only this class's fields, here just pending, are written; the path
 * geometry is not.
 */
public class SerializablePath extends Path implements Serializable {
    private ArrayList pending = new ArrayList();

    private void flush() {
        Iterator it = this.pending.iterator();
        if (it.hasNext()) {
            com.bumptech.glide.b_2.a(it.next());
            if (true) {
                throw null;
            }
        }
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Must run before flush, which reads the restored pending list.
        objectInputStream.defaultReadObject();
        flush();
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
    }
}
