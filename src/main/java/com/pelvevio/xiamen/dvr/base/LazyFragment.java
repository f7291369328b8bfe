package com.pelvevio.xiamen.dvr.base;

import android.app.Fragment;

/**
 * A fragment that loads its content only while the user can see it: lazyLoad when it becomes
 * visible, fragmentInVisible when it stops being so.
 */
public abstract class LazyFragment extends Fragment {

    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        } else {
            isVisible = false;
            fragmentInVisible();
        }
    }

    protected abstract void lazyLoad();

    protected abstract void fragmentInVisible();
}
