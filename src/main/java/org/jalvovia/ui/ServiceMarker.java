/*
 * Declares an empty abstract class with no fields or methods; it cannot be instantiated directly.
 */
package org.jalvovia.ui;

public abstract class ServiceMarker {
}
