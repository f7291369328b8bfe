/*
 * Binds rows described as HashMaps into sd_file_list_item views. It reads the keys ItemTitle,
 * ItemText and ItemSize as text and ItemSel as the checkbox state. The constructor and setData set
 * the list, the mode and the image-loader options. getView uses the mode to pick a placeholder
 * icon and shows the lock icon only for IntenetUrl.GUARD_FILE. Text values are shown exactly as
 * stored, with no formatting.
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

import java.util.ArrayList;
import java.util.HashMap;

public class SdFileListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Each map needs non-null values under ItemTitle, ItemText and ItemSize and a Boolean under
     * ItemSel. getView calls toString on the first three and unboxes the last, so a missing key
     * throws.
     */
    private ArrayList<HashMap<String, Object>> mList;

    private boolean isShowSelectBox = false;

    /**
     * The constructor always overwrites this initial value. getView compares it with PHOTO_FILE
     * for the icon and with GUARD_FILE for the lock.
     */
    private int curLocalInFile = IntenetUrl.PLAYBACK_FILE;
    /**
     * Rebuilt whenever the mode is set: disk caching on, memory caching off, RGB_565 bitmaps, and
     * a failure drawable that matches the mode.
     */
    private DisplayImageOptions options;

    public SdFileListAdapter(Context context, ArrayList<HashMap<String, Object>> list, int curLocalInFile) {
        this.mContext = context;
        this.mList = list;
        this.curLocalInFile = curLocalInFile;
        // Photo mode falls back to image_default when a load fails; every other mode falls back to
        // video_default.
        if (curLocalInFile == IntenetUrl.PHOTO_FILE) {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.image_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        } else {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.video_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }
    }

    /**
     * Replaces the list and mode and rebuilds options by the constructor's rule. It does not
     * notify the list view, so the caller has to trigger a rebind.
     */
    public void setData(ArrayList<HashMap<String, Object>> list, int curLocalInFile) {
        this.mList = list;
        this.curLocalInFile = curLocalInFile;
        if (curLocalInFile == IntenetUrl.PHOTO_FILE) {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.image_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        } else {
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.video_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();                              //创建
        }
    }

    /**
     * Read only in getView, so the change appears only on rows bound after it.
     */
    public void setIsShowSelectBox(boolean isShowBox) {
        isShowSelectBox = isShowBox;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not reached with it.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself and changes whenever an item moves.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        View rootView;

        // Inflates only when nothing is recycled and keeps the child views in a ViewHolder stored
        // as the row's tag.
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

        } else {

            rootView=view;
            holder = (ViewHolder) rootView.getTag();

        }

        HashMap<String, Object> map = mList.get(i);
        map.get("ItemTitle").toString();

        // The icon is always the mode's default drawable, loaded through ImageLoader; rows never
        // show file content.
        if (curLocalInFile == IntenetUrl.PHOTO_FILE) {
            String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.image_default));
            ImageLoader.getInstance().displayImage(imageUri, holder.ItemImage, options);
        } else {
            String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.video_default));
            ImageLoader.getInstance().displayImage(imageUri, holder.ItemImage, options);
        }


        // An empty value clears the field, so a recycled row shows none of its earlier text.
        if(!TextUtils.isEmpty(map.get("ItemTitle").toString())) {
            holder.ItemTitle.setText(map.get("ItemTitle").toString());
        } else holder.ItemTitle.setText("");

        if(!TextUtils.isEmpty(map.get("ItemText").toString())) {
            holder.ItemText.setText(map.get("ItemText").toString());
        } else holder.ItemText.setText("");

        if(!TextUtils.isEmpty(map.get("ItemSize").toString())) {
            holder.ItemSize.setText(map.get("ItemSize").toString());
        } else holder.ItemSize.setText("");

        // Unboxing throws if ItemSel is absent or not a Boolean. The checked state is then set in
        // both directions, because recycled checkboxes keep their old state.
        boolean isSel = (Boolean) map.get("ItemSel");
        if (isSel) {
            holder.ItemCheck.setChecked(true);
        } else {
            holder.ItemCheck.setChecked(false);
        }

        // GONE takes the checkbox out of the layout while selection is off.
        if (isShowSelectBox) {
            holder.ItemCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ItemCheck.setVisibility(View.GONE);
        }
        // The lock icon is shown for every row in GUARD_FILE mode and hidden in all other modes.
        // Both branches set it, so recycled rows never carry it over.
        if (curLocalInFile == IntenetUrl.GUARD_FILE) {
            holder.image_lock.setVisibility(View.VISIBLE);
        }else{
            holder.image_lock.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Caches a row's child views; each inflated row has one instance, stored as its tag.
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
