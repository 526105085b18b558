package com.ixtalix.hzw.mi.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In full screen the window does not resize for the soft keyboard; this resizes the content's
 * child to the visible height whenever the keyboard shows or hides.
 */
public class Android5497Util {

    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    /**
     * Call after setContentView, because the content frame's first child must already exist.
     */
    public static void assistActivity(Activity activity) {
        new Android5497Util(activity);
    }

    private Android5497Util(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        // Resizing only on a change stops a loop, since requestLayout fires another global layout.
        // The previous height starts at 0, so the first pass always resizes.
        if (usableHeight != mUsableHeightPrevious) {
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            params.height = usableHeight;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeight;
        }
    }
}
