package zlc.season.rxdownload2.entity;

import java.util.Locale;

/** Replacement for the RxDownload2 library (see RxDownload): how far a download has come. */
public class DownloadStatus {
    private final long downloadSize;
    private final long totalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /** -1 when the server gave no length. */
    public long getTotalSize() {
        return totalSize;
    }

    /** For example "42.00%"; "0.00%" while the total is unknown. */
    public String getPercent() {
        double percent = totalSize > 0 ? downloadSize * 100.0 / totalSize : 0;
        return String.format(Locale.US, "%.2f%%", percent);
    }
}
