package help;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;

/**
 * Shows one help topic that HelpActivity opens: the page file (extra_json_fiepath) holds
 * {"contents":[{"text":"..."},{"image":"name.png"}, ...]}; images are read from
 * extra_image_folder_path.
 */
public class HelpDetailActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_detail_activity);
        String title = getIntent().getStringExtra("extra_title");
        String pagePath = getIntent().getStringExtra("extra_json_fiepath");
        String imageDir = getIntent().getStringExtra("extra_image_folder_path");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        ((TextView) findViewById(R.id.titleTv)).setText(title);
        LinearLayout contents = (LinearLayout) findViewById(R.id.contentsLayout);
        try {
            JSONArray items = new JSONObject(readText(new File(pagePath))).getJSONArray("contents");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("text")) {
                    TextView tv = new TextView(this);
                    tv.setText(item.getString("text"));
                    contents.addView(tv);
                } else if (item.has("image") && imageDir != null) {
                    Bitmap bm = BitmapFactory.decodeFile(new File(imageDir, item.getString("image")).getAbsolutePath());
                    if (bm != null) {
                        ImageView iv = new ImageView(this);
                        iv.setAdjustViewBounds(true);
                        iv.setImageBitmap(bm);
                        contents.addView(iv);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private static String readText(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        InputStream is = new FileInputStream(f);
        try {
            Reader r = new InputStreamReader(is, "UTF-8");
            char[] buf = new char[1024];
            int n;
            while ((n = r.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }
}
