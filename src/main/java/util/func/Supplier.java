package util.func;

public interface Supplier {
    /**
     * Retrieves a value.
     *
     * @return The retrieved value.
     * @throws Exception If an error occurs.
     */
    Object get() throws Exception;
}
