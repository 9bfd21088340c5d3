package emoji;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * The photo editor's emoji picker: the Unicode emoticons in a grid; a tap hands the emoji to the
 * listener and closes the sheet.
 */
public class EmojiBottomSheet extends BottomSheetDialogFragment {

    public interface EmojiListener {
        void onEmojiSelected(String emojiUri);
    }

    private EmojiListener listener;

    public void setEmojiListener(EmojiListener listener) {
        this.listener = listener;
    }

    /** The emoticons block, U+1F600 to U+1F64F. */
    static ArrayList<String> emojis() {
        ArrayList<String> list = new ArrayList<String>();
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++)
            list.add(new String(Character.toChars(cp)));
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> items = emojis();
        GridView grid = new GridView(getContext());
        grid.setNumColumns(8);
        grid.setAdapter(new ArrayAdapter<String>(getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                tv.setText(items.get(position));
                return tv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onEmojiSelected(items.get(position));
                dismiss();
            }
        });
        return grid;
    }
}
