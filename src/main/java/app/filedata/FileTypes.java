/*
 * Holds shared constants: a table of lowercase file extensions as char arrays, a one-value market
 * enum whose toString gives its lowercase id, and a translucent highlight color.
 */
package app.filedata;

import android.graphics.Color;

abstract public class FileTypes {
    public static char[][] extensionChars = { "3gp".toCharArray(), "apk".toCharArray(), "asf".toCharArray(), "avi".toCharArray(), "bmp".toCharArray(),
        "doc".toCharArray(), "docx".toCharArray(), "gif".toCharArray(), "htm".toCharArray(), "html".toCharArray(), "jar".toCharArray(), "jpg".toCharArray(), "jpeg".toCharArray(), "mp3".toCharArray(), "mp4".toCharArray(),
        "ogg".toCharArray(), "pdf".toCharArray(), "pdf".toCharArray(), "png".toCharArray(), "ppt".toCharArray(), "pptx".toCharArray(),
        "swf".toCharArray(), "txt".toCharArray(), "wav".toCharArray(), "wma".toCharArray(), "wmv".toCharArray(), "xls".toCharArray(),
        "zip".toCharArray(),

    };

    public static enum MarketType {
        ONESTORE("onestore");

        private final String type;

        private MarketType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * An alpha of 60 out of 255 makes this blue about 24% opaque.
     */
    public static final int highlightColor = Color.argb(60, 46, 134, 193);
}
