package org.test.flashtest.viewer.text.LongText;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The text list's source: finds line {@code position} in the chunk file of 1000 lines that
 * SplitLoadTask wrote for it and keeps the last few chunks read in memory.
 */
public class BulkTextLoader {
	private static final int LINES_PER_CHUNK = 1000;
	private static final int CACHED_CHUNKS = 4;

	private final File chunkDir;
	private final LinkedHashMap<Integer, BulkTextFile> chunks = new LinkedHashMap<Integer, BulkTextFile>(8, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, BulkTextFile> eldest) {
			return size() > CACHED_CHUNKS;
		}
	};

	public BulkTextLoader(File chunkDir) {
		this.chunkDir = chunkDir;
	}

	synchronized void loadSegment(BulkTextFile.TextSegment segment, int position) {
		int index = position / LINES_PER_CHUNK;
		BulkTextFile chunk = chunks.get(index);
		if (chunk == null) {
			chunk = new BulkTextFile(index, new File(chunkDir, String.valueOf(index)));
			if (chunk.count > 0) {
				chunks.put(index, chunk);
			}
		}
		chunk.loadSegment(segment, position % LINES_PER_CHUNK);
	}

	/** Forgets the chunks read so far, e.g. when another file is split into the same folder. */
	public synchronized void clear() {
		chunks.clear();
	}
}
