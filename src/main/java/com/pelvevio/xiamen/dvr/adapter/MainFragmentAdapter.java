/*
 * Shows the main screen's grid of tiles and reports taps on them. Each tile is a vertical
 * LinearLayout built in code, with an ImageView above a centred TextView, filled from one
 * MainInfoBean of the list. onCreateViewHolder builds a tile and its ViewHolder, and
 * onBindViewHolder fills it in and sets its click handler. A tap goes to the listener given to
 * setOnItemClickListener, with the tile's current adapter position.
 */
package com.pelvevio.xiamen.dvr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevio.xiamen.dvr.dao.MainInfoBean;

import java.util.List;

/**
 * Tiles of the main fragment's grid: an image over a title. A tap reports the tile's position.
 */
public class MainFragmentAdapter extends RecyclerView.Adapter<MainFragmentAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Kept as the caller's reference, so the caller's later changes to the list show here once the
     * adapter is notified.
     */
    private List<MainInfoBean> mList;
    /**
     * Null until setOnItemClickListener is called; taps made before then are dropped.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public MainFragmentAdapter(Context context, List<MainInfoBean> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // RecyclerView.LayoutParams makes the tile span the grid cell's width and only as tall as
        // its image and title.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(mContext);
        layout.addView(image);
        TextView title = new TextView(mContext);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        return new ViewHolder(layout, image, title);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MainInfoBean bean = mList.get(position);
        holder.image.setImageResource(bean.getImageId());
        holder.title.setText(bean.getTitleName());
        // The handler is set again on every bind, so a recycled tile never reports the bean it
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // getAdapterPosition is read at tap time rather than using the bound position,
                    // which goes stale once items move; it can be RecyclerView.NO_POSITION (-1)
                    // while a removal is still waiting for layout.
                    mOnItemClickListener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid shows nothing instead of failing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Holds the image and title views, so binding does not have to look them up in the tile.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        ViewHolder(View itemView, ImageView image, TextView title) {
            super(itemView);
            this.image = image;
            this.title = title;
        }
    }
}
