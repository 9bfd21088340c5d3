package curve;

/** Builds the 256-entry lookup table of a tone curve through points sorted by x. */
public class CurveUtils {

    /**
     * A smooth curve (cubic Hermite with Catmull-Rom slopes) through the points; levels before the
     * first point or after the last take that point's value.
     */
    public static int[] createLut(CurvePoint[] points) {
        int[] lut = new int[256];
        int n = points.length;
        for (int i = 0; i < 256; i++) {
            float y;
            if (n == 0) {
                y = i;
            } else if (i <= points[0].x) {
                y = points[0].y;
            } else if (i >= points[n - 1].x) {
                y = points[n - 1].y;
            } else {
                int k = 0;
                while (k < n - 2 && i > points[k + 1].x) {
                    k++;
                }
                CurvePoint p0 = points[k];
                CurvePoint p1 = points[k + 1];
                float dx = p1.x - p0.x;
                float t = dx == 0 ? 0 : (i - p0.x) / dx;
                float m0 = slope(points, k) * dx;
                float m1 = slope(points, k + 1) * dx;
                float t2 = t * t;
                float t3 = t2 * t;
                y = (2 * t3 - 3 * t2 + 1) * p0.y + (t3 - 2 * t2 + t) * m0
                        + (-2 * t3 + 3 * t2) * p1.y + (t3 - t2) * m1;
            }
            lut[i] = Math.max(0, Math.min(255, Math.round(y)));
        }
        return lut;
    }

    private static float slope(CurvePoint[] p, int k) {
        int a = Math.max(0, k - 1);
        int b = Math.min(p.length - 1, k + 1);
        float dx = p[b].x - p[a].x;
        return dx == 0 ? 0 : (p[b].y - p[a].y) / dx;
    }
}
