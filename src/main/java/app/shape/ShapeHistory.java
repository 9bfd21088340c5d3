package app.shape;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The painter's committed shapes in order, for undo and redo: undo steps back over the last
 * shape, redo steps forward again, and a new shape drops the undone ones.
 */
public class ShapeHistory {

    private final ArrayList<BaseShape> shapes = new ArrayList<BaseShape>();
    /** How many shapes, from the start of the list, are in the picture. */
    private int count;

    public void add(BaseShape shape) {
        while (shapes.size() > count)
            shapes.remove(shapes.size() - 1);
        shapes.add(shape);
        count++;
    }

    public boolean canUndo() {
        return count > 0;
    }

    public boolean canRedo() {
        return count < shapes.size();
    }

    public void undo() {
        if (canUndo())
            count--;
    }

    public void redo() {
        if (canRedo())
            count++;
    }

    /** Draws the shapes in the picture, oldest first. */
    public void drawAll(Canvas canvas) {
        for (int i = 0; i < count; i++)
            shapes.get(i).draw(canvas);
    }

    public void clear() {
        shapes.clear();
        count = 0;
    }

    /** True while the picture holds a shape. */
    public boolean hasChanges() {
        return count > 0;
    }
}
