package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * Replacement for the RxPermissions library (not served by the registry). Permissions already
 * granted answer at once; the others are asked of the platform through a headless fragment, and
 * each gets one {@link Permission} when the platform answers.
 */
public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /** One Permission per name, in order: the granted ones first, then the asked ones. */
    public Observable<Permission> requestEach(final String... permissions) {
        // Grants are checked when this is called; the library checks them on subscribe.
        List<Permission> granted = new ArrayList<>();
        final List<String> asked = new ArrayList<>();
        // No names gives an empty stream here, and true from request; the library throws
        // IllegalArgumentException.
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED) {
                granted.add(new Permission(name, true, false));
            } else {
                asked.add(name);
            }
        }
        Observable<Permission> answers = Observable.fromIterable(granted);
        if (asked.isEmpty()) {
            return answers;
        }
        return answers.concatWith(Observable.create(emitter ->
                requestFragment().ask(asked.toArray(new String[0]), emitter)));
    }

    /** True when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted).toObservable();
    }

    private RequestFragment requestFragment() {
        FragmentManager manager = mActivity.getFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that carries the platform's permission requests and answers. */
    public static class RequestFragment extends Fragment {
        private final SparseArray<ObservableEmitter<Permission>> mPending = new SparseArray<>();
        private int mNextRequestCode = 1;

        void ask(String[] permissions, ObservableEmitter<Permission> emitter) {
            int requestCode = mNextRequestCode++;
            mPending.put(requestCode, emitter);
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ObservableEmitter<Permission> emitter = mPending.get(requestCode);
            if (emitter == null) {
                return;
            }
            mPending.remove(requestCode);
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                emitter.onNext(new Permission(permissions[i], granted,
                        !granted && shouldShowRequestPermissionRationale(permissions[i])));
            }
            emitter.onComplete();
        }
    }
}
