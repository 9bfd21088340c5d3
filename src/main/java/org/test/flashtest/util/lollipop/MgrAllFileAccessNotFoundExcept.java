package org.test.flashtest.util.lollipop;

/**
 * Reported when the device has no screen that grants all-files access.
 */
public class MgrAllFileAccessNotFoundExcept extends Exception {

    public MgrAllFileAccessNotFoundExcept(String message) {
        super(message);
    }
}
