/*
 * Reports whether an operation has been cancelled, for code that checks it.
 */
package streams;

public abstract interface Cancelable
{
  public abstract boolean isCancelled();
}
