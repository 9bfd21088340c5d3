package tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.dalvero.zipperplus7v2.R;

import v4.FragmentCallbacks;

/** The photo editor's edit tab: draw with a brush, erase, add a text or an emoji. */
public class EditFragment extends Fragment implements FragmentCallbacks {

    public interface EditListener {
        void onBrushClicked();

        void onEraserClicked();

        void onTextClicked();

        void onEmojiClicked();
    }

    private EditListener listener;

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        addButton(row, R.id.ph_ed_brush, R.string.ph_ed_brush);
        addButton(row, R.id.ph_ed_eraser, R.string.ph_ed_eraser);
        addButton(row, R.id.ph_ed_text, R.string.ph_ed_text);
        addButton(row, R.id.ph_ed_emoji, R.string.ph_ed_emoji);
        return row;
    }

    private void addButton(LinearLayout row, int id, int label) {
        Button b = new Button(getContext());
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                int id = v.getId();
                if (id == R.id.ph_ed_brush)
                    listener.onBrushClicked();
                else if (id == R.id.ph_ed_eraser)
                    listener.onEraserClicked();
                else if (id == R.id.ph_ed_text)
                    listener.onTextClicked();
                else if (id == R.id.ph_ed_emoji)
                    listener.onEmojiClicked();
            }
        });
        row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public void onTabHidden() {
    }
}
