/*
 * Abstract class with no members, so it can only serve as a base type.
 */
package org.test.flashtest.util;

public abstract class EmptyBaseOne {

}
