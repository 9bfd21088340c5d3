package codewriter;

import java.io.IOException;
import java.io.Writer;

import codeoptions.ConverterOptions;
import codeparser.CodeDocument;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

/**
 * Writes a parsed source file in the text viewer's tagged form (ActText with "codefile"): line by
 * line, each token behind a TextListAdapter.TAG_MARKER, its format character and two more
 * characters; the viewer strips the markers and colours each run by its format character from its
 * colour theme ('j' keywords, bold; 'c' comments; 'd' strings; 'l' numbers; 'a' plain).
 */
public class DefaultDocumentWriter implements DocumentWriter {

    @Override
    public void write(CodeDocument doc, ConverterOptions options, Writer writer) throws IOException {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < options.tabSize; i++)
            spaces.append(' ');
        for (CodeDocument.Token t : doc.getTokens()) {
            char format;
            switch (t.kind) {
                case CodeDocument.KEYWORD: format = 'j'; break;
                case CodeDocument.COMMENT: format = 'c'; break;
                case CodeDocument.STRING: format = 'd'; break;
                case CodeDocument.NUMBER: format = 'l'; break;
                default: format = 'a'; break;
            }
            // A token over several lines (a block comment) gets a marker on each of its lines, as
            // the viewer drops text before a line's first marker.
            String[] lines = t.text.replace("\r", "").replace("\t", spaces).split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0)
                    writer.write("\n");
                if (lines[i].length() > 0)
                    writer.write(TextListAdapter.TAG_MARKER + format + "00" + lines[i]);
            }
        }
    }
}
