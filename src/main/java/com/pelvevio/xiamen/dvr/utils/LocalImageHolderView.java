/*
 * Creates one banner page as a stretched ImageView and shows the page's drawable resource id in
 * it.
 */
package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;

/**
 * One banner page showing an image resource.
 */
public class LocalImageHolderView implements Holder<Integer> {

    private ImageView imageView;

    @Override
    public View createView(Context context) {
        // The page keeps this view and reuses it, so createView must run before UpdateUI.
        imageView = new ImageView(context);
        // FIT_XY stretches the image to the page and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, Integer data) {
        imageView.setImageResource(data);
    }
}
