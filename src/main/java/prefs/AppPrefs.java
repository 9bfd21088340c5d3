/*
 * Defines the app's preference keys and reads and writes settings through Android
 * SharedPreferences. Static helpers take any key and use the default preference file. Instance
 * methods, reached through the single shared instance, are each tied to one setting. Most settings
 * live in the default file. The sort settings and the no-flash-dialog flag live in a separate
 * private file named "SWF_VIEWER_PREF", so a reader for one of these values must open that same
 * file. Each write opens its own editor and ends with apply().
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

import org.test.flashtest.util.LogUtil;

public class AppPrefs
{
    /**
     * Created eagerly when the class loads. Because the constructor is private, getInstance always
     * returns this one object.
     */
    private static AppPrefs instance = new AppPrefs();
    /**
     * Name of the separate private preference file. The sort and no-flash-dialog methods open this
     * file by the same literal, not through this field.
     */
    private final String viewerPrefName = "SWF_VIEWER_PREF";
    /**
     * Key for the no-flash-dialog flag in the separate file. setNoFlashDialog writes it through
     * this field, and getNoFlashDialog reads it by the same literal.
     */
    private final String noFlashDialogKey = "NO_SEE_NOFLASH_DLG";
    /**
     * Sort keys are written and read only in the separate file. hasKey or getIntPref on the
     * default preferences will not find them.
     */
    private final String sortTypeKey = "SORT_BASE_TYPE_KEY";
    private final String sortAscKey = "SORT_BASE_ASC_KEY";
    private final String searchTypeKey = "SEARCH_TYPE_KEY";
    private final String searchFolderKey = "SEARCH_TARGET_FOLDER_KEY";
    /**
     * Kept in the default preferences, so getBooleanPref with the same string reads what
     * setSearchSubfolder wrote.
     */
    private final String searchSubfolderKey = "SEARCH_INCLUDE_SUBFORLDER_KEY";
    private final String searchChosongKey = "SEARCH_USE_CHOSONG_KEY";
    private final String searchContainKey = "SEARCH_CONTAIN_KEY";
    private final String searchBeginKey = "SEARCH_BEGIN_KEY";
    private final String searchEndKey = "SEARCH_END_KEY";
    /**
     * The scope is stored with putInt. Reading this key with getString would throw
     * ClassCastException, which getIntParsed would catch and turn into its default.
     */
    private final String searchScopeKey = "SEARCH_FILE_SCOPE_KEY";
    /**
     * Written to the default preferences by setImageFullscreen.
     */
    private final String imageFullscreenKey = "IMGVIEW_FULLSCREEN";

    private AppPrefs()
    {
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * get right after this call already sees the new value.
     */
    public static void setBooleanPref(Context context, String key, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Writes the same boolean to every key in the list, using one editor and one apply, so the
     * keys are saved together.
     */
    public static void setBooleanPrefs(Context context, List<String> keys, boolean value)
    {
        // A null or empty list writes nothing and does not touch the preferences.
        if (keys != null && keys.size() > 0)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            Iterator it = keys.iterator();

            while (it != null && it.hasNext())
            {
                // The iterator is raw, so each element is cast. A non-String element throws
                // ClassCastException before apply runs, and then none of the batch is saved.
                editor.putBoolean((String)it.next(), value);
            }

            editor.apply();
        }
    }

    public static void setIntPref(Context context, String key, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setStringPref(Context context, String key, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns false for an absent key. Use getBooleanOr when absent should mean something else.
     */
    public static boolean getBooleanPref(Context context, String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    public static boolean getBooleanOr(Context context, String key, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static AppPrefs getInstance()
    {
        return instance;
    }

    /**
     * Returns 1 for an absent key, not 0. Callers that need another default use getIntOr.
     */
    public static int getIntPref(Context context, String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 1);
    }

    public static int getIntOr(Context context, String key, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Reads an int that is stored as a string, for example by a list preference. It returns
     * defaultValue when the key is absent or its value can't be parsed.
     */
    public static int getIntParsed(Context context, String key, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try
        {
            // An absent key yields String.valueOf(defaultValue), which parses back to
            // defaultValue. A stored "12" gives 12, and a stored "abc" falls to the catch.
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        }
        catch (Exception e)
        {
            // Also catches the ClassCastException that SharedPreferences throws when the key holds
            // a non-string value. The error is logged, and the default is returned after the
            // catch.
            LogUtil.e(e);
        }

        return defaultValue;
    }

    public static String getStringPref(Context context, String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null for an absent key.
        return prefs.getString(key, null);
    }

    public static String getStringOr(Context context, String key, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Checks only the default preference file, so it is false for the sort and no-flash-dialog
     * keys even after they have been set.
     */
    public static boolean hasKey(Context context, String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(key);
    }

    public boolean getSearchSubfolder(Context context, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(this.searchSubfolderKey, defaultValue);
    }

    public boolean getShowLineNumber(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false. hasShowLineNumber tells a stored false apart from a key that was
        // never set.
        return prefs.getBoolean("pref_show_linenumber", false);
    }

    public boolean getOpenWithImage(Context context, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_IMG_KEY", defaultValue);
    }

    public boolean getSyntaxHighlight(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike line numbers, syntax highlighting defaults to true when never set.
        return prefs.getBoolean("pref_syntax_highlight", true);
    }

    public boolean getOpenWithText(Context context, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_TEXT_KEY", defaultValue);
    }

    public boolean getOpenWithZip(Context context, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_ZIP_KEY", defaultValue);
    }

    /**
     * Defaults to true when the flag has never been stored. It reads the same private file and key
     * that setNoFlashDialog writes.
     */
    public boolean getNoFlashDialog(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        return prefs.getBoolean("NO_SEE_NOFLASH_DLG", true);
    }

    public void setFontSize(Context context, String fontSize)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The font size is stored as a string, and getFontSize reads it back with the caller's
        // default.
        editor.putString("pref_font_size", fontSize);
        editor.apply();
    }

    public void setFontType(Context context, String fontType)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_font_type", fontType);
        editor.apply();
    }

    public void setImageFullscreen(Context context, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.imageFullscreenKey, value);
        editor.apply();
    }

    public void setSearchSubfolder(Context context, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.searchSubfolderKey, value);
        editor.apply();
    }

    public void setSearchScope(Context context, int scope)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as an int to match getSearchScope, which reads it with getInt.
        editor.putInt(this.searchScopeKey, scope);
        editor.apply();
    }

    public void setSearchFolder(Context context, String path)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.searchFolderKey, path);
        editor.apply();
    }

    public void setSearchType(Context context, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(this.searchTypeKey, value);
        editor.apply();
    }

    public void setSortAsc(Context context, boolean sortAsc)
    {
        // The sort settings go to the separate private file, where getSortAsc and getSortType read
        // them.
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.sortAscKey, sortAsc);
        editor.apply();
    }

    public void setSortType(Context context, int sortType)
    {
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(this.sortTypeKey, sortType);
        editor.apply();
    }

    public void setNoFlashDialog(Context context, boolean value)
    {
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.noFlashDialogKey, value);
        editor.apply();
    }

    public void setZipEncoding(Context context, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The same key string is used by getZipEncoding.
        editor.putString("pref_zip_encoding2", value);
        editor.apply();
    }

    public void setShowLineNumber(Context context, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_show_linenumber", value);
        editor.apply();
    }

    public void setSyntaxHighlight(Context context, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_syntax_highlight", value);
        editor.apply();
    }

    public String getAnimationType(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("animationtype", defaultValue);
    }

    public String getFontSize(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_font_size", defaultValue);
    }

    public String getFontType(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_font_type", defaultValue);
    }

    /**
     * The value is stored as a string and parsed here. An absent key gives defaultValue. For
     * example, with default 80 and nothing stored, "80" is parsed to 80.
     */
    public int getImageQuality(Context context, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String v = prefs.getString("pref_image_quality_key", String.valueOf(defaultValue));
        // A stored empty string returns 0 rather than defaultValue. A non-numeric string makes
        // parseInt throw NumberFormatException, which reaches the caller.
        if (v != null && v.length() > 0) return Integer.parseInt(v);

        return 0;
    }

    public String getScreenMode(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("screen_mode_key", defaultValue);
    }

    /**
     * Same parsing as getImageQuality: an absent key gives defaultValue, an empty stored string
     * gives 0, and non-numeric text throws.
     */
    public int getScreenOrientation(Context context, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String v = prefs.getString("screen_orientation_key", String.valueOf(defaultValue));
        if (v != null && v.length() > 0) return Integer.parseInt(v);

        return 0;
    }

    /**
     * Follows the same string-to-int rules as getScreenOrientation, applied to the rotation key.
     */
    public int getScreenRotate(Context context, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String v = prefs.getString("screen_rotate_key", String.valueOf(defaultValue));
        if (v != null && v.length() > 0) return Integer.parseInt(v);

        return 0;
    }

    public int getSearchScope(Context context, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(this.searchScopeKey, defaultValue);
    }

    public String getSearchFolder(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(this.searchFolderKey, defaultValue);
    }

    public int getSearchType(Context context, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(this.searchTypeKey, defaultValue);
    }

    /**
     * Reads from the separate private file, where setSortAsc writes.
     */
    public boolean getSortAsc(Context context, boolean defaultValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        return prefs.getBoolean(this.sortAscKey, defaultValue);
    }

    public int getSortType(Context context, int defaultValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("SWF_VIEWER_PREF", Context.MODE_PRIVATE);
        return prefs.getInt(this.sortTypeKey, defaultValue);
    }

    public String getZipEncoding(Context context, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_zip_encoding2", defaultValue);
    }

    /**
     * Lets a caller tell "never set" apart from a stored value that equals its default.
     */
    public boolean hasFontSize(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_font_size");
    }

    public boolean hasFontType(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_font_type");
    }

    public boolean hasShowLineNumber(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_show_linenumber");
    }

    public boolean hasSyntaxHighlight(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_syntax_highlight");
    }
}
