/*
 * Declares an empty abstract class with no fields or methods.
 */
package org.test.flashtest.util.lollipop;

public abstract class AbstractPlaceholderA {

}
