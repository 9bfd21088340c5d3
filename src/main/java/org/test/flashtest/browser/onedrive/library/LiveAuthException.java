/*
 * Member-less checked exception; callers distinguish it only by type.
 */
package org.test.flashtest.browser.onedrive.library;

public class LiveAuthException extends Exception {
}
