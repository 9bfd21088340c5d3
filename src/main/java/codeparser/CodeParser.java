package codeparser;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Splits C-family source into keywords, comments, string/char literals, numbers and the rest.
 * Mode 0 knows Java's keywords, mode 1 C#'s.
 */
public class CodeParser {
    private static final Set<String> JAVA = new HashSet<>(Arrays.asList(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
            "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
            "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
            "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
            "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
            "volatile", "while", "true", "false", "null", "var", "record", "yield"));
    private static final Set<String> CSHARP = new HashSet<>(Arrays.asList(
            "abstract", "as", "base", "bool", "break", "byte", "case", "catch", "char", "checked", "class",
            "const", "continue", "decimal", "default", "delegate", "do", "double", "else", "enum", "event",
            "explicit", "extern", "false", "finally", "fixed", "float", "for", "foreach", "goto", "if",
            "implicit", "in", "int", "interface", "internal", "is", "lock", "long", "namespace", "new",
            "null", "object", "operator", "out", "override", "params", "private", "protected", "public",
            "readonly", "ref", "return", "sbyte", "sealed", "short", "sizeof", "stackalloc", "static",
            "string", "struct", "switch", "this", "throw", "true", "try", "typeof", "uint", "ulong",
            "unchecked", "unsafe", "ushort", "using", "virtual", "void", "volatile", "while", "var",
            "get", "set", "async", "await"));

    private final Set<String> keywords;

    public CodeParser(int mode) {
        keywords = mode == 1 ? CSHARP : JAVA;
    }

    public CodeDocument parse(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1)
            sb.append(buf, 0, n);
        String s = sb.toString();
        CodeDocument doc = new CodeDocument();
        StringBuilder plain = new StringBuilder();
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            int end = -1;
            int kind = CodeDocument.PLAIN;
            if (c == '/' && i + 1 < len && s.charAt(i + 1) == '/') {
                end = s.indexOf('\n', i);
                end = end < 0 ? len : end;
                kind = CodeDocument.COMMENT;
            } else if (c == '/' && i + 1 < len && s.charAt(i + 1) == '*') {
                end = s.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                kind = CodeDocument.COMMENT;
            } else if (c == '"' || c == '\'') {
                end = i + 1;
                while (end < len && s.charAt(end) != c && s.charAt(end) != '\n') {
                    if (s.charAt(end) == '\\')
                        end++;
                    end++;
                }
                end = Math.min(len, end + 1);
                kind = CodeDocument.STRING;
            } else if (Character.isDigit(c) && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)))) {
                end = i + 1;
                while (end < len && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '.'))
                    end++;
                kind = CodeDocument.NUMBER;
            } else if (Character.isJavaIdentifierStart(c)) {
                end = i + 1;
                while (end < len && Character.isJavaIdentifierPart(s.charAt(end)))
                    end++;
                String word = s.substring(i, end);
                if (keywords.contains(word)) {
                    kind = CodeDocument.KEYWORD;
                } else {
                    plain.append(word);
                    i = end;
                    continue;
                }
            }
            if (end < 0) {
                plain.append(c);
                i++;
                continue;
            }
            doc.add(CodeDocument.PLAIN, plain.toString());
            plain.setLength(0);
            doc.add(kind, s.substring(i, end));
            i = end;
        }
        doc.add(CodeDocument.PLAIN, plain.toString());
        return doc;
    }
}
