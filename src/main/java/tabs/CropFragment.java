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

/** The photo editor's crop tab: crop the picture, or turn it a quarter to the right. */
public class CropFragment extends Fragment implements FragmentCallbacks {

    public interface CropListener {
        void onCropClicked();

        void onRotateClicked();

        void onOffsetChanged(int offsetX);
    }

    private CropListener listener;

    public void setListener(CropListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button crop = new Button(getContext());
        crop.setId(R.id.ph_ed_crop);
        crop.setText(R.string.ph_ed_cropping);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCropClicked();
            }
        });
        Button rotate = new Button(getContext());
        rotate.setId(R.id.ph_ed_rotate);
        rotate.setText(R.string.ph_ed_rotate);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRotateClicked();
            }
        });
        row.addView(crop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(rotate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public void onTabHidden() {
    }
}
