package org.test.flashtest.serviceback.data;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import filesystem.ContentFile;

/**
 * Parcelable record of one unzip task. It carries paths, options and the progress counters that
 * updateProgress refreshes.
 */
public class UnZipWork implements Parcelable {

	public int taskId;
	public int status;
	public int progressCount;
	public int threadCount;
	public String sourcePath;
	public String destPath;
	public ArrayList<String> entries;
	public File sourceFile;
	public File destFile;
	public int kind;
	public String password;
	public int mode;
	public boolean paused = false;
	public boolean failed = false;
	public String message;
	public long totalBytes;
	public long readBytes;
	public String outputDir;
	public boolean overwrite = false;
	public long startOffset;
	public String errorMessage = "";
	public long elapsed;
	public long size;
	public boolean encrypted;
	public String entryName = "";
	public boolean skipped = false;
	public boolean running = false;
	public boolean waiting = false;
	public boolean checked = false;
	// Read and set by the engines (UnZipTask extracting, ZipWorker compressing) while a work runs.
	public String charset;
	public String archiveName;
	public String currentName;
	public boolean multiVolume = false;
	public boolean pending = false;
	public boolean retryable = false;
	public boolean passwordNeeded = false;
	public boolean cancelled = false;
	public boolean hasError = false;
	public boolean finished = false;
	public long currentIndex;
	public long totalCount;
	public long doneBytes;
	public int percent;
	public int compressLevel;
	public long splitSize;
	public boolean useTurboArchive = false;
	public boolean passwordEntered = false;
	public boolean succeeded = false;

	/**
	 * 생성자
	 *
	 * @param taskId    작업 아이디
	 * @param mode      작업 타입(어떤 작업인가?)
	 * @param src       소스 파일 경로
	 * @param dest      대상 파일 경로
	 * @param kind      압축 타입
	 * @param enc       비밀번호
	 */
	public UnZipWork(int taskId, int mode, String src, String dest, ArrayList entries, int kind, String enc, String entryName, int threadCnt, long size, boolean aes) {
		this.taskId = taskId;
		this.sourcePath = src;
		this.destPath = dest;
		this.entries = entries;
		this.mode = mode;
		this.kind = kind;
		this.password = enc;
		this.entryName = entryName;
		this.threadCount = threadCnt;
		this.size = size;
		this.encrypted = aes;
		// A compress work's charset, level and split size, under the names ZipWorker reads.
		this.charset = entryName;
		this.compressLevel = threadCnt;
		this.splitSize = size;

		// Progress counters start at zero; updateProgress overwrites them.
		elapsed = 0;
		readBytes = 0;
		totalBytes = 0;
		startOffset = 0;

		this.destFile = new File(dest);
		this.sourceFile = new File(src);
	}

	public void reset() {

	}

	/**
	 * 생성자
	 *
	 * @param taskId    작업 아이디
	 * @param mode      작업 타입(어떤 작업인가?)
	 * @param src       소스 파일 경로
	 * @param dest      대상 파일 경로
	 * @param kind      압축 타입
	 * @param enc       비밀번호
	 */
	public UnZipWork(int taskId, int mode, String src, String dest, int kind, String enc) {
		this.taskId = taskId;
		this.sourcePath = src;
		this.destPath = dest;
		this.mode = mode;
		this.kind = kind;
		this.password = enc;

		elapsed = 0;
		readBytes = 0;
		totalBytes = 0;
		startOffset = 0;

		this.destFile = new File(dest);
		// content:// 경로는 외부 저장소 기준의 전용 File 로 감싼다
		if (src.startsWith("content://")) {
			this.sourceFile = new ContentFile(Environment.getExternalStorageDirectory(), src);
		} else {
			this.sourceFile = new File(src);
		}
	}

	/**
	 * 생성자
	 *
	 * @param taskId    작업 아이디
	 * @param mode      작업 타입(어떤 작업인가?)
	 * @param src       소스 파일
	 * @param dest      대상 파일 경로
	 * @param kind      압축 타입
	 * @param enc       비밀번호
	 */
	public UnZipWork(int taskId, int mode, File src, String dest, int kind, String enc) {
		this.taskId = taskId;
		this.sourcePath = src.getAbsolutePath();
		this.destPath = dest;
		this.mode = mode;
		this.kind = kind;
		this.password = enc;

		elapsed = 0;
		readBytes = 0;
		totalBytes = 0;
		startOffset = 0;

		this.destFile = new File(dest);
		// A ContentFile is kept as is; any other File is rebuilt from its absolute path.
		if (src instanceof ContentFile) {
			this.sourceFile = src;
		} else {
			this.sourceFile = new File(sourcePath);
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// The write order here is the wire format. UnZipWork(Parcel) must read the same fields
		// with the same types in the same order, or every later field is misread. entries,
		// entryName, overwrite, errorMessage and the skipped, running, waiting and checked flags
		// are not written, so a copy gets their defaults.
		out.writeInt(taskId);
		out.writeInt(status);
		out.writeString(sourcePath);
		out.writeString(destPath);
		// Booleans travel as int 1 or 0.
		out.writeInt((paused) ? 1 : 0);
		out.writeInt(mode);
		out.writeInt((failed) ? 1 : 0);
		out.writeString(message);
		out.writeLong(totalBytes);
		out.writeLong(readBytes);
		out.writeString(outputDir);
		out.writeLong(startOffset);
		out.writeLong(elapsed);
		out.writeInt(kind);
		out.writeString(password);
		out.writeInt(progressCount);
		out.writeLong(size);
		out.writeInt(threadCount);
		out.writeInt((encrypted) ? 1 : 0);
	}

	/**
	 * 진행 사항 업데이트
	 *
	 * @param tSize
	 * @param rSize
	 * @param startOffset
	 * @param elapsed
	 */
	public void updateProgress(long tSize, long rSize, long startOffset, long elapsed, int progressCount) {
		// Replaces all five progress values in one call, as given.
		this.readBytes = rSize;
		this.totalBytes = tSize;
		this.elapsed = elapsed;
		this.startOffset = startOffset;
		this.progressCount = progressCount;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public UnZipWork createFromParcel(Parcel in) {
			return new UnZipWork(in);
		}

		@Override
		public UnZipWork[] newArray(int size) {
			return new UnZipWork[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public UnZipWork(Parcel in) {
		taskId = in.readInt();
		status = in.readInt();
		sourcePath = in.readString();
		destPath = in.readString();
		paused = (in.readInt() == 1);
		mode = in.readInt();
		failed = (in.readInt() == 1);
		message = in.readString();
		totalBytes = in.readLong();
		readBytes = in.readLong();
		outputDir = in.readString();
		startOffset = in.readLong();
		elapsed = in.readLong();
		kind = in.readInt();
		password = in.readString();
		progressCount = in.readInt();
		size = in.readLong();
		threadCount = in.readInt();
		encrypted = (in.readInt() == 1) ? true : false;
		// Both files are rebuilt from the paths, so a source that was a ContentFile comes back as
		// a plain File.
		destFile = new File(destPath);
		sourceFile = new File(sourcePath);
	}
}
