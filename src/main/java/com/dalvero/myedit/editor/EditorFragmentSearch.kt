/*
 * Implements find and replace for an EditorFragment as extension functions that share the
 * fragment's searchResults list, currentSearchIndex, searchContentVersion and its search and toast
 * jobs. setupSearchBar wires the bar's views, and typing in the search field leads through a delay
 * into performSearch. performSearch rebuilds the match list and highlights the first match at or
 * after a given position. Navigation and replace calls first run refreshSearchIfContentChanged,
 * which searches again when contentVersion has moved since the last scan, so stored line and
 * column positions are not applied to edited text. Replacing one match searches again from just
 * after the inserted text, while replacing all edits in one batch and then clears the results.
 */
package com.dalvero.myedit.editor

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import io.github.rosemoe.sora.lang.styling.HighlightTextContainer
import io.github.rosemoe.sora.lang.styling.HighlightTextContainer.HighlightText
import io.github.rosemoe.sora.lang.styling.color.ConstColor
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Resets the shared state to "no match selected" (-1) and removes every highlight from the editor.
 */
fun EditorFragment.clearSearchResults() {
    searchResults.clear()
    currentSearchIndex = -1
    binding.editor.setHighlightTexts(null)
}

/**
 * Displays one highlighted result for [index].
 */
fun EditorFragment.highlightSearchResult(index: Int) {
    // Out-of-range indexes, including -1, are ignored, so callers can pass currentSearchIndex
    // without checking it first.
    if (index < 0 || index >= searchResults.size) return
    val result = searchResults[index]
    val editor = binding.editor
    // Always ensure the line is visible and reset previous highlighting first
    editor.setHighlightTexts(null)
    editor.ensurePositionVisible(result.line, result.column)

    // Setup highlight end + selection after layout/measure pass.
    editor.post {
        // Ensure again after layout (in case wrapping changed)
        editor.ensurePositionVisible(result.line, result.column)
        // The highlight covers one line, from column to column + length; a match never spans lines
        // because performSearch scans line by line.
        val container = HighlightTextContainer()
        container.add(
            HighlightText(
                result.line, result.column,
                result.line, result.column + result.length,
                ConstColor(Color.YELLOW)
            )
        )
        editor.setHighlightTexts(container)
        editor.setSelection(result.line, result.column)

        // Shortly afterwards, revalidate visibility and re-assert selection once
        editor.postDelayed({
            // After a further 50 ms the end of the match is also made visible, and the selection
            // is set again at the match start.
            editor.ensurePositionVisible(result.line, result.column + result.length, true)
            editor.setSelection(result.line, result.column)
        }, 50)
    }
}

fun EditorFragment.moveToNextSearchResult() {
    // If the text changed since the last search, the new scan has already chosen and highlighted
    // the match at or after the cursor, so stepping forward again would skip it.
    if (refreshSearchIfContentChanged()) return
    if (searchResults.isEmpty()) return

    // Wraps around: with 3 results, index 2 goes to 0, and the unselected index -1 also goes to 0.
    val nextIndex =
        if (currentSearchIndex >= searchResults.size - 1) 0
        else currentSearchIndex + 1

    currentSearchIndex = nextIndex
    highlightSearchResult(currentSearchIndex)
}

fun EditorFragment.moveToPreviousSearchResult() {
    if (refreshSearchIfContentChanged()) return
    if (searchResults.isEmpty()) return

    // Wraps backwards: index 0, or the unselected -1, goes to the last result, for example index 2
    // of 3.
    val prevIndex =
        if (currentSearchIndex <= 0) searchResults.size - 1
        else currentSearchIndex - 1

    currentSearchIndex = prevIndex
    highlightSearchResult(currentSearchIndex)
}

