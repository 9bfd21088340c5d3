package belviren;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ToastUtil;

/**
 * The app's chooser screen (the tree lacks it; written from ResolverListAdapter's calls): a grid of
 * the activities that take an intent, the app's own viewers ahead of them, under the caller's
 * title. A tap starts the picked one; the filter box marks the labels holding its text and scrolls
 * to the first.
 */
public class ResolverActivityEx extends AppCompatActivity {
    PackageManager pm;
    /** Set by the adapter when a label stands more than once: rows then show their subtitles. */
    boolean showExtended;
    boolean needResolvedFilter;
    RecyclerView recyclerView;

    protected void onCreate(Bundle savedInstanceState, Intent intent, CharSequence title) {
        super.onCreate(savedInstanceState);
        pm = getPackageManager();
        setTitle(title);
        setContentView(R.layout.resolve_activity_resolver);
        recyclerView = findViewById(R.id.resolverRv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        final ResolverListAdapter adapter = new ResolverListAdapter(this, intent, null, null,
                Process.myUid(), count -> {
                    if (count == 0) {
                        ToastUtil.show(this, R.string.msg_no_found_launcher);
                        finish();
                    }
                });
        adapter.setOnItemClickListener((view, position) -> {
            startActivity(adapter.getIntentForPosition(position));
            finish();
        });
        recyclerView.setAdapter(adapter);
        ((EditText) findViewById(R.id.filterEt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // the rows compare it with their lower-cased labels
                adapter.setFilterText(s.toString().toLowerCase());
            }
        });
    }

    /** The platform's rule for a component: the owner's uid always, others only when exported and holding its permission. */
    int checkComponentPermission(String permission, int uid, int owningUid, boolean exported) {
        if (uid == owningUid) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (!exported) {
            return PackageManager.PERMISSION_DENIED;
        }
        return permission == null ? PackageManager.PERMISSION_GRANTED : checkPermission(permission, -1, uid);
    }

    Drawable loadIconForResolveInfo(ResolveInfo ri) {
        return ri.loadIcon(pm);
    }

    /** One row: the activity, its label, the subtitle that tells equal labels apart, and the intent of a row the list adds itself. */
    static final class DisplayResolveInfo {
        final ResolveInfo ri;
        final CharSequence displayLabel;
        Drawable displayIcon;
        final CharSequence extendedInfo;
        final Intent origIntent;

        DisplayResolveInfo(ResolveInfo ri, CharSequence displayLabel, CharSequence extendedInfo, Intent origIntent) {
            this.ri = ri;
            this.displayLabel = displayLabel;
            this.extendedInfo = extendedInfo;
            this.origIntent = origIntent;
        }
    }
}
