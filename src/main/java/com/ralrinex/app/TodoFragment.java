/*
 * Placeholder page: the of factory stores a title and description in the arguments bundle, and
 * onViewCreated reads them back into two TextViews, appending a fixed note to the description.
 */
package com.ralrinex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** 每日事项占位页：只显示标题和说明。 */
public class TodoFragment extends Fragment {

    private static final String A_TITLE = "title";
    private static final String A_DESC = "desc";

    /**
     * Values go through arguments rather than fields because a Fragment's arguments are kept when
     * the system recreates it.
     */
    public static TodoFragment of(String title, String desc) {
        TodoFragment f = new TodoFragment();
        Bundle b = new Bundle();
        b.putString(A_TITLE, title);
        b.putString(A_DESC, desc);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_todo, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        Bundle a = getArguments();
        TextView t = v.findViewById(R.id.title);
        TextView d = v.findViewById(R.id.desc);
        // Null arguments or missing keys show empty text; the description still gets the appended
        // note.
        t.setText(a == null ? "" : a.getString(A_TITLE, ""));
        d.setText((a == null ? "" : a.getString(A_DESC, ""))
                + "\n\n还在做，下一版就有了。");
    }
}
