package panel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.tab.ScrollableTabActivity;

import app.db.FolderHistory;

/**
 * The tab host's recent folders panel (its right wing): the folders opened before, newest first,
 * from the folder history; a tap opens one in the browser. needRefresh is raised when a folder is
 * added to the history; the tab screen then reloads the list when it is shown.
 */
public final class FolderSaveState {
	public static boolean needRefresh;

	private final WeakReference<ScrollableTabActivity> activityRef;
	private final ListView listView;
	private final ArrayAdapter<String> adapter;

	public FolderSaveState(ScrollableTabActivity activity, ViewGroup root, boolean lightTheme) {
		activityRef = new WeakReference<ScrollableTabActivity>(activity);
		listView = (ListView) root.findViewById(R.id.recentFolderList);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScrollableTabActivity tab = activityRef.get();
				if (tab != null && !tab.isFinishing()) {
					tab.openFolderInBrowser(new File(adapter.getItem(position)), false);
				}
			}
		});
		refresh();
	}

	public ListView getListView() {
		return listView;
	}

	/** Reloads the list from the folder history (at most 100 folders). */
	public void refresh() {
		needRefresh = false;
		adapter.clear();
		if (ImageViewerApp.getMainDb() == null) {
			return;
		}
		Vector history = ImageViewerApp.getMainDb().getFolderHistory().getHistory(0, 100);
		for (Object o : history) {
			adapter.add(((FolderHistory.FolderEntry) o).path);
		}
	}
}
