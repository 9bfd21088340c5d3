package com.tortarel.bottomtab.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.dalvero.zipperplus7v2.R;

/**
 * The photo editor's text input: the text in its colour, a row of colours, and Done, which hands
 * the text and colour to the listener and closes the dialog.
 */
public class TextEditorDialogFragment extends DialogFragment {

    public enum TextDefaults {
        TextColor(Color.WHITE);

        private final int value;

        TextDefaults(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface TextEditorListener {
        void onColorSelected(int colorCode);

        void onDone(String text, int colorCode);
    }

    private TextEditorListener listener;
    private int color;

    public static TextEditorDialogFragment show(AppCompatActivity activity, String text, int colorCode) {
        TextEditorDialogFragment f = new TextEditorDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("color", colorCode);
        f.setArguments(args);
        f.show(activity.getSupportFragmentManager(), TextEditorDialogFragment.class.getSimpleName());
        return f;
    }

    public void setOnTextEditorListener(TextEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getContext();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        color = args.getInt("color", TextDefaults.TextColor.getValue());
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xCC000000);
        root.setPadding(24, 24, 24, 24);

        final EditText edit = new EditText(c);
        edit.setId(R.id.ph_ed_text_input);
        edit.setText(args.getString("text", ""));
        edit.setTextColor(color);
        root.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(DrawingPropertiesBottomSheet.colorRow(c, new DrawingPropertiesBottomSheet.ColorListener() {
            @Override
            public void onColor(int picked) {
                color = picked;
                edit.setTextColor(picked);
                if (listener != null)
                    listener.onColorSelected(picked);
            }
        }));

        Button done = new Button(c);
        done.setId(R.id.ph_ed_text_done);
        done.setText(R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = edit.getText().toString();
                dismiss();
                if (listener != null && text.length() > 0)
                    listener.onDone(text, color);
            }
        });
        root.addView(done);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
