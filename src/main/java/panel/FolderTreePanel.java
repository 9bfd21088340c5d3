package panel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.tab.ScrollableTabActivity;

import callback.FileSortOrder;

/**
 * The tab host's folder tree (its left wing): the path of the open folder from the root down,
 * then its subfolders, sorted by name. A tap opens that folder in the browser; the browser then
 * calls openPath, which rebuilds the tree there.
 */
public class FolderTreePanel {
	private final WeakReference<ScrollableTabActivity> activityRef;
	private final ListView listView;
	private final ArrayAdapter<String> adapter;
	private final ArrayList<File> folders = new ArrayList<File>();
	private final FileSortOrder order = FileSortOrder.create(32, true, true, true);
	private boolean showHidden;

	public FolderTreePanel(ScrollableTabActivity activity, ViewGroup root, String path, boolean lightTheme) {
		activityRef = new WeakReference<ScrollableTabActivity>(activity);
		listView = (ListView) root.findViewById(R.id.folderTreeList);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScrollableTabActivity tab = activityRef.get();
				if (tab != null && !tab.isFinishing() && position < folders.size()) {
					tab.openFolderInBrowser(folders.get(position), showHidden);
				}
			}
		});
		openPath(path, false);
	}

	/** Rebuilds the tree at the folder: its ancestors indented by depth, then its subfolders. */
	public void openPath(String path, boolean showHidden) {
		this.showHidden = showHidden;
		folders.clear();
		adapter.clear();
		ArrayList<File> chain = new ArrayList<File>();
		for (File f = new File(path); f != null; f = f.getParentFile()) {
			chain.add(0, f);
		}
		int depth = 0;
		for (File f : chain) {
			add(f, depth++);
		}
		File[] children = new File(path).listFiles();
		if (children != null) {
			order.sort(children);
			for (File c : children) {
				if (c.isDirectory() && (showHidden || !c.isHidden())) {
					add(c, depth);
				}
			}
		}
	}

	private void add(File folder, int depth) {
		char[] indent = new char[depth * 2];
		Arrays.fill(indent, ' ');
		String name = folder.getParentFile() == null ? "/" : folder.getName();
		folders.add(folder);
		adapter.add(new String(indent) + name);
	}
}
