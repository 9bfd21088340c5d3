package exif;

/**
 * How an image must be turned to stand upright, as read from its EXIF orientation.
 */
public class Rotation {

    /**
     * Degrees clockwise (0, 90, 180 or 270) and whether the image is also mirrored.
     */
    public static class Result {
        public final int rotation;
        public final boolean isFlipped;

        public Result(int rotation, boolean isFlipped) {
            this.rotation = rotation;
            this.isFlipped = isFlipped;
        }
    }
}
