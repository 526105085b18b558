/*
 * onCreate sets no content view and finishes right after it hands the market package and this
 * app's package name to CheckPag.openMarket, so the activity draws nothing of its own.
 */
package com.ixtalix.hzw.mi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtalix.hzw.mi.utils.CheckPag;

/**
 * Opens this app's page in the market app, then closes.
 */
public class ScoreActivity extends Activity {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, ScoreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckPag.openMarket(this, "com.xiaomi.market", getPackageName());
        finish();
    }
}
