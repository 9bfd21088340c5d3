/*
 * Holds one static method that does nothing when called.
 */
package mediascan;

public abstract class MediaScanStub {

  public static void noOp() {}
}
