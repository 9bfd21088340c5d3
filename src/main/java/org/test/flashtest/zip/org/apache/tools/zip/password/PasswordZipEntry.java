package org.test.flashtest.zip.org.apache.tools.zip.password;

import net.lingala.zip4j.model.FileHeader;

import org.apache.tools.zip.GeneralPurposeBit;
import org.apache.tools.zip.ZipEntry;

/** An entry of a PasswordZipFile: Ant's ZipEntry made from zip4j's header of the entry. */
public class PasswordZipEntry extends ZipEntry {

	final FileHeader header;

	PasswordZipEntry(FileHeader header) {
		super(header.getFileName());
		this.header = header;
		setSize(header.getUncompressedSize());
		setCompressedSize(header.getCompressedSize());
		setCrc(header.getCrc());
		setTime(header.getLastModifiedTimeEpoch());
		setGeneralPurposeBit(GeneralPurposeBit.parse(header.getGeneralPurposeFlag(), 0));
	}
}
