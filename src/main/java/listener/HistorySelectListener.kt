package listener

/**
 * Receives the file path of the history entry the user picked.
 */
typealias HistorySelectListener = (String?) -> Unit