fun EditorFragment.performSearch(
    query: String,
    startLine: Int = 0,
    startColumn: Int = 0,
) {
    // An empty query would match at every column, so it clears the results instead.
    if (query.isEmpty()) {
        clearSearchResults()
        return
    }

    binding.editor.setHighlightTexts(null)
    searchResults.clear()
    currentSearchIndex = -1
    // Records which content version these positions belong to; refreshSearchIfContentChanged
    // compares against it later.
    searchContentVersion = contentVersion

    val content = binding.editor.text
    for (lineIdx in 0 until content.lineCount) {
        val lineStr = content.getLineString(lineIdx)
        var col = 0
        while (true) {
            // The match ignores case, and after a hit the scan resumes at col + query.length, so
            // matches never overlap: "aaaa" searched for "aa" gives columns 0 and 2 only.
            col = lineStr.indexOf(query, col, ignoreCase = true)
            if (col == -1) break
            searchResults.add(EditorFragment.SearchResult(lineIdx, col, query.length))
            col += query.length
        }
    }

    if (searchResults.isNotEmpty()) {
        // Picks the first match at or after (startLine, startColumn); if every match lies before
        // that point, the index falls back to 0 and wraps to the top.
        var idx = searchResults.indexOfFirst { result ->
            result.line > startLine ||
                    (result.line == startLine && result.column >= startColumn)
        }.takeIf { it >= 0 }
        currentSearchIndex = idx ?: 0
        highlightSearchResult(currentSearchIndex)
        // The count toast appears after 700 ms, and any pending toast is cancelled first, so rapid
        // repeated searches show only the last count.
        context?.let { ctx ->
            toastJob?.cancel()
            // Create new job with delay
            toastJob = viewLifecycleOwner.lifecycleScope.launch {
                delay(700)
                if (isActive) {
                    val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
                    val count = formatter.format(searchResults.size)
                    val msg = getString(R.string.search_results_found, count)
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

fun EditorFragment.refreshSearchIfContentChanged(): Boolean {
    // Returns false when there is nothing to refresh. Returns true after performSearch has run
    // again from the cursor, which tells the caller that its index is now stale.
    if (searchResults.isEmpty() || searchContentVersion == contentVersion) return false
    val pattern = binding.searchInput.text.toString()
    val cursor = binding.editor.cursor
    performSearch(pattern, cursor.leftLine, cursor.leftColumn)
    return true
}

fun EditorFragment.replaceAllSearchResults(replacement: String) {
    if (!binding.editor.isEditable) return
    // The return value is ignored here because the refreshed results are replaced straight away.
    refreshSearchIfContentChanged()
    if (searchResults.isEmpty()) return

    val content = binding.editor
    content.text.beginBatchEdit()

    // IMPORTANT: replace in reverse order to not invalidate positions
    for (i in searchResults.size - 1 downTo 0) {
        // Results are stored in ascending line and column order. Walking backwards means each
        // replacement only shifts text after it. For example, with matches at columns 2 and 8 on
        // one line, replacing column 8 first leaves column 2 valid.
        val res = searchResults[i]
        content.text.replace(
            res.line, res.column,
            res.line, res.column + res.length,
            replacement
        )
    }

    content.text.endBatchEdit()
    // After the edits every stored position is stale, so the list is cleared rather than kept.
    clearSearchResults()
}

fun EditorFragment.replaceCurrentSearchResult(replacement: String) {
    if (!binding.editor.isEditable) return
    // A refresh may have moved the selected match, so nothing is replaced on this call and the
    // refreshed highlight is shown first.
    if (refreshSearchIfContentChanged()) return
    if (searchResults.isEmpty()) return
    if (currentSearchIndex < 0 || currentSearchIndex >= searchResults.size) return

    val res = searchResults[currentSearchIndex]
    val content = binding.editor
    content.text.replace(
        res.line, res.column,
        res.line, res.column + res.length,
        replacement
    )

    val pattern = binding.searchInput.text.toString()
    // The search restarts just after the inserted text, so the replacement itself is never matched
    // again. For example, replacing "a" with "ab" at column 4 restarts at column 6.
    performSearch(pattern, res.line, res.column + replacement.length)

    if (searchResults.isEmpty()) {
        currentSearchIndex = -1
    }
}

fun EditorFragment.setupSearchBar() {
    // Close button
    binding.btnSearchClose.setOnClickListener { showSearchBar(false) }

    // Navigate to previous match.
    binding.btnSearchPrev.setOnClickListener { moveToPreviousSearchResult() }
    // Navigate to next match.
    binding.btnSearchNext.setOnClickListener { moveToNextSearchResult() }

    // Search input changes
    binding.searchInput.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Each change cancels the pending search, so a search runs only after 700 ms without
            // further typing.
            searchJob?.cancel()

            val pattern = s?.toString() ?: ""
            if (pattern.isEmpty()) {
                clearSearchResults()
                return
            }

            searchJob = viewLifecycleOwner.lifecycleScope.launch {
                delay(700)
                performSearch(pattern)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    // Handle Enter key in search field
    binding.searchInput.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Enter searches at once and cancels the delayed search so it does not run a second
            // time.
            searchJob?.cancel()
            val pattern = binding.searchInput.text.toString()
            if (pattern.isNotEmpty()) {
                performSearch(pattern)
            }
            true // consume the event
        } else false
    }

    // Show/hide replace area when checkbox toggled
    binding.cbFindReplace.setOnClickListener {
        if (binding.replaceArea.visibility == View.VISIBLE) {
            binding.replaceArea.visibility = View.GONE
        } else {
            binding.replaceArea.visibility = View.VISIBLE
            // The replace buttons follow the editor's editability at the moment the area is shown.
            val isEditable = binding.editor.isEditable
            binding.btnReplaceCurrent.isEnabled = isEditable
            binding.btnReplaceAll.isEnabled = isEditable
        }
    }

    // Handle replace button
    binding.btnReplaceCurrent.setOnClickListener {
        val replacement = binding.replaceInput.text.toString()
        replaceCurrentSearchResult(replacement)
    }

    // Handle replace all button
    binding.btnReplaceAll.setOnClickListener {
        val replacement = binding.replaceInput.text.toString()
        showReplaceAllConfirmDialog(replacement)
    }
}

fun EditorFragment.showReplaceAllConfirmDialog(replacement: String) {
    if (!binding.editor.isEditable) return

    // Refreshing first makes the dialog report the current match count; replaceAllSearchResults
    // checks for changes again on confirm.
    refreshSearchIfContentChanged()
    if (searchResults.isEmpty()) return
    val matchCount = searchResults.size

    val pattern = binding.searchInput.text.toString()

    AlertDialog.Builder(requireContext())
        .setTitle(R.string.replace_all_title)
        .setMessage(getString(R.string.replace_all_message, matchCount, pattern, replacement))
        .setPositiveButton(android.R.string.ok) { _, _ ->
            replaceAllSearchResults(replacement)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
