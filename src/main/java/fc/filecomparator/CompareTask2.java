package fc.filecomparator;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.compare.ui.CompareListController;
import comparison.CompareEntry;
import filter.ProgressListener;
import filter.SizeTimeFilter;
import filter.ViewFilter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import task.CompleteCallback;

/**
 * The folder compare engine. It pairs the items of two folders by name, folders first, and decides
 * for each pair whether both sides hold the same thing: files by length and bytes, folders by the
 * same names inside with equal content all the way down. An item on one side only is paired with a
 * missing entry on the other. The rows go to the list controller (as children of parentId, at
 * depth, or as a new list when parentId is negative), each pair is written to the compare data
 * file, and the screen's handler gets message 1 to show them. Stopping drops the results and skips
 * the complete callback.
 */
public class CompareTask2 extends CommonTask<Integer, Void, Boolean> {
	private static final String TAG = "CompareTask2";

	private final CompareListController controller;
	private final Handler handler;
	private final ViewFilter viewFilter;
	private final SizeTimeFilter sizeTimeFilter;
	private final String compareDataPath;
	private final String leftPath;
	private final String rightPath;
	private final int parentId;
	private final int depth;

	private CompleteCallback completeCallback;
	private ProgressListener progressListener;
	private volatile boolean stopped;

	public CompareTask2(CompareListController controller, Handler handler, ViewFilter viewFilter, SizeTimeFilter sizeTimeFilter,
			String compareDataPath, String leftPath, String rightPath, int parentId, int depth) {
		this.controller = controller;
		this.handler = handler;
		this.viewFilter = viewFilter;
		this.sizeTimeFilter = sizeTimeFilter;
		this.compareDataPath = compareDataPath;
		this.leftPath = leftPath;
		this.rightPath = rightPath;
		this.parentId = parentId;
		this.depth = depth;
	}

	public void setCompleteCallback(CompleteCallback callback) {
		completeCallback = callback;
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			cancel(false);
		}
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		File leftDir = new File(leftPath);
		File rightDir = new File(rightPath);
		ArrayList<String> names = pairNames(leftDir, rightDir);

		ArrayList<CompareEntry> lefts = new ArrayList<>();
		ArrayList<CompareEntry> rights = new ArrayList<>();
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (stopped)
				return false;
			String name = names.get(i);
			if (progressListener != null) {
				progressListener.onTitle(name);
				progressListener.onProgress(i * 100 / names.size());
			}
			File l = new File(leftDir, name);
			File r = new File(rightDir, name);
			boolean lMissing = !l.exists();
			boolean rMissing = !r.exists();
			int id = CompareEntry.nextId();
			CompareEntry le = new CompareEntry(id, parentId, depth, name, l.getAbsolutePath(), lMissing);
			CompareEntry re = new CompareEntry(id, parentId, depth, name, r.getAbsolutePath(), rMissing);

			Boolean equal;
			try {
				equal = (lMissing || rMissing) ? Boolean.FALSE : sameContent(l, r);
			} catch (IOException e) {
				LogUtil.w(TAG, "compare failed: " + l + " <-> " + r + ": " + e);
				equal = null;
			}
			if (stopped)
				return false;
			if (equal == null) {
				le.setUnknown();
				re.setUnknown();
			} else {
				le.setResult(equal);
				re.setResult(equal);
			}

			if (equal != null && !viewFilter.acceptRow(lMissing || rMissing, equal))
				continue;
			lefts.add(le);
			rights.add(re);
			data.append(equal == null ? '?' : lMissing ? 'R' : rMissing ? 'L' : equal ? '=' : '!')
					.append('\t').append(le.getPath()).append('\t').append(re.getPath()).append('\n');
		}
		if (stopped)
			return false;
		if (progressListener != null)
			progressListener.onProgress(100);

		writeCompareData(data);
		controller.updateItems(lefts, rights, parentId);
		if (handler != null)
			handler.sendEmptyMessage(1);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (done != null && done && !stopped && completeCallback != null)
			completeCallback.onComplete();
	}

	/**
	 * The names of both folders that the filters let in, once each: folders (on either side) first,
	 * then files, each by name ignoring case.
	 */
	private ArrayList<String> pairNames(final File leftDir, final File rightDir) {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		addNames(leftDir, set);
		addNames(rightDir, set);
		ArrayList<String> names = new ArrayList<>(set);
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				boolean da = new File(leftDir, a).isDirectory() || new File(rightDir, a).isDirectory();
				boolean db = new File(leftDir, b).isDirectory() || new File(rightDir, b).isDirectory();
				if (da != db)
					return da ? -1 : 1;
				int c = a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT));
				return c != 0 ? c : a.compareTo(b);
			}
		});
		return names;
	}

	private void addNames(File dir, LinkedHashSet<String> set) {
		String[] list = dir.list();
		if (list == null)
			return;
		for (String name : list) {
			if (viewFilter.acceptName(name) && sizeTimeFilter.accept(new File(dir, name)))
				set.add(name);
		}
	}

	/**
	 * Null once the task is stopped.
	 */
	private Boolean sameContent(File l, File r) throws IOException {
		if (l.isDirectory() != r.isDirectory())
			return false;
		if (l.isFile())
			return sameFiles(l, r);
		ArrayList<String> lnames = new ArrayList<>();
		ArrayList<String> rnames = new ArrayList<>();
		LinkedHashSet<String> set = new LinkedHashSet<>();
		addNames(l, set);
		lnames.addAll(set);
		set.clear();
		addNames(r, set);
		rnames.addAll(set);
		if (lnames.size() != rnames.size() || !rnames.containsAll(lnames))
			return false;
		for (String name : lnames) {
			if (stopped)
				return null;
			Boolean same = sameContent(new File(l, name), new File(r, name));
			if (same == null || !same)
				return same;
		}
		return true;
	}

	private Boolean sameFiles(File l, File r) throws IOException {
		if (l.length() != r.length())
			return false;
		InputStream a = new BufferedInputStream(new FileInputStream(l));
		try {
			InputStream b = new BufferedInputStream(new FileInputStream(r));
			try {
				byte[] ba = new byte[64 * 1024];
				byte[] bb = new byte[64 * 1024];
				while (true) {
					if (stopped)
						return null;
					int na = readFully(a, ba);
					int nb = readFully(b, bb);
					if (na != nb)
						return false;
					if (na <= 0)
						return true;
					for (int i = 0; i < na; i++) {
						if (ba[i] != bb[i])
							return false;
					}
				}
			} finally {
				b.close();
			}
		} finally {
			a.close();
		}
	}

	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	/**
	 * Appends this run's pairs to the compare data file: a state mark (= equal, ! different, L or R
	 * only on that side, ? undecided), then the left and right paths, tab-separated.
	 */
	private void writeCompareData(CharSequence data) {
		if (compareDataPath == null || data.length() == 0)
			return;
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(compareDataPath, true), StandardCharsets.UTF_8);
			try {
				w.append(data);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}
}
