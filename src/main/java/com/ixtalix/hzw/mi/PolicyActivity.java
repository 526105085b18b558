/*
 * Shows the user agreement and privacy policy fetched as JSON from the "agreement_url" extra, and
 * returns RESULT_OK on agree or RESULT_CANCELED on reject. On success, the parsed Content is split
 * into text lists for PageAdapter, tabs and pager are linked both ways, and a tip line is built
 * with both titles highlighted. On failure, a network tip is shown and both buttons still work.
 * The back key is swallowed, so a choice must be made.
 */
package com.ixtalix.hzw.mi;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtalix.hzw.mi.http.BaseHttp;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class PolicyActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request code for starting this activity for a result.
     */
    public static final int POLICY_REQUEST_CODE = 0x1300;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TextView mTvPolicyTips;
    private Button mBtnReject;
    private Button mBtnAgree;
    /**
     * Assigned in the HTTP success callback and read inside the runOnUiThread block that follows.
     */
    private Content mPolicyBean;

    /**
     * Gson target whose shape is {"protocol":[{"name":..,"text":..}],"privacy":[...]}. Only each
     * entry's text is used below.
     */
    public class Content{
        public class Protocol{
            public String name;
            public String text;
        }
        public Protocol[] protocol;
        public Protocol[] privacy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        mTabLayout = findViewById(R.id.tablayout);
        mViewPager = findViewById(R.id.viewpager);
        mTvPolicyTips = findViewById(R.id.tv_policy_tips);
        mBtnReject = findViewById(R.id.policy_cancel);
        mBtnAgree = findViewById(R.id.policy_confirm);

        mBtnReject.setOnClickListener(this);
        mBtnAgree.setOnClickListener(this);

        Intent intent = getIntent();
        String url = intent.getStringExtra("agreement_url");
        //获取隐私协议内容
        BaseHttp.okhttpRequest(url, new BaseHttp.RequestCallback() {
            @Override
            public void success(String response) {
                Gson gson = new Gson();
                // Both arrays are iterated further down, so the response is expected to carry
                // protocol and privacy.
                mPolicyBean = gson.fromJson(response, Content.class);
                Log.d("TAG", "success: "+mPolicyBean);
                // All view work is done inside runOnUiThread rather than directly in the BaseHttp
                // callback.
                PolicyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tab order must match PageAdapter's positions: 0 is the protocol and
                        // 1 is the privacy policy. Two tabs give the adapter a count of 2.
                        mTabLayout.addTab(mTabLayout.newTab().setText("用户协议"));
                        mTabLayout.addTab(mTabLayout.newTab().setText("隐私政策"));

                        HashMap<String, ArrayList<String>> content = new HashMap<>();
                        ArrayList<String> fgProtocol = new ArrayList<>();
                        for (Content.Protocol p : mPolicyBean.protocol){
                            fgProtocol.add(p.text);
                        }
                        content.put("protocol", fgProtocol);

                        ArrayList<String> fgPrivacy = new ArrayList<>();
                        for (Content.Protocol p : mPolicyBean.privacy){
                            fgPrivacy.add(p.text);
                        }
                        content.put("privacy", fgPrivacy);

                        mViewPager.setAdapter(new PageAdapter(getSupportFragmentManager(),
                                mTabLayout.getTabCount(), content));
                        // Swiping the pager selects the matching tab; the listener below does the
                        // reverse, so a tapped tab moves the pager.
                        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

                        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                mViewPager.setCurrentItem(tab.getPosition());
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {

                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }
                        });

                        // 生成隐私政策提示语
                        String tips = "使用前请先阅读并同意|和";
                        // Worked example: the split gives "使用前请先阅读并同意" (10 chars) and "和". The
                        // first title then spans 10 to 14 and the second 15 to 19, giving
                        // "使用前请先阅读并同意用户协议和隐私政策".
                        String[] split = tips.split("\\|");
                        StringBuffer buffer = new StringBuffer();
                        int start1 = 0, end1 = 0, start2 = 0, end2 = 0;
                        for (int i = 0; i < split.length; i++){
                            buffer.append(split[i]);
                            if (i == 0){
                                start1 = buffer.length();
                                buffer.append("用户协议");
                                end1 = buffer.length();
                            }
                            if (i == 1){
                                start2 = buffer.length();
                                buffer.append("隐私政策");
                                end2 = buffer.length();
                            }
                        }
                        SpannableString text = new SpannableString(buffer.toString());
                        // Colours only the two title ranges found above; the rest keeps the
                        // TextView's colour.
                        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTvPolicyTips.setText(text);

                        //设置按钮文本
                        mBtnReject.setText("拒绝");
                        mBtnAgree.setText("同意");
                    }
                });
            }

            @Override
            public void fail(String e) {
                PolicyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No agreement to show: the tips tell why, and the buttons are labelled so
                        // that the user can still choose.
                        mTvPolicyTips.setText(R.string.tips_check_net);
                        mBtnReject.setText("拒绝");
                        mBtnAgree.setText("同意");
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Either button ends the activity, and only the result code tells the caller whether the
        // user agreed.
        switch (v.getId()){
            case R.id.policy_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.policy_confirm:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns without calling super, so the default back handling never runs and the activity
        // stays open.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
