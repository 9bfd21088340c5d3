package com.dalvero.myedit.preference

import android.graphics.Color

/**
 * Each property reads and writes through a PreferenceUtil delegate under its key string. The
 * second argument is the value used when nothing is stored.
 */
object Pref {
    var isReadOnlyMode: Boolean by PreferenceUtil.preference("read_only_mode", false)

    var isWordWrapEnabled: Boolean by PreferenceUtil.preference("word_wrap_enabled", false)

    var fontSize: Float by PreferenceUtil.preference("font_size", 16f)

    var cursorColor: Int by PreferenceUtil.preference("cursor_color", -581734914)

    var handleColor: Int by PreferenceUtil.preference("handle_color", -11309570)
    var textSelectedColor: Int by PreferenceUtil.preference("text_selected_color", -14019649)

    /**
     * Hex literals above 0x7FFFFFFF don't fit a signed Int, so toInt() keeps the same 32-bit ARGB
     * pattern. The negative decimal colours use the same packed form.
     */
    var actionWindowIconColor: Int by PreferenceUtil.preference("action_window_icon_color", 0xFF000000.toInt())

    var scrollBarThumb: Int by PreferenceUtil.preference("scroll_bar_thumb", -5855578)
    var wholeBackground: Int by PreferenceUtil.preference("whole_background", Color.WHITE)
    var scrollBarThumbPressed: Int by PreferenceUtil.preference("scroll_bar_thumb_pressed", -11119018)

    var useBackgroundImage: Boolean by PreferenceUtil.preference("use_background_image", false)
    var backgroundImagePath: String by PreferenceUtil.preference("background_image_path", "")
    var backgroundImageAlpha: Int by PreferenceUtil.preference("background_image_alpha", 30)
    var backgroundImageBlur: Int by PreferenceUtil.preference("background_image_blur", 0)

    var currentLine: Int by PreferenceUtil.preference("current_line", 0x10000000)

    var lineNumberCurrent: Int by PreferenceUtil.preference("line_number_current", -11513776) // Dedicated color for the current line's number.

    var lineNumber: Int by PreferenceUtil.preference("line_number", -11513776) // Color for other line numbers.
    var lineNumberBackground: Int by PreferenceUtil.preference("line_number_background", 0xEEEEEEEE.toInt()) // Background for the line number area.
    var lineDivider: Int by PreferenceUtil.preference("line_divider", 0xEEEEEEEE.toInt()) // Divider line between number area and text.

    var textNormal: Int by PreferenceUtil.preference("text_normal", -13421773)

    /**
     * An empty path is the default, paired with the fontName "Default".
     */
    var fontPath: String by PreferenceUtil.preference("font_path", "")

    var fontName: String by PreferenceUtil.preference("font_name", "Default")

    var recentFontFiles: List<String> by PreferenceUtil.stringListPreference("recent_font_files", emptyList())

    var lastOpenedFolderPath: String by PreferenceUtil.preference("last_opened_folder_path", "")


    /**
     * Holds an encoding name, or "auto". getResolvedDefaultEncoding turns it into a concrete name.
     */
    var defaultFileEncoding: String by PreferenceUtil.preference("default_file_encoding", "auto")

    // "auto" or an empty value resolve to UTF-8.
    fun getResolvedDefaultEncoding(): String {
        // Any other value is returned exactly as stored.
        return if (defaultFileEncoding == "auto" || defaultFileEncoding.isEmpty())
            "UTF-8"
        else
            defaultFileEncoding

    }

    var createBackupFile: Boolean by PreferenceUtil.preference("create_backup_file", false)

    // --- Auto-Backup preference ---
    var autoBackupEnabled: Boolean by PreferenceUtil.preference("auto_backup_enabled", false)

    // Store the interval in minutes. Default is 5 minutes.
    var autoBackupIntervalMinutes: Int by PreferenceUtil.preference("auto_backup_interval", 5)

    var isToolbarVisible: Boolean by PreferenceUtil.preference("is_toolbar_visible", true)

    var isLineNumberEnabled: Boolean by PreferenceUtil.preference("is_line_number_enabled", true)

    // Flag to check if the user has seen the tutorial for opening files
    var hasShownFileOpenTutorial: Boolean by PreferenceUtil.preference("has_shown_file_open_tutorial", false)

    var isIntroCompleted: Boolean by PreferenceUtil.preference("is_intro_completed", false)

    // Flag to enable/disable the snow effect
    var isSnowEffectEnabled: Boolean by PreferenceUtil.preference("snow_effect_enabled", false)



    // Flag to enable/disable pinch-to-zoom font size functionality
    var isPinchZoomEnabled: Boolean by PreferenceUtil.preference("pinch_zoom_enabled", false) // Default to false


    // Text size in pixels from pinch-to-zoom. Defaults to 0.
    var pinchZoomTextSizePx: Float by PreferenceUtil.preference("pinch_zoom_text_size_px", 0f)
}
