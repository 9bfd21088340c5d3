/*
 * Inflates a layout of image buttons into this FrameLayout and relays each click to one optional
 * listener, one callback per button. The constructor looks up every button by id, then wires the
 * click handlers. Separate setters let the host enable or disable undo, redo, save, copy, cut and
 * paste, pairing the enabled flag with a faded alpha.
 */
package com.dalvero.myedit.editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import com.dalvero.myedit.R
import com.dalvero.myedit.kotlin.setOnSafeClickListener

/**
 * Icon toolbar of the editor; forwards button clicks to an [EditorToolbarListener].
 */
class EditorToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setToolbarListener is called; every handler reads it with a safe call, so
     * earlier clicks are dropped instead of failing.
     */
    private var listener: EditorToolbarListener? = null

    private val btnUndo        : ImageButton
    private val btnRedo        : ImageButton
    /**
     * Save and Save As are public, unlike the other buttons, so outside code can reach them
     * directly.
     */
    val btnSave               : ImageButton
    val btnSaveAs             : ImageButton
    private val btnCopy        : ImageButton
    private val btnCut         : ImageButton
    private val btnPaste       : ImageButton
    private val btnOpen        : ImageButton
    private val btnSearch      : ImageButton
    private val btnCursorLeft  : ImageButton
    private val btnCursorRight : ImageButton
    private val btnGoToEnd     : ImageButton
    private val btnGoToStart   : ImageButton
    private val btnGoToLineEnd   : ImageButton
    private val btnGoToLineStart : ImageButton
    private val btnInsertTab     : ImageButton

    init {
        // With this as root and attachToRoot true, the children are added to the toolbar and the
        // toolbar itself is returned, so the lookups search its own hierarchy.
        val view = LayoutInflater.from(context).inflate(R.layout.editor_toolbar, this, true)

        // Each lookup is forced non-null, so a layout missing any id fails with a
        // NullPointerException during construction.
        btnUndo        = view.findViewById(R.id.btn_undo)!!
        btnRedo        = view.findViewById(R.id.btn_redo)!!
        btnSave        = view.findViewById(R.id.btn_save)!!
        btnSaveAs      = view.findViewById(R.id.btn_save_as)!!
        btnCopy        = view.findViewById(R.id.btn_copy)!!
        btnCut         = view.findViewById(R.id.btn_cut)!!
        btnPaste       = view.findViewById(R.id.btn_paste)!!
        btnOpen        = view.findViewById(R.id.btn_open)!!
        btnSearch      = view.findViewById(R.id.btn_search)!!
        btnCursorLeft  = view.findViewById(R.id.btn_cursor_left)!!
        btnCursorRight = view.findViewById(R.id.btn_cursor_right)!!
        btnGoToEnd     = view.findViewById(R.id.btn_goto_end)!!
        btnGoToStart   = view.findViewById(R.id.btn_goto_start)!!
        btnGoToLineEnd   = view.findViewById(R.id.btn_goto_line_end)!!
        btnGoToLineStart = view.findViewById(R.id.btn_goto_line_start)!!
        btnInsertTab     = view.findViewById(R.id.btn_insert_tab)!!

        setupListeners()
    }


    private fun setupListeners() {
        btnUndo.setOnClickListener        { listener?.onUndo() }
        btnRedo.setOnClickListener        { listener?.onRedo() }
        // Save, Save As, Open, Search and the four go-to buttons use setOnSafeClickListener; the
        // rest use plain setOnClickListener.
        btnSave.setOnSafeClickListener    { listener?.onSave() }
        btnSaveAs.setOnSafeClickListener  { listener?.onSaveAs() }
        btnCopy.setOnClickListener        { listener?.onCopy() }
        btnCut.setOnClickListener         { listener?.onCut() }
        btnPaste.setOnClickListener       { listener?.onPaste() }
        btnOpen.setOnSafeClickListener    { listener?.onOpen() }
        btnSearch.setOnSafeClickListener  { listener?.onSearch() }
        btnCursorLeft.setOnClickListener  { listener?.onMoveCursorLeft() }
        btnCursorRight.setOnClickListener { listener?.onMoveCursorRight() }
        btnGoToEnd.setOnSafeClickListener   { listener?.onGoToEnd() }
        btnGoToStart.setOnSafeClickListener { listener?.onGoToStart() }
        btnGoToLineEnd.setOnSafeClickListener   { listener?.onGoToLineEnd() }
        btnGoToLineStart.setOnSafeClickListener { listener?.onGoToLineStart() }
        btnInsertTab.setOnClickListener          { listener?.onInsertTab() }
    }

    // ── State helpers ────────────────────────────────────────────────────────

    fun setUndoEnabled(enabled: Boolean) {
        // Disabling drops alpha to 0.3 so the button looks inactive; the redo, copy, cut and paste
        // setters follow the same pattern.
        btnUndo.isEnabled = enabled
        btnUndo.alpha = if (enabled) 1f else 0.3f
    }

    fun setRedoEnabled(enabled: Boolean) {
        btnRedo.isEnabled = enabled
        btnRedo.alpha = if (enabled) 1f else 0.3f
    }

    fun setSavingEnabled(enabled: Boolean) {
        btnSave.isEnabled = enabled
        btnSave.alpha = if (enabled) 1f else 0.3f

        // Save As is forced enabled whatever the argument, so setSavingEnabled(false) fades only
        // Save to 0.3 and leaves Save As at full opacity.
        btnSaveAs.isEnabled = true
        btnSaveAs.alpha = 1f
    }

    fun setCopyEnabled(enabled: Boolean) {
        btnCopy.isEnabled = enabled
        btnCopy.alpha = if (enabled) 1f else 0.3f
    }

    fun setCutEnabled(enabled: Boolean) {
        btnCut.isEnabled = enabled
        btnCut.alpha = if (enabled) 1f else 0.3f
    }

    fun setPasteEnabled(enabled: Boolean) {
        btnPaste.isEnabled = enabled
        btnPaste.alpha = if (enabled) 1f else 0.3f
    }

    fun setToolbarListener(listener: EditorToolbarListener) {
        // Replaces any earlier listener, so only one receives callbacks at a time.
        this.listener = listener
    }
}
