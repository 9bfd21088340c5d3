package task;

/**
 * Base for work items; state starts null until a subclass sets one of the three Status values.
 */
public abstract class Task {
  public enum Status {
    COMPLETED,
    ACTIVE,
    INACTIVE
  }
  
  /**
   * The state of this {@link Task}.
   */
  protected Status state;

}
