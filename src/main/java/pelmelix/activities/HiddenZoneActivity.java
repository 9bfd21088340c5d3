package pelmelix.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import app.sysinfo.StorageStats;
import app.trash.RecycleItem;
import dialog.ResultCallback2;
import pelmelix.dialog.MoveFromHiddenZoneProgressDialog2;

/**
 * The hidden cabinet: after the PIN (UnlockActivity, with the fingerprint from API 23), lists what
 * was put away in the .HiddenCabinet folder of each storage; the ticked items can be restored to
 * the storage root or deleted for good. Closing the PIN screen closes the cabinet.
 */
public class HiddenZoneActivity extends MyActivity implements View.OnClickListener {
    static final int REQ_UNLOCK = 1;

    private ListView listView;
    private TextView emptyView;
    private final ArrayList<RecycleItem> items = new ArrayList<RecycleItem>();
    private boolean unlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hidden_zone_activity);
        setTitle(R.string.hidden_cabinet);
        listView = (ListView) findViewById(R.id.hiddenLV);
        emptyView = (TextView) findViewById(R.id.emptyTv);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ((Button) findViewById(R.id.restoreBtn)).setOnClickListener(this);
        ((Button) findViewById(R.id.deleteBtn)).setOnClickListener(this);
        Class<?> lock = Build.VERSION.SDK_INT >= 23 ? UnlockActivityApi23.class : UnlockActivity.class;
        startActivityForResult(new Intent(this, lock).putExtra("enable_fingerprint_on_unlock", true), REQ_UNLOCK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_UNLOCK) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            unlocked = true;
            loadItems();
        }
    }

    /** The entries at the top of every storage's cabinet. */
    void loadItems() {
        items.clear();
        List<String> roots = new ArrayList<String>(StorageStats.getStoragePaths(false));
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!roots.contains(primary)) {
            roots.add(primary);
        }
        for (String root : roots) {
            File[] files = new File(root, ".HiddenCabinet").listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                try {
                    RecycleItem item = new RecycleItem(f, false);
                    if (item.hasName()) {
                        items.add(item);
                    }
                } catch (RuntimeException e) {
                    // .nomedia, .password and anything not put away here
                }
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        for (RecycleItem it : items) {
            names.add(it.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private ArrayList<RecycleItem> checkedItems() {
        ArrayList<RecycleItem> list = new ArrayList<RecycleItem>();
        for (int i = 0; i < items.size(); i++) {
            if (listView.isItemChecked(i)) {
                list.add(items.get(i));
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        if (!unlocked) {
            return;
        }
        ArrayList<RecycleItem> selected = checkedItems();
        if (selected.isEmpty()) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        listView.clearChoices();
        if (v.getId() == R.id.restoreBtn) {
            MoveFromHiddenZoneProgressDialog2.show(this, getString(R.string.hidden_cabinet), "",
                    Environment.getExternalStorageDirectory(), selected, true, false, new ResultCallback2() {
                        @Override
                        public void run(Object o) {
                            if (!isFinishing()) {
                                loadItems();
                            }
                        }
                    }, null);
        } else if (v.getId() == R.id.deleteBtn) {
            for (RecycleItem it : selected) {
                try {
                    File raw = it.getRawFile() instanceof app.trash.DecodedFile
                            ? ((app.trash.DecodedFile) it.getRawFile()).getOriginalFile() : it.getRawFile();
                    if (raw.isDirectory()) {
                        FileUtil.deleteDirectory(raw);
                    } else {
                        raw.delete();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            loadItems();
        }
    }
}
