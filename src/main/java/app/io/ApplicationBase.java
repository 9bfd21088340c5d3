/*
 * Declares a public abstract subclass of AbstractBase that adds no members.
 */
package app.io;

public abstract class ApplicationBase extends AbstractBase {

}
