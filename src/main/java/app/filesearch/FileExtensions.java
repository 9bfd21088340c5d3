/*
 * Escapes search text for a pattern match and supplies fixed lists of file extensions. Each getter
 * returns a new list, so callers can change it without touching the arrays.
 */
package app.filesearch;

import java.util.ArrayList;

public abstract class FileExtensions {

	private static final char[] SPECIAL_CHARS = new char[]{
		'%', '_', '?'
	};
	
	/**
	 * Doubles single quotes, then puts '|' before each %, _ or ?. For example, 50%_a'b becomes
	 * 50|%|_a''b.
	 */
	public static String escapeSearchTerm(String searchString) {
		StringBuilder sb = new StringBuilder();
		searchString = searchString.replace("'", "''");		
		char[] specialChars = SPECIAL_CHARS;
		for(int i=0; i<searchString.length(); i++) {			
			for(int j=0; j<specialChars.length; j++) {
				if (searchString.charAt(i)==specialChars[j]) {
					//prefix special characters with the '|' escape character
					sb.append('|');					
					break;
				}				
			}
			sb.append(searchString.charAt(i));
		}
		return sb.toString();
	}
	
	
	/**
	 * Contains every entry of DOCUMENT_EXTENSIONS plus source, web and torrent types.
	 */
	private static final String[] SEARCHABLE_EXTENSIONS = new String[] {
		".doc", ".docx",
		".xls", ".xlsx",
		".ppt", ".pptx",
		".pdf", ".txt",
		".hwp",".xml",
		".zip", ".apk",
		".asc", ".rtf",
		".pps", ".ppsx",
		".pot", ".potx",
		".xlt", ".xltx",
		".csv",".dot",
		".dotx",".asp",
		".c",".cpp",
		".cs",".css",
		".h",".java",
		".js",".jsp", 
		".kt",".php",
		".swift",".torrent" 
	};				
	
	private static final String[] DOCUMENT_EXTENSIONS = new String[] {
		".doc", ".docx",
		".xls", ".xlsx",
		".ppt", ".pptx",
		".pdf", ".txt",
		".hwp",".xml",
		".zip", ".apk",
		".asc", ".rtf",
		".pps", ".ppsx",
		".pot", ".potx",
		".xlt", ".xltx",
		".csv",".dot",
		".dotx"
	};
	
	public static ArrayList getDocumentExtensions() {
		ArrayList extensions = new ArrayList();
		
			for(int i=0; i<DOCUMENT_EXTENSIONS.length; i++) {
				extensions.add(DOCUMENT_EXTENSIONS[i]);
			}
		
		return extensions;
	}

	public static ArrayList getSearchableExtensions() {
		ArrayList extensions = new ArrayList();
		
		for(int i=0; i<SEARCHABLE_EXTENSIONS.length; i++) {
			extensions.add(SEARCHABLE_EXTENSIONS[i]);
		}
		
		return extensions;
	}	
	
}
