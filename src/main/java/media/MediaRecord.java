package media;

/** One photo row of the media store: its album (bucket), file, media id and date taken. */
public class MediaRecord {
    public final String bucketName;
    public final String filePath;
    public final int mediaId;
    public final long dateMillis;

    public MediaRecord(String bucketName, String filePath, int mediaId, long dateMillis) {
        this.bucketName = bucketName;
        this.filePath = filePath;
        this.mediaId = mediaId;
        this.dateMillis = dateMillis;
    }
}
