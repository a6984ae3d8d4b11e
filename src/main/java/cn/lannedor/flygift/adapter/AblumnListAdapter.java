/*
 * Backs a list of albums: each row shows the album name, its photo count with a 张 suffix, a cover
 * loaded asynchronously from a local file path, and a choice icon visible only on the selected
 * row. getView reuses rows through a ViewHolder kept as the row's tag, then starts an image load
 * whose callback checks the cover view's tag before showing the bitmap. The selection lives in
 * selectPosition, which starts at the first row and changes through setSelectPosition, which
 * redraws the list only when the value actually differs.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.lannedor.flygift.bean.AblumnItem;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 文件夹适配器
 */
public class AblumnListAdapter extends BaseAdapter {

    /**
     * The context is held weakly; the inflater and the size conversion both read it through get().
     */
    private WeakReference<Context> mRefer = null;
    private ArrayList<AblumnItem> mData = null;
    /**
     * Index of the row whose choice icon is visible; 0 by default, so the first album starts
     * selected.
     */
    private int selectPosition = 0;
    /**
     * Target decode size for covers: 200dp square, converted to pixels once in the constructor and
     * shared by every load.
     */
    private ImageSize imageSize = null;
    /**
     * Prefix that turns an album's local path into a file URI the image loader can read.
     */
    private static final String FILE_HOST = "file://";

    public AblumnListAdapter(Context context, ArrayList<AblumnItem> data) {
        mRefer = new WeakReference<Context>(context);
        mData = data;
        imageSize = new ImageSize((int) WidgetUtil.dp2pxFloat(mRefer.get(), 200),
                (int) WidgetUtil.dp2pxFloat(mRefer.get(), 200));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // New rows are inflated once with their child views cached in a ViewHolder tag; recycled
        // rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_ablumn_item, null);
            holder.iv_choice = (ImageView) convertView.findViewById(R.id.iv_ablumn_item_choice_icon);
            holder.iv_face = (ImageView) convertView.findViewById(R.id.iv_ablumn_face);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_ablumn_item_name);
            holder.tv_num = (TextView) convertView.findViewById(R.id.tv_ablumn_item_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iv_face.setScaleType(ScaleType.FIT_CENTER);
        final AblumnItem item = mData.get(position);
        if (item != null) {
            holder.tv_name.setText(item.ablumnName);
            holder.tv_num.setText(item.count + "张");
            // The gray background behind the cover is set only when the album has a path.
            if (item.data != null) {
                holder.iv_face.setBackgroundResource(R.color.gray_cccccc);
            }
            holder.iv_face.setScaleType(ScaleType.FIT_CENTER);
            String uri = FILE_HOST + item.data;
            holder.iv_face.setTag(uri);
           
            // loadImage with a listener is used instead of binding the view, so the callback sets
            // the stub at start and places the bitmap itself on completion.
            ImageLoader.getInstance().loadImage(uri, imageSize, getImageOptions(), new SimpleImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// While loading, the stub is stretched to fill the cover area.
					holder.iv_face.setScaleType(ScaleType.FIT_XY);
					holder.iv_face.setImageResource(R.drawable.ic_stub);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// only show the image if the recycled view still belongs to this uri
					if(holder.iv_face.getTag().equals(imageUri)){
						// The decoded cover is cropped to fill the view's bounds.
						holder.iv_face.setScaleType(ScaleType.CENTER_CROP);
						holder.iv_face.setImageBitmap(loadedImage);
					}
				}
            	
            });
        }
        // Only the selected row shows the choice icon; the others use GONE so the icon takes no
        // space.
        if (position == selectPosition) {
            holder.iv_choice.setVisibility(View.VISIBLE);
        } else {
            holder.iv_choice.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView iv_face = null;
        public TextView tv_name = null;
        public TextView tv_num = null;
        public ImageView iv_choice = null;
    }

    /**
     * A change redraws every visible row so the old icon hides and the new one shows; setting the
     * same position does nothing.
     */
    public void setSelectPosition(int position) {
        if(selectPosition != position){
            selectPosition = position;
            notifyDataSetChanged();
        }
    }
    
    public int getSelectPosition(){
        return selectPosition;
    }
    
    /**
     * Builds a new options object on each call: memory and disk caching, EXIF orientation applied,
     * decoded to exactly the target size, and RGB_565 at two bytes per pixel.
     */
    private DisplayImageOptions getImageOptions(){
    	return new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
    }
}
