package codewriter;

import java.io.IOException;
import java.io.Writer;

import codeoptions.ConverterOptions;
import codeparser.CodeDocument;

/**
 * Writes a parsed source file in some output format.
 */
public interface DocumentWriter {
    void write(CodeDocument doc, ConverterOptions options, Writer writer) throws IOException;
}
