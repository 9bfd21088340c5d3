package util.func;

/**
 * Predicate interface, used to filter objects
 */
public interface Predicate {
    /**
     * Test an object
     *
     * @param t the object
     * @return a boolean indicating whether the object is accepted.
     */
    boolean test(Object t);
}
