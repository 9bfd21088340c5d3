/*
 * A Path that also records each moveTo and lineTo point as a two-float array in a list that Java
 * serialization writes out with the object. When it is read back, readObject rebuilds the drawing
 * by replaying those points onto the new Path. reset empties the list along with the path, so a
 * cleared path restores as empty.
 */
package brush;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SerializablePath extends Path implements Serializable {
    private ArrayList pending = new ArrayList();

    private void flush() {
        // Replays the restored points: a move to the first, lines through the rest.
        Iterator it = this.pending.iterator();
        boolean first = true;
        while (it.hasNext()) {
            float[] point = (float[]) it.next();
            if (first) {
                super.moveTo(point[0], point[1]);
            } else {
                super.lineTo(point[0], point[1]);
            }
            first = false;
        }
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // defaultReadObject must come first, because it restores pending, which flush then
        // replays.
        objectInputStream.defaultReadObject();
        flush();
    }

    @Override
    public void lineTo(float x, float y) {
        this.pending.add(new float[]{x, y});
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        this.pending.add(new float[]{x, y});
        super.moveTo(x, y);
    }

    @Override
    public void reset() {
        this.pending.clear();
        super.reset();
    }
}
