package zlc.season.rxdownload2.function;

import io.reactivex.disposables.Disposable;

/** Replacement for the RxDownload2 library (see RxDownload). */
public class Utils {

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
