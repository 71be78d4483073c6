/*
 * Fixes the order of view setup for fragments: onCreateView takes the view from the subclass's
 * getLayout, hands it to initView, then returns it to the framework.
 */
package com.share;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View layout = getLayout(inflater, container, savedInstanceState);
        // initView gets the same view that getLayout returned, before the framework receives it.
        initView(layout);
        return layout;
    }
    public abstract View getLayout(LayoutInflater inflater, @Nullable ViewGroup container,
                                   Bundle savedInstanceState);
    public abstract void initView(View layout);
}
