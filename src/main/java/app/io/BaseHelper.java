/*
 * Declares a package-private abstract subclass of FileUtils2 that adds no members.
 */
package app.io;

abstract class BaseHelper extends FileUtils2 {
}
