/*
 * Three constants, Overwrite, DoNotOverwrite and Rename; the enum itself carries no behavior.
 */
package app.overwrite;

public enum OverwriteMode {
	Overwrite, DoNotOverwrite, Rename
}
