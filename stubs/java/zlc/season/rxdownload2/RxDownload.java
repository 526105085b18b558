package zlc.season.rxdownload2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zlc.season.rxdownload2.entity.DownloadStatus;

/**
 * Replacement for the RxDownload2 library (not served by the registry): an HTTP download in one
 * stream that reports its progress as it goes. The file is written beside its name and moved into
 * place when complete; a failed try starts again, up to the retry count.
 */
public class RxDownload {

    private static final OkHttpClient sClient = new OkHttpClient();

    private int mMaxRetryCount;

    private RxDownload() {
    }

    public static RxDownload getInstance(Context context) {
        return new RxDownload();
    }

    /** Accepted; the download always runs in one stream. */
    public RxDownload maxThread(int maxThread) {
        return this;
    }

    public RxDownload maxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
        return this;
    }

    public Observable<DownloadStatus> download(final String url, final String saveName, final String savePath) {
        return Observable.<DownloadStatus>create(emitter -> {
            File dir = new File(savePath);
            dir.mkdirs();
            File part = new File(dir, saveName + ".part");
            try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                emitter.onNext(new DownloadStatus(done, total));
                // Each try writes the part file again from byte zero; the library resumes a broken
                // download instead.
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        emitter.onNext(new DownloadStatus(done, total));
                    }
                }
            }
            File target = new File(dir, saveName);
            if (!part.renameTo(target)) {
                throw new IOException("cannot move the download to " + target);
            }
            emitter.onComplete();
        }).retry(mMaxRetryCount);
    }

    /** For each upstream item, downloads the URL into the public Downloads folder. */
    public <Upstream> ObservableTransformer<Upstream, DownloadStatus> transform(final String url, final String saveName) {
        return upstream -> upstream.flatMap(item -> download(url, saveName,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
    }
}
