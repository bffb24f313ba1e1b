/*
 * Base fragment that keeps its host as a BaseActivity on attach; attaching to any other Context
 * throws ClassCastException.
 */
package com.mivovik.handmachine.fragment.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mivovik.handmachine.activity.base.BaseActivity;

public class BaseFragment extends Fragment {

    protected BaseActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
    }
}
