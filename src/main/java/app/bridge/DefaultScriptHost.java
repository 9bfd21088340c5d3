/*
 * Concrete script host that adds nothing to what BaseScriptHost provides.
 */
package app.bridge;

public class DefaultScriptHost extends BaseScriptHost 
{}
