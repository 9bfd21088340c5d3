package org.test.flashtest.zip.org.apache.tools.zip.password;

import net.lingala.zip4j.exception.ZipException;

/**
 * The password given for an encrypted zip entry is wrong. It is zip4j's wrong-password
 * ZipException, so the screens that catch zip4j's exception and read its type see it too.
 */
public class ZipPasswordException extends ZipException {

	public ZipPasswordException(String message, Throwable cause) {
		super(message, cause, Type.WRONG_PASSWORD);
	}
}
