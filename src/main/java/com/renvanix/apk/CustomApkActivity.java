package com.renvanix.apk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The Wi-Fi transfer's application picker: lists the installed applications and returns the APK
 * files of the checked ones in "extra_select_files", as the other pickers do.
 */
public class CustomApkActivity extends MyAppCompatActivity implements View.OnClickListener {
    private final List<String> labels = new ArrayList<String>();
    private final List<String> apkPaths = new ArrayList<String>();
    private ListView listView;
    private Button selectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        List<String[]> rows = new ArrayList<String[]>();
        for (ApplicationInfo app : apps) {
            if (app.sourceDir != null && new File(app.sourceDir).isFile()) {
                rows.add(new String[]{String.valueOf(app.loadLabel(pm)), app.sourceDir});
            }
        }
        Collections.sort(rows, (a, b) -> a[0].compareToIgnoreCase(b[0]));
        for (String[] row : rows) {
            labels.add(row[0]);
            apkPaths.add(row[1]);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        selectBtn = new Button(this);
        selectBtn.setText(R.string.select);
        selectBtn.setOnClickListener(this);
        root.addView(selectBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v == selectBtn) {
            ArrayList<String> selected = new ArrayList<String>();
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < apkPaths.size(); i++) {
                if (checked.get(i)) {
                    selected.add(apkPaths.get(i));
                }
            }
            if (selected.isEmpty()) {
                setResult(RESULT_CANCELED);
            } else {
                Intent ret = new Intent();
                ret.putExtra("extra_select_files", selected.toArray(new String[0]));
                setResult(RESULT_OK, ret);
            }
            finish();
        }
    }
}
