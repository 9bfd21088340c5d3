/*
 * Declares an empty abstract base class for the model package.
 */
package app.model;

public abstract class AbstractRecord {
}
