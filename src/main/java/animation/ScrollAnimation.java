package animation;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * A scroll from (fromX, fromY) to (toX, toY) over the animation's duration, read step by step:
 * getOffset gives how far the scroll moved since the last call.
 */
public class ScrollAnimation extends Animation {
    private float fromX, toX, fromY, toY;
    private float currentX, currentY, lastX, lastY;
    private final Transformation transformation = new Transformation();

    public ScrollAnimation(float fromX, float toX, float fromY, float toY) {
        setRange(fromX, toX, fromY, toY);
    }

    public void setRange(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        currentX = lastX = fromX;
        currentY = lastY = fromY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentX = fromX + (toX - fromX) * interpolatedTime;
        currentY = fromY + (toY - fromY) * interpolatedTime;
    }

    /** Advances to now and writes the x and y moved since the last call into point[0..1]. */
    public void getOffset(float[] point) {
        getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        point[0] = currentX - lastX;
        point[1] = currentY - lastY;
        lastX = currentX;
        lastY = currentY;
    }
}
