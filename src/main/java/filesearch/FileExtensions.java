/*
 * Supplies extension lists for file search and escapes text for SQL LIKE patterns. Each list call
 * builds a new list, so callers may change it freely. Entries are lowercase with a leading dot.
 */
package filesearch;

import java.util.ArrayList;

public abstract class FileExtensions {
    /**
     * The characters that escapeLike prefixes with '|'.
     */
    private static final char[] specialChars = new char[]{'%', '_', '?'};

    /**
     * Returns 23 entries: office, text, archive and package formats.
     */
    public static ArrayList getDocumentExtensions() {
        ArrayList extensionList = new ArrayList();

        extensionList.add(".doc");
        extensionList.add(".docx");
        extensionList.add(".xls");
        extensionList.add(".xlsx");
        extensionList.add(".ppt");
        extensionList.add(".pptx");
        extensionList.add(".pdf");
        extensionList.add(".txt");
        extensionList.add(".hwp");

        extensionList.add(".xml");
        extensionList.add(".zip");
        extensionList.add(".apk");
        extensionList.add(".asc");
        extensionList.add(".rtf");

        extensionList.add(".pps");
        extensionList.add(".ppsx");

        extensionList.add(".pot");
        extensionList.add(".potx");

        extensionList.add(".xlt");
        extensionList.add(".xltx");
        extensionList.add(".csv");

        extensionList.add(".dot");
        extensionList.add(".dotx");

        return extensionList;
    }

    /**
     * Returns the same 23 as getDocumentExtensions in the same order, followed by 13 source-code
     * and torrent extensions, 36 in all.
     */
    public static ArrayList getSearchableExtensions() {
        String[] fixedList = new String[] { ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".txt", ".hwp", ".xml", ".zip", ".apk", ".asc", ".rtf", ".pps", ".ppsx", ".pot", ".potx", ".xlt", ".xltx", ".csv", ".dot", ".dotx", ".asp", ".c", ".cpp", ".cs", ".css", ".h", ".java", ".js", ".jsp", ".kt", ".php", ".swift", ".torrent" };
        ArrayList resultHolder = new ArrayList();
        for (int j = 0; j < fixedList.length; j++) {
            resultHolder.add(fixedList[j]);
        }
        return resultHolder;
    }

    /**
     * Doubles each single quote, then puts '|' before each %, _ or ?, so that 50%_a'b becomes
     * 50|%|_a''b. The '|' acts as an escape only where the LIKE clause names it with ESCAPE '|'.
     */
    public static String escapeLike(String value) {
        StringBuilder outputBuilder = new StringBuilder();

        String filterValue = value.replace("'", "''");
        char[] escapeChars = specialChars;

        for (int j = 0; j < filterValue.length(); j++) {
            for (int k = 0; k < escapeChars.length; k++) {
                if (filterValue.charAt(j) == escapeChars[k]) {
                    outputBuilder.append('|');
                    break;
                }
            }
            outputBuilder.append(filterValue.charAt(j));
        }
        return outputBuilder.toString();
    }
}
