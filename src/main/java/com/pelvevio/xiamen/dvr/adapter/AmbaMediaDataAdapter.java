/*
 * Binds a list of AmbaMediaInfoBean records into ListView rows built from sd_file_list_item,
 * showing name, start time, formatted size and a selection checkbox. The constructor and setData
 * set the mode and build the image-loader options for it. getView reads that mode, the list and
 * the select-box flag on every bind. Each row's icon is a fixed placeholder drawable, photo or
 * video, loaded through ImageLoader rather than drawn from the file. Changes made through setData
 * or setIsShowSelectBox appear only when rows are next bound.
 */
package com.pelvevio.xiamen.dvr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.dao.AmbaMediaInfoBean;
import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;

import java.util.ArrayList;

public class AmbaMediaDataAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list, replaced as a whole by setData; it may be null, and getCount then reports no
     * rows.
     */
    private ArrayList<AmbaMediaInfoBean> mlist;

    /**
     * Whether rows show their checkbox; it is read only in getView, so a change appears only on
     * rows bound afterwards.
     */
    private boolean isShowSelectBox=false;

    /**
     * Current mode, compared in getView with IntenetUrl.PHOTO_FILE and GUARD_FILE; the constructor
     * always overwrites this initial value.
     */
    private int curLocalInFile=IntenetUrl.PLAYBACK_FILE;
    /**
     * Image-loader settings for the current mode, rebuilt whenever the mode is set: disk caching
     * on, memory caching off, RGB_565 bitmaps, and a failure drawable that matches the mode.
     */
    private DisplayImageOptions options;

    public AmbaMediaDataAdapter(Context context, ArrayList<AmbaMediaInfoBean> list, int curLocalInFile) {
        this.mContext = context;
        this.mlist = list;
        this.curLocalInFile=curLocalInFile;
        // Photo mode falls back to image_default when a load fails; every other mode falls back to
        // video_default.
        if(curLocalInFile==IntenetUrl.PHOTO_FILE) {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.image_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }else{
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.video_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }
    }

    /**
     * Swaps in a new list and mode and rebuilds options by the same rule as the constructor. It
     * does not notify the list view, so the caller has to trigger a rebind before rows change.
     */
    public void setData(ArrayList<AmbaMediaInfoBean> list, int curLocalInFile) {
        this.mlist = list;
        this.curLocalInFile=curLocalInFile;
        if(curLocalInFile==IntenetUrl.PHOTO_FILE) {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.image_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }else{
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.video_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }
    }

    public void setIsShowSelectBox(boolean isShowBox) {
        isShowSelectBox=isShowBox;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view requests no rows and getItem and getView
        // are not reached with it.
        return mlist==null?0:mlist.size();
    }

    @Override
    public Object getItem(int i) {
        return mlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item that moves to another position also gets a new
        // id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rootView;
        // A row is inflated only when the list view offers no recycled one. The ViewHolder stored
        // as the row's tag saves repeating findViewById on later binds.
        if (view == null) {
            holder = new ViewHolder();
            rootView = LayoutInflater.from(mContext).inflate(R.layout.sd_file_list_item, null);
            holder.ItemImage = (ImageView) rootView.findViewById(R.id.ItemImage);
            holder.ItemTitle = (TextView) rootView.findViewById(R.id.ItemTitle);
            holder.ItemText = (TextView) rootView.findViewById(R.id.ItemText);
            holder.ItemSize = (TextView) rootView.findViewById(R.id.ItemSize);
            holder.ItemCheck = (CheckBox) rootView.findViewById(R.id.ItemCheck);
            holder.image_lock=rootView.findViewById(R.id.image_lock);
            rootView.setTag(holder);
        }else{
            rootView=view;
            holder = (ViewHolder) rootView.getTag();
        }

        // Assumes i is within the current list, which holds as long as getCount and the list stay
        // in step.
        AmbaMediaInfoBean bean=mlist.get(i);

        // The icon is always the mode's default drawable passed through ImageLoader, so every
        // photo row and every video row shows the same picture.
        if(curLocalInFile == IntenetUrl.PHOTO_FILE) {
            String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.image_default));
            ImageLoader.getInstance().displayImage(imageUri, holder.ItemImage, options);
        }else{
            String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.video_default));
            ImageLoader.getInstance().displayImage(imageUri, holder.ItemImage, options);
        }

        // An empty field is cleared, so a recycled row shows none of its earlier text.
        if(!TextUtils.isEmpty(bean.getFilename())) {
            holder.ItemTitle.setText(bean.getFilename());
        } else holder.ItemTitle.setText("");

        if(!TextUtils.isEmpty(bean.getStarttime())) {
            holder.ItemText.setText(bean.getStarttime());
        } else holder.ItemText.setText("");

        // The size text is parsed by FileSizeUtil.replaceKB and formatted by FormetFileSize. If
        // parsing throws, the exception is logged and the size field keeps whatever it showed
        // before.
        if(!TextUtils.isEmpty(bean.getFilesize())) {
            try {
                // A size text that contains the localized "downed" string keeps that label: the
                // number is reformatted and the label is appended after a space.
                if(bean.getFilesize().contains(mContext.getResources().getString(R.string.downed))){
                    String filesize= FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getFilesize()))+" "+
                            mContext.getResources().getString(R.string.downed);
                    holder.ItemSize.setText(filesize);
                }else {
                    holder.ItemSize.setText(FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getFilesize())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else holder.ItemSize.setText("");

        // The checked state is set in both directions on every bind, because a recycled checkbox
        // keeps its previous state.
        if(bean.getIsSel()) {
            holder.ItemCheck.setChecked(true);
        } else {
            holder.ItemCheck.setChecked(false);
        }

        // GONE rather than INVISIBLE, so the row layout gives the checkbox no space while
        // selection is off.
        if(isShowSelectBox) {
            holder.ItemCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ItemCheck.setVisibility(View.GONE);
        }
        // Both branches hide the lock icon, so this adapter keeps it hidden in every mode.
        if(curLocalInFile == IntenetUrl.GUARD_FILE) {
            holder.image_lock.setVisibility(View.GONE);
        }else{
            holder.image_lock.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * Caches a row's child views; each inflated row has one instance, stored as that row's tag.
     */
    class ViewHolder {
        ImageView ItemImage;
        TextView ItemTitle;
        TextView ItemText;
        TextView ItemSize;
        CheckBox ItemCheck;
        ImageView image_lock;
    }
}
