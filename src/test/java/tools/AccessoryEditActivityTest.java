package tools;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.dragndrop.DragSortListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tools list: drop a tool further down, hide another, save; the start page reads that order. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryEditActivityTest {

    @Test
    public void reorderHideAndSave() throws Exception {
        AccessoryEditActivity act = Robolectric.buildActivity(AccessoryEditActivity.class).setup().get();
        DragSortListView list = (DragSortListView) act.findViewById(R.id.toolLV);
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ListAdapter wrapped = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AccessoryItem first = (AccessoryItem) wrapped.getItem(0);
        AccessoryItem second = (AccessoryItem) wrapped.getItem(1);
        ((DragSortListView.DropListener) wrapped).drop(0, 2);
        second.visible = false;

        act.findViewById(R.id.saveBtn).performClick();

        JSONArray saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(act)
                .getString("pref_accessory_orders", "")).getJSONArray("list");
        assertEquals(second.id, saved.getJSONObject(0).getInt("id"));
        assertFalse(saved.getJSONObject(0).getBoolean("visible"));
        assertEquals(first.id, saved.getJSONObject(2).getInt("id"));
        assertTrue(act.isFinishing());
    }
}
