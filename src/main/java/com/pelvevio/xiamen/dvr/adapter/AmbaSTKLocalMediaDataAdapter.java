/*
 * Lists media stored on the phone, held as VideoBean items, in sd_file_list_item rows with name,
 * size, a selection checkbox and a thumbnail. For each row, getView tags the image with the file
 * path, shows a default drawable, strips the extension from the display name and calls
 * showThumbByAsynctack. That method loads an existing thumbnail from the ThumbnailImage folder on
 * external storage. If none exists, it starts a ThumbnailTask, which builds and saves one in the
 * background and displays it only if the row's tag still matches the file. The mode field, set by
 * the constructor or setData, chooses photo or video handling in both getView and the task.
 */
package com.pelvevio.xiamen.dvr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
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
import com.pelvevio.xiamen.dvr.dao.VideoBean;
import com.pelvevio.xiamen.dvr.utils.BitmapUtils;
import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LogUtils;

import java.util.ArrayList;

/**
 * 此为手机内部存储的文件
 */
public class AmbaSTKLocalMediaDataAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Backing list, replaced as a whole by setData; getCount treats null as empty.
     */
    private ArrayList<VideoBean> mlist;

    /**
     * Whether rows show their checkbox; it is read only in getView, so a change appears only on
     * rows bound afterwards.
     */
    private boolean isShowSelectBox=false;

    /**
     * The constructor always overwrites this initial mode. After that, only
     * IntenetUrl.LOCAL_IN_PHOTO is told apart from everything else.
     */
    private int curLocalInFile=2;
    /**
     * Used both by ImageLoader when an existing thumbnail file is shown and when a task's result
     * is shown; its failure drawable follows the mode.
     */
    private DisplayImageOptions options;

    public AmbaSTKLocalMediaDataAdapter(Context context, ArrayList<VideoBean> list, int curLocalInFile) {
        this.mContext = context;
        this.mlist = list;
        this.curLocalInFile=curLocalInFile;
        // Photo mode falls back to image_default when a load fails; any other mode is handled as
        // video and falls back to video_default.
        if(curLocalInFile==IntenetUrl.LOCAL_IN_PHOTO) {

            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.image_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();
        }else{
            options = new DisplayImageOptions.Builder()   //显示图片的参数
                    .cacheInMemory(false)                 //不缓存到内存
                    .cacheOnDisk(true)                    //缓存到SD卡
                    .showImageOnFail(R.drawable.video_default) //加载失败显示的图片
                    .bitmapConfig(Bitmap.Config.RGB_565)       //使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                    .build();
        }
    }

    /**
     * Replaces the list and mode and rebuilds options by the constructor's rule. Rows change only
     * when the list view next binds them. Tasks already running read the mode field when they
     * start in the background.
     */
    public void setData(ArrayList<VideoBean> list, int curLocalInFile) {
        this.mlist = list;
        this.curLocalInFile=curLocalInFile;
        if(curLocalInFile==IntenetUrl.LOCAL_IN_PHOTO) {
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

        // A null list reports zero rows, so the list view never asks getView for a position in it.
        return mlist==null?0:mlist.size();
    }

    @Override
    public Object getItem(int i) {
        return mlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rootView;

        // A row is inflated only when there is no recycled view. Its ViewHolder is kept as the
        // row's tag so later binds skip findViewById.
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

        // Any exception while binding is logged and the row is still returned, possibly showing
        // data from its previous use.
        try {
            // A position past the end of the list leaves the row unbound instead of throwing.
            if(mlist.size()>position) {
                VideoBean bean = mlist.get(position);

                // Secondary text and the lock icon are hidden for every local file.
                holder.ItemText.setVisibility(View.GONE);
                holder.image_lock.setVisibility(View.GONE);

                String sizeStr="";
                // The path tag is set before any thumbnail work starts, and
                // ThumbnailTask.onPostExecute compares against it. If a recycled row has moved on
                // to another file, a late result for the old file is then dropped. The default
                // drawable covers the row until a thumbnail arrives.
                if(curLocalInFile==IntenetUrl.LOCAL_IN_PHOTO) {
                    holder.ItemImage.setTag(mlist.get(position).getPath());
                    holder.ItemImage.setImageResource(R.drawable.image_default);
                    String name = mlist.get(position).getDisplayName();
                    if(!TextUtils.isEmpty(name)) {
                        // Stripping the extension gives the base name; showThumbByAsynctack turns
                        // it into ThumbnailImage/<name>.jpg, so a photo and its thumbnail share
                        // one base name.
                        name=name.replaceAll(".jpg","").replaceAll(".JPG","");
                        showThumbByAsynctack(mlist.get(position).getPath(), holder.ItemImage, name);
                    }
                }else{
                    holder.ItemImage.setTag(mlist.get(position).getPath());
                    holder.ItemImage.setImageResource(R.drawable.video_default);
                    String name = mlist.get(position).getDisplayName();
                    if(!TextUtils.isEmpty(name)) {

                        // Video rows strip four extension spellings, so a .mp4 and a .mov with the
                        // same base name would map to the same thumbnail file.
                        name=name.replaceAll(".mp4","")
                                .replaceAll(".MP4","")
                                .replaceAll(".mov","")
                                .replaceAll(".MOV","");

                        showThumbByAsynctack(mlist.get(position).getPath(), holder.ItemImage, name);
                    }
                }
                // The title shows the full display name, extension included; only the thumbnail
                // lookup uses the stripped name.
                if(!TextUtils.isEmpty(bean.getDisplayName())) {
                    holder.ItemTitle.setText(bean.getDisplayName());
                }

                if(!TextUtils.isEmpty(bean.getSize())) {
                    try {
                        // Each unit scales the number from replaceKB by another factor of 1024
                        // before formatting. A value of 2 with "MB" becomes 2*1024*1024 = 2097152.
                        // The plain "B" test comes last because "KB", "MB" and "GB" all contain
                        // "B" as well. Text with none of these units leaves sizeStr empty, and the
                        // size field is cleared.
                        if(bean.getSize().contains("KB")||
                                (bean.getSize().contains("kb"))) {
                            sizeStr=FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getSize())*1024L);
                        } else if(bean.getSize().contains("MB")||
                                bean.getSize().contains("mb")) {
                            sizeStr=FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getSize())*1024L*1024L);
                        } else if(bean.getSize().contains("GB")||
                                bean.getSize().contains("gb")) {
                            sizeStr=FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getSize())*1024L*1024L*1024L);
                        } else if(bean.getSize().contains("B")||
                                bean.getSize().contains("b")) {
                            sizeStr=FileSizeUtil.FormetFileSize(FileSizeUtil.replaceKB(bean.getSize()));
                        }

                        holder.ItemSize.setText(sizeStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The checked state is set in both directions on every bind, because a recycled
                // checkbox keeps its previous state.
                if(bean.getIsSelect()) {
                    holder.ItemCheck.setChecked(true);
                } else {
                    holder.ItemCheck.setChecked(false);
                }

                // GONE removes the checkbox from the layout entirely while selection is off.
                if(isShowSelectBox) {
                    holder.ItemCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.ItemCheck.setVisibility(View.GONE);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Shows the thumbnail for path in view. A file already present under the name is shown at once
     * through ImageLoader; otherwise a background task is started.
     */
    public void showThumbByAsynctack(String path, ImageView view, String name) {

        // Has to match the path built in ThumbnailTask.doInBackground, or a thumbnail saved there
        // would not be found here and would be built again on each bind.
        String pathThumb= Environment.getExternalStorageDirectory() +"/ThumbnailImage/"+name + ".jpg";

        LogUtils.e("MyVideoAdapter", "pathThumb=="+pathThumb);

        // While a task for this name is still running, each new bind of the row starts another
        // task, so several tasks can build the same thumbnail.
        if(!FileUtil.isFileExist(pathThumb)){
            new ThumbnailTask(view,path,name).execute();
        }else {

            // Wrapping the path in the file scheme lets ImageLoader read it from disk and cache it
            // there according to options.
            String imageUri = ImageDownloader.Scheme.FILE.wrap(pathThumb);
            ImageLoader.getInstance().displayImage(imageUri, view,options);
        }
    }

    /**
     * Builds a thumbnail off the UI thread and saves it to external storage. It returns the
     * thumbnail's path, also when another task saved it first, or null if there is none.
     */
    class ThumbnailTask extends AsyncTask<String,Void,String> {

        private ImageView imgView;
        private String path;
        private String name;

        /**
         * Keeps the target view, the source file path and the base name that the thumbnail file is
         * named after.
         */
        public ThumbnailTask( ImageView view, String p,String name) {
            this.imgView = view;
            this.path=p;
            this.name=name;

            LogUtils.e("MyVideoAdapter","MyBobAsynctack===========================");
        }

        @Override
        protected String doInBackground(String... strings) {

            Bitmap bitmap = null;
            // Photos are decoded from the file through BitmapUtils.decodeSampledBitmapFromFd, and
            // videos go through BitmapUtils.getVideoThumbnail. The mode is read when the task
            // runs, not when it was created.
            if(curLocalInFile==IntenetUrl.LOCAL_IN_PHOTO) {
                bitmap = BitmapUtils.decodeSampledBitmapFromFd(path, 100, 50);
            }else {
                bitmap = BitmapUtils.getVideoThumbnail(path);
            }
            // Builds the same ThumbnailImage/<name>.jpg path that showThumbByAsynctack checks.
            String imageName = name + ".jpg";
            String pthThumb= Environment.getExternalStorageDirectory() +"/ThumbnailImage/"+imageName;

            // Existence is checked again because another task for the same file may already have
            // written it; its path is then returned too. The bitmap is recycled only after it has
            // been saved.
            if(!FileUtil.isFileExist(pthThumb) && bitmap != null) {
                FileUtil.saveBitmapToSD(bitmap,name);
                bitmap.recycle();
                return pthThumb;
            }
            // A null result here means no bitmap was produced and no file exists under the name.
            return FileUtil.isFileExist(pthThumb) ? pthThumb : null;
        }

        @Override
        protected void onPostExecute(String path) {

            // only show the thumbnail if the view still belongs to this file
            if(imgView.getTag().equals(this.path)) {

                // The parameter path is the thumbnail file returned by doInBackground. It shadows
                // the field this.path, which is the source file compared with the tag.
                String imageUri = ImageDownloader.Scheme.FILE.wrap(path);
                ImageLoader.getInstance().displayImage(imageUri, imgView,options);
            }
        }
    }

}
