/*
 * Lets the user pick device images from MediaStore, grouped by bucket, in single or multiple mode,
 * or shoot a new one with the camera, and returns the chosen paths as the activity result.
 * onCreate reads the mode and any preselected paths from the intent, binds the views, then queries
 * the buckets and loads the first entry, a synthetic all-pictures album, into the grid. A tap on a
 * grid cell either launches the camera (cell 0 while all pictures are shown), returns one path, or
 * toggles the selection through GalleryAdapter, which is handed the same mSelectIMgs map the
 * activity reads. The confirm button, or a finished shot in multiple mode, returns that map's
 * paths, and choosing an album in the popup reloads the grid.
 */
package cn.lannedor.flygift.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.AblumnListAdapter;
import cn.lannedor.flygift.adapter.GalleryAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AblumnItem;

import com.lannedor.tools.DLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 功能:图库
 *
 * 可选模式 单选  多选
 */

public class GalleryActivity extends BaseActivity{
    /**
     * Selection mode; SINGLE returns on the first tap, MULTIPLE collects taps until the confirm
     * button is pressed.
     */
    enum Mode{
        SINGLE,
        MULTIPLE
    }
    /**
     * Intent extra keys and values read by getIntentData; a missing or unknown mode value leaves
     * the mode at SINGLE.
     */
    public static final String _MODE = "_mode";
    public static final String _MULTIPLE = "multiple";
    public static final String _SINGLE = "single";
    public static final String _NEXT ="next";
    public static final  int MAXSIZE = 9;
    private String all_pic = null;
    private Mode mMode = Mode.SINGLE;
    private ArrayList<AblumnItem> mAblumList = null;
    private ArrayList<String> mPhotoList = null;
    private int mSelectAblumnPosition = 0;
    private PopupWindow mPopupWin = null;
    private AblumnListAdapter mAblumnListAdapter = null;
    private final static String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    private final static String[] column_bucket = {"distinct "+MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    /**
     * Request code that onActivityResult matches to recognise a finished camera capture.
     */
    private static final int CAMERA_WITH_DATA=3033;
    /**
     * Path the camera is told to write to; it is kept in the saved state so it survives the
     * activity being recreated while the camera app is in front.
     */
    private String takePicPath = null;
    private File mCurrentPhotoFile = null;
    private String DIR = null;
    /**
     * Passed to PauseOnScrollListener: image loading keeps running during a slow scroll but pauses
     * during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    /**
     * Keyed by file path so the same image cannot be selected twice. Key and value are the same
     * path. Linked, so it keeps the order in which the images were selected.
     */
    private HashMap<String,String> mSelectIMgs = new LinkedHashMap<String,String>();
    private boolean isNext = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Photos taken here go straight into the public DCIM directory; the trailing separator
        // lets a file name be appended directly.
        DIR =  Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getPath()+File.separator;
        all_pic = getResources().getString(R.string.all_pic);
        setContentView(R.layout.activity_gallery);
        // initView must run before getAblumList, because getAblumList writes the album label and
        // sets the grid adapter.
        getIntentData();
        initView();
        getAblumList();
        // The camera path is restored only after the album list has loaded, since nothing before
        // this point reads it.
        if(savedInstanceState != null){
            takePicPath = savedInstanceState.getString("picPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picPath",takePicPath);
    }

    private void getIntentData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle!= null){
            String mode = bundle.getString(_MODE);
            isNext = bundle.getBoolean(_NEXT);
            // Preselected paths in "data" are read only in multiple mode; a path listed twice
            // collapses into one map entry.
            if(_SINGLE.equals(mode)){
                mMode = Mode.SINGLE;
            }else if(_MULTIPLE.equals(mode)){
                mMode = Mode.MULTIPLE;
                ArrayList<String> imgs = bundle.getStringArrayList("data");
                if(imgs != null){
                    for (String path :
                            imgs) {
                        mSelectIMgs.put(path,path);
                    }
                }
            }
        }
    }

    private void initView(){
        addToolBarSupport();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ablumn);
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_gallery_bottom);
        gv_photo = (GridView) findViewById(R.id.gv_gallery_images);
        gv_photo.setOnItemClickListener(itemClickListener);
        tv_choice_ablum = (TextView) findViewById(R.id.tv_gallery_ablum);
        btn_comfirm = (Button) findViewById(R.id.btn_gallery_comfire);
        tv_choice_ablum.setOnClickListener(listener);
        btn_comfirm.setOnClickListener(listener);
        gv_photo.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),pauseOnScroll, pauseOnFling));
        // Single mode has no confirm step, so the bottom bar with the confirm button is hidden.
        if(mMode == Mode.SINGLE){
            rl_bottom.setVisibility(View.GONE);
        }
    }

    private TextView tv_choice_ablum = null;
    private Button btn_comfirm = null;
    private RelativeLayout rl_bottom = null;

    private void setBtnConfirmText(){
        if(btn_comfirm != null && mSelectIMgs != null){
            // With nothing selected the button is disabled and shows the bare OK text; with three
            // selected it reads the OK text followed by "(3)".
            if(mSelectIMgs.size() == 0){
                btn_comfirm.setEnabled(false);
                btn_comfirm.setText(getString(android.R.string.ok));
            }else{
                btn_comfirm.setEnabled(true);
                btn_comfirm.setText(getString(android.R.string.ok) + "(" + mSelectIMgs.size()+")");
            }
        }
    }

    private void toResult(){
        // Nothing is returned for an empty selection, so the activity stays open.
        if(mSelectIMgs == null || mSelectIMgs.size()<=0){
            return;
        }
        // The list follows the map's iteration order, the order in which images were picked.
        ArrayList<String> list = new ArrayList<String>();
        Set<Map.Entry<String,String>> set = mSelectIMgs.entrySet();
        for (Iterator<Map.Entry<String,String>> it = set.iterator();it.hasNext();){
            Map.Entry<String,String> item = it.next();
            list.add(item.getValue());
        }
        // The list is handed back and the activity closed only when the _NEXT extra was false or
        // absent.
        if(!isNext){
            setResult(RESULT_OK,new Intent().putStringArrayListExtra("data", list));
            finish();
        }
    }

    /**
     * Single-path result: the path goes into the "data" extra as a plain String rather than a
     * list.
     */
    private void toResult(String picPath){
        setResult(RESULT_OK,new Intent().putExtra("data", picPath));
        finish();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_gallery_ablum:
                    showAblumList();
                    break;
                case R.id.btn_gallery_comfire:
                    toResult();
                    break;
                default:
                    break;
            }
        }
    };

    private GridView gv_photo = null;
    private GalleryAdapter mAdapter = null;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The camera cell exists only while the all-pictures album is shown, and it always
            // sits at position 0.
            if (isTakePic() && position == 0) {
                doTakePhoto();
            }else{
                GalleryAdapter adapter = (GalleryAdapter) parent.getAdapter();
                if(mMode == Mode.MULTIPLE){
                    // In multiple mode the adapter toggles the cell's path in the shared selection
                    // map, and the button label is then recomputed from that map.
                    adapter.updateSelect(position);
                    setBtnConfirmText();
                }else{
                    String pic = (String) adapter.getItem(position);
                    toResult(pic);
                }
            }
        }
    };

    protected void doTakePhoto() {
        try {
            // The file name comes from the current time, so it is unique only to the second.
            mCurrentPhotoFile = new File(DIR,getPhotoFileName());
            if (!mCurrentPhotoFile.getParentFile().exists()) {
                mCurrentPhotoFile.getParentFile().mkdirs();
            }
            // The path is stored before the camera starts, because onActivityResult reads it to
            // locate the new image.
            takePicPath = mCurrentPhotoFile.getPath();
            Intent intent = getTakePickIntent(mCurrentPhotoFile);
            // If no app handles the capture intent, the exception below is swallowed and the tap
            // does nothing visible.
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
        }

    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent whose EXTRA_OUTPUT tells the camera app to write the
     * full image to the given file.
     */
    public static Intent getTakePickIntent(File f){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture falls through and leaves the selection and the grid unchanged.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case CAMERA_WITH_DATA:
                    // The media scanner broadcast asks the system to index the new file so it
                    // appears in MediaStore queries.
                    sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(takePicPath))));
                    if(mMode == Mode.MULTIPLE){
                        // In multiple mode the new shot joins the existing selection and
                        // everything is returned at once, so the user does not have to confirm.
                        mSelectIMgs.put(takePicPath,takePicPath);
                        toResult();
                    }else{
                        toResult(takePicPath);
                    }
                    break;
            }
        }
    }

    public String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // With three y letters SimpleDateFormat prints the full year; the name is date,
        // underscore, hours, minutes and seconds, then ".jpg".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    private void showAblumList(){
        // A second tap on the album label closes an open popup instead of stacking another one.
        if(mPopupWin != null && mPopupWin.isShowing()){
            mPopupWin.dismiss();
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.layout_gallery_ablumn_list_view,null);
        ListView lv  = (ListView) view.findViewById(R.id.lv_ablumn_list);
        lv.requestFocus();;
        // The adapter is built once and reused, bound to the same mAblumList, so the highlighted
        // album persists between openings.
        if(mAblumnListAdapter == null){
            mAblumnListAdapter = new AblumnListAdapter(getActivity(),mAblumList);
        }
        lv.setAdapter(mAblumnListAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(mAblumnListAdapter != null){
                    mAblumnListAdapter.setSelectPosition(position);
                    // Picking an album updates the label first; getPhotoList then uses the name
                    // and, through isTakePic, the label to decide on the camera cell.
                    tv_choice_ablum.setText(mAblumList.get(position).ablumnName);
                    getPhotoList(mAblumList.get(position).ablumnName);
                    mPopupWin.dismiss();
                }
            }
        });

        mPopupWin = new PopupWindow(view,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because PopupWindow needs one to dismiss on outside touches
        // and the back key.
        mPopupWin.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        rl_bottom.getLocationOnScreen(location);
        mPopupWin.setAnimationStyle(R.style.AnimationDialogUp);
        // Anchored to the bottom of the window and lifted by the bottom bar's height, so the list
        // opens just above that bar.
        mPopupWin.showAtLocation(rl_bottom, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,rl_bottom.getHeight());
        mPopupWin.setFocusable(true);
        mPopupWin.setOutsideTouchable(true);
        mPopupWin.update();
    }

    /**
     * Builds the album list from external then internal storage, prepends a synthetic all-pictures
     * entry, and loads that entry into the grid.
     */
    private void getAblumList(){
        mAblumList = new ArrayList<AblumnItem>();
        // 获取相册
        addAblumnToList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addAblumnToList(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        // The all-pictures entry is added only when at least one real bucket was found, which also
        // guarantees that get(0) below exists.
        if(mAblumList != null && mAblumList.size() > 0){
            AblumnItem item = new AblumnItem();
            item.ablumnName = all_pic;

            // Total image counts per storage volume; with 40 external and 2 internal images the
            // entry shows 42.
            Cursor cr = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"count(_data)"},
                    null,
                    null,
                    null);

            Cursor cr2 = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    new String[]{"count(_data)"},
                    null,
                    null,
                    null);

            if(cr != null && cr.moveToFirst()){
                item.count = cr.getInt(0);
            }
            if(cr2 != null && cr2.moveToFirst()){
                item.count += cr2.getInt(0);
            }
            if(cr != null){
                cr.close();
            }
            if(cr2 != null){
                cr2.close();
            }
            // The synthetic entry reuses the first real album's cover image.
            item.data = mAblumList.get(0).data;
            mAblumList.add(0, item);
        }
        // With no buckets at all, no photo list is loaded and the grid keeps no adapter.
        if(mAblumList.size() > 0){
            mSelectAblumnPosition = 0;
            tv_choice_ablum.setText(R.string.all_pic);
            getPhotoList(mAblumList.get(mSelectAblumnPosition).ablumnName);
        }
    }

    /**
     * Appends one AblumnItem per bucket name found under the given URI, each with a cover path and
     * an image count, running two extra queries per bucket.
     */
    private void addAblumnToList(Uri uri){
        Cursor cursor = null;
        try {
            // The "distinct" prefix in column_bucket lands right after SELECT, so each bucket name
            // comes back only once from this URI.
            cursor = getContentResolver().query(uri,
                                                    column_bucket,
                                                    null,
                                                    null,
                                                    null);
            if(cursor != null && cursor.moveToFirst()){
                do{
                    AblumnItem item = new AblumnItem();
                    item.ablumnName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    Cursor cur = null;
                    try {
                        // The cover is the DATA path of whichever row the provider returns first,
                        // as no sort order is given; if this query fails the item keeps a null
                        // cover but is still added.
                        cur = getContentResolver().query(uri,
                                columns,
                                "bucket_display_name=?",
                                new String[] { item.ablumnName },
                                null);
                        if (cur.moveToFirst()) {
                            item.data = cur.getString(cur
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                    } catch (Exception e) {
                        DLog.e("query image media error : " + e.getMessage());
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    Cursor cr = null;
                    try {
                        cr = getContentResolver().query(uri,
                                new String[]{"count(_data)"},
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                                new String[] { item.ablumnName },
                                null);
                        if (cr.moveToFirst()) {
                            item.count = cr.getInt(0);
                        }
                        // The item is added only when the count query succeeds; a failure there
                        // drops the whole bucket.
                        mAblumList.add(item);
                    } catch (Exception e) {
                        DLog.e("query image media error : " + e.getMessage());
                    } finally {
                        if (cr != null) {
                            cr.close();
                        }
                    }
                }while(cursor.moveToNext());
            }
        }catch (Exception e){
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Reuses one list instance, refills it from external then internal storage, and builds a fresh
     * adapter over it.
     */
    private void getPhotoList(String ablum){
        if(mPhotoList == null){
            mPhotoList = new ArrayList<String>();
        }else{
            mPhotoList.clear();
        }
        // Each URI is sorted newest first on its own, so all external images come before all
        // internal ones rather than being merged by date.
        getPhotoToList(ablum,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getPhotoToList(ablum, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        setPhotoAdapter();
    }

    private void getPhotoToList(String ablum, Uri uri){
        Cursor cursor = null;
        try {
            // The all-pictures entry is recognised by its display name, so a real bucket with that
            // exact name would also be shown unfiltered.
            if (all_pic.equals(ablum)) {
                cursor = getContentResolver().query(uri, columns, null,
                        null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            } else {
                cursor = getContentResolver().query(uri,
                        columns,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                        new String[] { ablum },
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            }
            if(cursor != null && cursor.moveToFirst()){
                do{
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    mPhotoList.add(data);
                }while(cursor.moveToNext());
            }
        }catch (Exception e){
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    private void setPhotoAdapter(){
        // The adapter receives the shared selection map, so selections made in one album remain
        // marked when another album is opened.
        mAdapter = new GalleryAdapter(GalleryActivity.this,mPhotoList,isTakePic(),mSelectIMgs);
        gv_photo.setAdapter(mAdapter);
        setBtnConfirmText();
    }

    private boolean isTakePic(){
        // Derived from the label text rather than from mSelectAblumnPosition, so the camera cell
        // follows whatever album name is currently shown.
        return tv_choice_ablum.getText().toString().trim().equals(
                getString(R.string.all_pic));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and removing the child views lets the grid release its cells when
        // the activity goes away.
        if(gv_photo != null){
            gv_photo.setAdapter(null);
            gv_photo.removeAllViewsInLayout();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button closes the activity without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
