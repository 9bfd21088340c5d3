package codewriter;

import java.io.IOException;
import java.io.Writer;

import codeoptions.ConverterOptions;
import codeparser.CodeDocument;

/**
 * Writes a parsed source file as an HTML page with coloured tokens in a pre block.
 */
public class DefaultDocumentWriter implements DocumentWriter {

    @Override
    public void write(CodeDocument doc, ConverterOptions options, Writer writer) throws IOException {
        writer.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>");
        writer.write("<body bgcolor=\"" + options.backgroundColor + "\"><pre>");
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < options.tabSize; i++)
            spaces.append(' ');
        for (CodeDocument.Token t : doc.getTokens()) {
            String text = t.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\t", spaces);
            String color;
            switch (t.kind) {
                case CodeDocument.KEYWORD: color = options.keywordColor; text = "<b>" + text + "</b>"; break;
                case CodeDocument.COMMENT: color = options.commentColor; break;
                case CodeDocument.STRING: color = options.stringColor; break;
                case CodeDocument.NUMBER: color = options.numberColor; break;
                default: color = null; break;
            }
            if (color != null)
                writer.write("<font color=\"" + color + "\">" + text + "</font>");
            else
                writer.write(text);
        }
        writer.write("</pre></body></html>");
    }
}
