package org.test.flashtest.zip.org.apache.tools.zip.password;

import java.io.IOException;

/** The password given for an encrypted zip entry is wrong. */
public class ZipPasswordException extends IOException {

	public ZipPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
