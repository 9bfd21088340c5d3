/*
 * Declares an abstract base type with no members, so only subclasses can be instantiated.
 */
package org.jalvovia.ui;

public abstract class HttpUiBase {
}
