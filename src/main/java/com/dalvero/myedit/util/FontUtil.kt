/*
 * Supplies typefaces for the editor from two sources: five built-in Android typefaces keyed by a
 * label, and font files found by scanning fixed system folders, where a file is kept only if its
 * name is on a fixed list. getTypefaceFromPreference joins the two sources. It chooses between
 * them by whether a stored path is empty, and falls back to Typeface.DEFAULT when the lookup or
 * the loading fails.
 */
package com.dalvero.myedit.util

import android.graphics.Typeface

import java.io.File

object FontUtil {
    
    fun getDefaultTypefaces(): List<DefaultFont> {
        return listOf(
            DefaultFont("Default", Typeface.DEFAULT),
            DefaultFont("Default Bold", Typeface.DEFAULT_BOLD),
            DefaultFont("Monospace", Typeface.MONOSPACE),
            DefaultFont("Sans Serif", Typeface.SANS_SERIF),
            DefaultFont("Serif", Typeface.SERIF)
        )
    }
    
    /**
     * Each listed folder that exists is scanned, so a file name found in two folders yields two
     * entries, and the result is sorted by display name.
     */
    fun getSystemFonts(): List<SystemFont> {
        val fonts = mutableListOf<SystemFont>()
        val fontDirs = listOf(
            "/system/fonts",
            "/system/font",
            "/data/fonts"
        )
        
        for (dirPath in fontDirs) {
            val dir = File(dirPath)
            if (dir.exists() && dir.isDirectory) {
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && isFontFile(file.name)) {
                        val fontName = getFontDisplayName(file.name)
                        fonts.add(
                            SystemFont(
                                name = fontName,
                                path = file.absolutePath,
                                fileName = file.name
                            )
                        )
                    }
                }
            }
        }
        
        return fonts.sortedBy { it.name }
    }
    
    /**
     * Only the five exact names listed pass, so matching is case-sensitive, and the extension
     * check runs only on names already on that list.
     */
    private fun isFontFile(fileName: String): Boolean {
        val allowedFonts = listOf(
            "OneUISans-VF.ttf",
            "Roboto-Regular.ttf",
            "SourceSansPro-Regular.ttf",
            "OneUISansKR-VF.ttf",
            "DancingScript-Regular.ttf"
        )
        
        if (!allowedFonts.contains(fileName)) {
            return false
        }
        
        val lowerCaseName = fileName.lowercase()
        return lowerCaseName.endsWith(".ttf") || 
               lowerCaseName.endsWith(".otf") || 
               lowerCaseName.endsWith(".ttc")
    }
    /**
     * For example, "Roboto-Regular.ttf" becomes "Roboto Regular" and "OneUISans-VF.ttf" becomes
     * "OneUISans VF".
     */
    private fun getFontDisplayName(fileName: String): String {
        return fileName
            .replace(".ttf", "")
            .replace(".otf", "")
            .replace(".ttc", "")
            .replace("-", " ")
            .replace("_", " ")
    }
    
    /**
     * Prints the stack trace and returns null rather than throwing when the file cannot be loaded.
     */
    fun createTypefaceFromPath(path: String): Typeface? {
        return try {
            Typeface.createFromFile(path)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    fun getDefaultTypefaceByName(fontName: String): Typeface? {
        return getDefaultTypefaces().find { it.name == fontName }?.typeface
    }
    
    fun getTypefaceFromPreference(fontPath: String, fontName: String): Typeface {
        return when {
            // An empty path means a built-in typeface picked by its label, such as "Monospace"; an
            // unknown label or an unloadable file gives Typeface.DEFAULT.
            fontPath.isEmpty() -> getDefaultTypefaceByName(fontName) ?: Typeface.DEFAULT
            else -> createTypefaceFromPath(fontPath) ?: Typeface.DEFAULT
        }
    }
}
