package app.compare.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The folder-compare panels that are alive. Each FileListView registers itself once its views are
 * bound; entries are weak, so a closed screen's panels drop out.
 */
class ViewRegistry {
	private static final ArrayList<WeakReference<FileListView>> panels = new ArrayList<>();

	static synchronized void register(FileListView panel) {
		for (int i = panels.size() - 1; i >= 0; i--) {
			FileListView p = panels.get(i).get();
			if (p == null)
				panels.remove(i);
			else if (p == panel)
				return;
		}
		panels.add(new WeakReference<>(panel));
	}
}
