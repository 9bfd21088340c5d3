package dialog;

/**
 * Three-value result of the SVG brush picker: the preview bitmap, the colours
 * {fore, back, selected position} and the file path.
 */
public abstract class ResultCallback {
    public abstract void onResult(Object bitmap, Object colors, Object filePath);
}
