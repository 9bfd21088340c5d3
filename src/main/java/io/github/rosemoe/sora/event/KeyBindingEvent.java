package io.github.rosemoe.sora.event;

import android.view.KeyEvent;

import androidx.annotation.NonNull;

import io.github.rosemoe.sora.widget.CodeEditor;

/**
 * This event is a key event that will be interpreted by editor key bindings.
 * 이 이벤트는 편집기 키 바인딩에 의해 해석될 키 이벤트입니다.
 */
public class KeyBindingEvent extends EditorKeyEvent {

    /**
     * Set once by whoever raises the event; key binding listeners read it through
     * canEditorHandle() to learn whether the editor could handle this key on its own.
     */
    private final boolean editorAbleToHandle;

    /**
     * @see EditorKeyEvent
     */
    public KeyBindingEvent(@NonNull CodeEditor editor, @NonNull KeyEvent event,
                           EditorKeyEvent.Type type, boolean editorAbleToHandle) {
        super(editor, event, type);
        this.editorAbleToHandle = editorAbleToHandle;
    }

    /**
     * True if the key event can be handled by editor, rather than editor key bindings.
     * 키 이벤트가 편집기 키 바인딩이 아닌 편집기에 의해 처리될 수 있는 경우 True입니다.
     *
     * @return Whether need editor to handle
     */
    public boolean canEditorHandle() {
        return editorAbleToHandle;
    }
}
