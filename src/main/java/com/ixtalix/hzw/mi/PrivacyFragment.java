/*
 * Renders a list of strings as HTML in one TextView: the first item becomes a centred, enlarged
 * title and each later item an indented line. newInstance puts the list into the fragment's
 * arguments Bundle, and onViewCreated reads it back from there.
 */
package com.ixtalix.hzw.mi;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class PrivacyFragment extends Fragment {

    private ArrayList<String> mList;

    private TextView mTvContent;

    public static Fragment newInstance(ArrayList<String> content){
        Fragment fg = new PrivacyFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("content", content);
        fg.setArguments(bundle);
        return fg;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_protocol, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvContent = view.findViewById(R.id.content);
        mList = getArguments().getStringArrayList("content");
        StringBuffer span = new StringBuffer();
        // Marks only the first entry; after one increment every later entry takes the else branch.
        int i=0;
        for (String p : mList){
            //text-align:center：居中 margin: 0 auto;

            if (i == 0){
                //小标题使用大字体
                span.append("<p style='text-align: center; margin: 0 auto; '><big>"+p+"</big></p>");
                i++;
            }else {
                // Eight non-breaking spaces indent each paragraph, and the trailing break
                // separates entries.
                span.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+
                        "<span><font>"+p+"</font></span><br/>");
            }
        }
        // Html.fromHtml turns the built markup into styled text for the TextView.
        mTvContent.setText(Html.fromHtml(span.toString()));
    }
}
