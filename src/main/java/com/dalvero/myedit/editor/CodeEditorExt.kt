/*
 * Selection and cursor helpers for the sora CodeEditor. A selection exists only when the cursor's
 * left and right ends differ. Text is read or deleted between those two ends.
 */
package com.dalvero.myedit.editor

import io.github.rosemoe.sora.widget.CodeEditor

fun CodeEditor.hasSelection(): Boolean {
    return cursor.left() != cursor.right()
}

fun CodeEditor.getSelectedText(): String {
    if (!hasSelection()) return ""
            val start = cursor.leftLine to cursor.leftColumn
            val end = cursor.rightLine to cursor.rightColumn
    return text.subContent(start.first, start.second, end.first, end.second).toString()
}

fun CodeEditor.deleteSelectedText() {
    if (!hasSelection()) return
    text.delete(cursor.leftLine, cursor.leftColumn, cursor.rightLine, cursor.rightColumn)
}

fun CodeEditor.moveCursorLeft() {
    val currentLine = cursor.leftLine
    val currentColumn = cursor.leftColumn
    if (currentColumn > 0) {
        setSelection(currentLine, currentColumn - 1)
    } else if (currentLine > 0) {
        val previousLineLength = text.getLine(currentLine - 1).length
        setSelection(currentLine - 1, previousLineLength)
    }
}

/**
 * Starts from the right end and wraps to column 0 of the next line. At the end of the last line
 * nothing happens.
 */
fun CodeEditor.moveCursorRight() {
    val currentLine = cursor.rightLine
    val currentColumn = cursor.rightColumn
    val currentLineLength = text.getLine(currentLine).length
    if (currentColumn < currentLineLength) {
        setSelection(currentLine, currentColumn + 1)
    } else if (currentLine < text.lineCount - 1) {
        setSelection(currentLine + 1, 0)
    }
}
