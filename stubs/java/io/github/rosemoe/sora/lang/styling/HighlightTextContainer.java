/*
 * Stand-in for sora-editor's HighlightTextContainer, which newer sora releases than the one on
 * Maven Central (0.23.5) have: a list of text ranges to paint with a colour. The editor's
 * MyCodeEditor.setHighlightTexts draws them.
 */
package io.github.rosemoe.sora.lang.styling;

import io.github.rosemoe.sora.lang.styling.color.ResolvableColor;

import java.util.ArrayList;

public class HighlightTextContainer extends ArrayList<HighlightTextContainer.HighlightText> {

    public static class HighlightText {
        public final int startLine;
        public final int startColumn;
        public final int endLine;
        public final int endColumn;
        public final ResolvableColor color;

        public HighlightText(int startLine, int startColumn, int endLine, int endColumn,
                             ResolvableColor color) {
            this.startLine = startLine;
            this.startColumn = startColumn;
            this.endLine = endLine;
            this.endColumn = endColumn;
            this.color = color;
        }
    }
}
