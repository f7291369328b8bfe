// Stand-in for ConvenientBanner 2.0's com.bigkoo.convenientbanner.ConvenientBanner (the library is
// served by no registry): shows one page per item through the holders, one at a time, turns to the
// next page on a timer, marks the current page in a row of indicator dots and reports clicks.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are swapped by hand in one FrameLayout and change only through setPages and the timer,
 * whereas the library shows them in a looping ViewPager that the user can also swipe.
 */
public class ConvenientBanner extends FrameLayout {

    public enum PageIndicatorAlign {
        ALIGN_PARENT_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        final int gravity;

        PageIndicatorAlign(int gravity) {
            this.gravity = gravity;
        }
    }

    private final FrameLayout pageFrame;
    private final LinearLayout indicator;
    private final List<View> pages = new ArrayList<>();
    private int[] indicatorIds;
    private int current;
    private OnItemClickListener onItemClickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long turningTime;
    private final Runnable turning = new Runnable() {
        @Override
        public void run() {
            if (!pages.isEmpty()) {
                showPage((current + 1) % pages.size());
            }
            handler.postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageFrame = new FrameLayout(context);
        addView(pageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    @SuppressWarnings("unchecked")
    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List datas) {
        pages.clear();
        for (int i = 0; i < datas.size(); i++) {
            Holder holder = holderCreator.createHolder();
            View page = holder.createView(getContext());
            holder.UpdateUI(getContext(), i, datas.get(i));
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
            pages.add(page);
        }
        showPage(0);
        return this;
    }

    /** ids[0] marks the other pages, ids[1] the current one. */
    public ConvenientBanner setPageIndicator(int[] ids) {
        indicatorIds = ids;
        indicator.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            indicator.addView(new ImageView(getContext()));
        }
        showPage(current);
        return this;
    }

    public ConvenientBanner setPageIndicatorAlign(PageIndicatorAlign align) {
        ((LayoutParams) indicator.getLayoutParams()).gravity = align.gravity;
        indicator.requestLayout();
        return this;
    }

    public ConvenientBanner setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * A touch does not pause turning in this stub, unlike the library, which stops turning on
     * touch down and starts it again on release.
     */
    public void startTurning(long autoTurningTime) {
        stopTurning();
        turningTime = autoTurningTime;
        handler.postDelayed(turning, autoTurningTime);
    }

    public void stopTurning() {
        handler.removeCallbacks(turning);
    }

    private void showPage(int position) {
        current = position;
        pageFrame.removeAllViews();
        if (position < pages.size()) {
            pageFrame.addView(pages.get(position));
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((ImageView) indicator.getChildAt(i)).setImageResource(indicatorIds[i == position ? 1 : 0]);
        }
    }
}
