/*
 * Lets the user write a post of text and up to nine images, optionally tagged with the current
 * city, coordinates and weather, and sends it to the server. The location comes from the Baidu
 * location client and the weather from WeatherUtil on a background task. Both are stored in fields
 * that setLocationAndWeather displays and commitMsg reads. Sending with images runs uploadPic
 * first, which compresses each image, uploads it to OSS under a newly generated key and records
 * its size in mUploadFiles. When no upload throws, it calls commitMsg, which posts the text, image
 * list and location. A successful post sets RESULT_OK, broadcasts a timeline update and closes the
 * screen.
 */
package cn.lannedor.flygift.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.SelectImgAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.tools.WeatherUtil;
import cn.lannedor.flygift.widget.HeadView;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.BitmapUtil;
import com.lannedor.tools.DLog;
import com.lannedor.tools.FileUtil;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.MD5;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.WrapHeightGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgActivity extends BaseActivity {
    private EditText et_content = null;
    private WrapHeightGridView gv_imgs = null;
    private ImageView iv_location = null;
    private TextView tv_location = null;
    private LinearLayout ll_send_msg = null;
    private LinearLayout ll_location = null;
    private LinearLayout ll_close_location = null;
    /**
     * Maximum number of images, handed to SelectImgAdapter.
     */
    private static final int MAXSIZE = 9;
    /**
     * Shared by the gallery picker and the image viewer; onActivityResult treats both replies the
     * same way.
     */
    private static final int REQUEST_CODE = 0x31;
    /**
     * Sent as "tid" with every post; it is replaced by the launching intent's EXTRA_ID value when
     * extras are present.
     */
    private String mTID = "";
    private ArrayList<String> mImgList = new ArrayList<>();
    private SelectImgAdapter mAdapter = null;
    /**
     * True when the user has turned location off. initView reads it from the "is_local_close"
     * preference, and each toggle in listener writes it back.
     */
    private boolean isCloseLocal = false;
    /**
     * mCity doubles as the "already located" flag: getLocationAndWeather only starts the location
     * client while it is empty.
     */
    private String mCity = null;
    private String mWeather = null;
    /**
     * Coordinates as "longitude,latitude", for example "120.38,36.07".
     */
    private String mPosition = null;
    private ProgressBar mProgressBar = null;

    public static final String EXTRA_ID = "sendmsg:tid";
    public static final String EXTRA_DATA = "sendmsg:data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_msg);
        getIntentData();
        initView();
    }
    private void getIntentData(){
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            // Incoming paths are appended to mImgList in the order given; an absent list leaves it
            // empty.
            mTID = bundle.getString(EXTRA_ID);
            ArrayList<String> data = bundle.getStringArrayList(EXTRA_DATA);
            if (data!=null){
                for(String str:data){
                    mImgList.add(str);
                }
            }
        }
    }

    private void getLocationAndWeather(){
        // Three cases. If there is no city yet, a location request starts. If there is a city but
        // no weather, only the weather is fetched. If both are known, the views are just redrawn.
        // While locating, the location row is hidden behind the progress bar until the callback or
        // the weather task restores it.
        if (TextUtils.isEmpty(mCity)) {

            if (mLocationClient != null) {
                mLocationClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        DLog.i("城市:" + bdLocation.getCity());
                        mCity = bdLocation.getCity();
                        double latitude = bdLocation.getLatitude();
                        double longitude = bdLocation.getLongitude();

                        mPosition = longitude + "," + latitude;
                        // A fix without a city skips the weather request and restores the row at
                        // once with a failure toast; mCity stays empty, so the next call tries to
                        // locate again.
                        if (!TextUtils.isEmpty(bdLocation.getCity())) {
                            getWeatherInfo(bdLocation.getCity());
                        } else {
                            ShowMessage.toastMsg(getActivity(), R.string.local_fail);
                            ll_send_msg.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
                // Stopping before starting restarts the client, so a new fix is requested even if
                // it was already running.
                mLocationClient.stop();
                mLocationClient.start();
                ll_send_msg.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }else{

            if (TextUtils.isEmpty(mWeather)){
                getWeatherInfo(mCity);
            }else{
                setLocationAndWeather();
            }

        }
    }


    private void setLocationAndWeather(){
        // The row is always made visible and the progress bar hidden first. With location on, both
        // values are needed for "city | weather" and the close button; if either is missing, only
        // a failure toast appears and the row keeps its previous look. With location off, the grey
        // hint replaces the text.
        ll_send_msg.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        if (!isCloseLocal) {
            if (!TextUtils.isEmpty(mCity) && !TextUtils.isEmpty(mWeather)) {
                iv_location.setImageResource(R.drawable.ic_send_location_able);
                tv_location.setText(mCity+" | "+mWeather);
                tv_location.setTextColor(getResources().getColor(R.color.textColor));
                ll_close_location.setVisibility(View.VISIBLE);
            }else {
                ShowMessage.toastMsg(getActivity(),R.string.local_fail);
            }
        }else{
            iv_location.setImageResource(R.drawable.ic_send_location_unable);
            ll_close_location.setVisibility(View.GONE);
            ll_send_msg.setVisibility(View.VISIBLE);
            tv_location.setText(R.string.hint_location);
            tv_location.setTextColor(getResources().getColor(R.color.gray_999999));
        }
    }



    /**
     * WeatherUtil.request runs off the main thread and writes mWeather directly; onPostExecute
     * ignores its null result and reads the field instead. An empty result makes
     * setLocationAndWeather toast a failure, and the next call asks for the weather again because
     * mCity is already set.
     */
    private void getWeatherInfo(String area){

        new AsyncTask<String,Void,String>(){
            @Override
            protected String doInBackground(String... params) {
                mWeather = WeatherUtil.request(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                setLocationAndWeather();
            }
        }.execute(area);
    }





    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including from the gallery and the viewer. Location
        // work repeats only for values that are still missing, and the grid is rebuilt over the
        // current mImgList.
        if (!isCloseLocal) {
            getLocationAndWeather();
        }else{
            setLocationAndWeather();
        }
        setAdapter();
    }

    /**
     * Tapping the location row turns location on and starts locating; tapping the close button
     * turns it off and redraws. Both store the choice as the text "true" or "false", which
     * initView reads back with getPropertyBool.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ll_send_msg_location:
                    DLog.i("open location");
                    isCloseLocal = false;
                    JPrefence.getInstance(getActivity()).setProperty("is_local_close", "false");
                    getLocationAndWeather();
                    break;
                case R.id.ll_send_msg_location_close:
                    isCloseLocal = true;
                    JPrefence.getInstance(getActivity()).setProperty("is_local_close", "true");
                    setLocationAndWeather();
                    DLog.i("close location");
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== android.R.id.home){
            alertCancle();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        addToolBarSupport();
        // The custom head view replaces the toolbar title and carries the send button on its
        // right.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View hview = LayoutInflater.from(getActivity()).inflate(R.layout.layout_head,null);
        getSupportActionBar().setCustomView(hview);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        HeadView headView = new HeadView(hview);
        headView.tv_right_text.setText(R.string.send_msg);
        headView.tv_right_text.setVisibility(View.VISIBLE);
        headView.tv_right_text.setTextColor(getResources().getColor(R.color.red_ff4258));
        mProgressBar = (ProgressBar) findViewById(R.id.pb_send_msg_location);

        headView.tv_right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = et_content.getText().toString().trim();
                // A tap does nothing when both the trimmed text and the image list are empty; text
                // alone, images alone or both are enough to send.
                if (!TextUtils.isEmpty(txt)||(mImgList!=null&&mImgList.size()>0)){
                    sendMsg();
                }
            }
        });
        et_content = (EditText) findViewById(R.id.et_send_msg_content);
        gv_imgs = (WrapHeightGridView) findViewById(R.id.gv_send_msg_select_img);
        tv_location = (TextView) findViewById(R.id.tv_send_msg_location);
        iv_location = (ImageView) findViewById(R.id.iv_send_msg_location);
        ll_send_msg = (LinearLayout) findViewById(R.id.ll_send_msg_location);
        ll_close_location = (LinearLayout) findViewById(R.id.ll_send_msg_location_close);


        gv_imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the last image, for example 3 when three images are selected,
                // opens the gallery in multiple mode with the current selection. Any other
                // position opens the viewer at that image with deletion allowed.
                if (position>mImgList.size()-1){
                    Bundle bundle = new Bundle();
                    bundle.putString("_mode", "multiple");
                    bundle.putStringArrayList("data",mImgList);
                    toActivityForResult(GalleryActivity.class,bundle,REQUEST_CODE);
                }else{
                    Bundle bundle = new Bundle();
                    ArrayList<String> data = new ArrayList<>();
                    for (String str:mImgList){
                        if (!str.startsWith("file://")){
                            data.add("file://"+str);
                        }else{
                            data.add(str);
                        }
                    }
                    bundle.putStringArrayList("_data",data);
                    bundle.putBoolean("delete",true);
                    bundle.putInt("position",position);
                    toActivityForResult(ScaleImageActivity.class, bundle, REQUEST_CODE);
                }
            }
        });
        ll_send_msg.setOnClickListener(listener);
        ll_close_location.setOnClickListener(listener);

        isCloseLocal = JPrefence.getInstance(getActivity()).getPropertyBool("is_local_close");

    }

    private void sendMsg(){
        // With images, commitMsg is reached only from uploadPic's onPostExecute after the uploads;
        // without images the post goes out at once.
        if (mImgList!=null && mImgList.size()>0){
            uploadPic();
        }else{
            commitMsg();
        }
    }
    private void commitMsg(){
        HashMap<String,String> params = new HashMap<>();
        params.put("tid",mTID);
        params.put("content", et_content.getText().toString().trim());
        // The image list comes from mUploadFiles, which uploadPic fills, not from mImgList
        // directly.
        if (mUploadFiles!=null && mUploadFiles.size()>0){
            params.put("imgs",getImgData());
        }
        // Location fields are sent only when location is on and both city and weather are known;
        // mPosition is sent along with them.
        if (!isCloseLocal && !TextUtils.isEmpty(mCity) && !TextUtils.isEmpty(mWeather)){
            params.put("positionstr",mCity);
            params.put("position",mPosition);
            params.put("weather", mWeather);
        }
        addPostRequest("http://shop.api.app.example/index.php?m=times&a=sendTimes", params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (mLoadDialog!=null){
                    mLoadDialog.show();
                }
            }

            @Override
            public void onComplete(String data) {
                try {
                    // A NetReqException from parserHeadOnly counts as a failed send: the screen
                    // stays open, a toast appears, and the dialog is dismissed after either
                    // outcome.
                    JSONParser.parserHeadOnly(data);
                    setResult(RESULT_OK);
                    sendBroadcast(new Intent("cn.lannedor.feili.user.update.timeline"));
                    finish();
                    DLog.i("发送成功!");
                } catch (NetReqException e) {
                    e.printStackTrace();
                    DLog.i("发送失败!");
                    ShowMessage.toastMsg(getActivity(),R.string.send_fail);
                }
                if (mLoadDialog!=null){
                    mLoadDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mLoadDialog!=null){
                    mLoadDialog.dismiss();
                }
                ShowMessage.toastMsg(getActivity(),R.string.network_error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the gallery and the viewer return the whole list under "data", so it replaces
        // mImgList rather than adding to it. The viewer's paths come back with the "file://" it was
        // given; plain paths keep them matching the gallery's selection.
        if (requestCode == REQUEST_CODE && resultCode==RESULT_OK){
            // Only REQUEST_CODE replies with RESULT_OK reach here.
            Bundle bundle = data.getExtras();
            if (bundle!=null){
                ArrayList<String> imgs = bundle.getStringArrayList("data");
                if (imgs!=null){
                    mImgList.clear();
                    for(String str:imgs){
                        mImgList.add(str.startsWith("file://") ? str.substring(7) : str);
                    }
                    setAdapter();
                }
            }
        }
    }


    /**
     * Output example: [{"path":"data/upload/timeline/<md5>.jpg","width":1080,"height":1920}].
     * Entries follow the order in which the images were uploaded, which is mImgList's order.
     */
    private String getImgData(){
        JSONArray jsonArray = new JSONArray();

        if (mUploadFiles!=null && mUploadFiles.size()>0){
            // mUploadFiles is created as a LinkedHashMap, so iteration follows insertion order; a
            // failing put only drops that one entry.
            Set<Map.Entry<String,UploadImg>> sets = mUploadFiles.entrySet();
            Iterator<Map.Entry<String,UploadImg>> iterator = sets.iterator();
            while (iterator.hasNext()){
                Map.Entry<String,UploadImg> entry = iterator.next();
                try {
                    JSONObject jsonObject = new JSONObject();
                    UploadImg img = entry.getValue();
                    jsonObject.put("path",img.path);
                    jsonObject.put("width",img.width);
                    jsonObject.put("height", img.height);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Keyed by the generated storage path; uploadPic clears it at the start of each run before
     * refilling it.
     */
    private HashMap<String,UploadImg> mUploadFiles = new LinkedHashMap<>();

    private void uploadPic(){
        // doInBackground returns true on failure. Cancelling the load dialog cancels the task,
        // which then calls onCancelled with a cancel toast instead of onPostExecute, so nothing is
        // posted.
        new AsyncTask<String,Void,Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mLoadDialog!=null){
                    mLoadDialog.show();

                    mLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });

                }

            }

            @Override
            protected Boolean doInBackground(String... params) {
                boolean isError = false;
                // initOssServices runs on this background thread before any OSS call in the loop.
                initOssServices();
                if (mImgList!=null&&mImgList.size()>0){
                    mUploadFiles.clear();
                    try {
                        for (int i=0;i<mImgList.size();i++){
                            String path = mImgList.get(i);
                            if (path.startsWith("file://")){
                                path = path.replace("file://","");
                            }
                            File file = new File(path);
                            String filename = file.getName();
                            File outFile = new File(FileUtil.getInstance().getImagePath(), filename);
                            if (outFile.getParentFile() != null) {
                                outFile.getParentFile().mkdirs();
                            }
                            try {
                                // A failing createNewFile is only logged; compression still
                                // targets outFile afterwards.
                                outFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            BitmapUtil.compressBitmapFileToFile(file, outFile);
                            int[] value =new int[2];
                            // Fills value with the compressed image's width at index 0 and height
                            // at index 1.
                            BitmapUtil.getBitmpaSize(outFile.getPath(),value);
                            String filepath = getFilePath(outFile);


                            //{"path":"xxxx","width": "xx", "height":"xx"},{"path":"xxxx","width": "xx","height":"xx"}
                            UploadImg img = new UploadImg();
                            img.width = value[0];
                            img.height = value[1];
                            img.path = filepath;

                            // The entry is recorded before its upload; if the upload throws, the
                            // error flag stops commitMsg from using the list.
                            mUploadFiles.put(filepath,img);




                            OSSFile ossFile = ossService.getOssFile(getBucket(),filepath);
                            ossFile.setUploadFilePath(outFile.getPath(),"image/jpg");
                            ossFile.enableUploadCheckMd5sum();
                            // The MD5 check was enabled just before, so upload compares checksums
                            // for this file.
                            ossFile.upload();
                            DLog.i("upload file success : "+ossFile.getUploadFilePath());
                        }
                    } catch (FileNotFoundException e) {
                        isError = true;
                        e.printStackTrace();
                    } catch (OSSException e) {
                        isError = true;
                        e.printStackTrace();
                    }
                }
                return isError;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                DLog.i("cancel order");
                if (mLoadDialog!=null){
                    mLoadDialog.dismiss();
                }
                ShowMessage.toastMsg(getActivity(),R.string.cancel_article);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                super.onPostExecute(value);
                // false means no exception occurred, so only then is the post committed; otherwise
                // the dialog closes with a network error toast.
                if (!value){
                    commitMsg();
                }else{
                    if (mLoadDialog!=null){
                        mLoadDialog.dismiss();
                    }
                    ShowMessage.toastMsg(getActivity(),R.string.network_error);
                }
            }
        }.execute();
    }


    private String getFilePath(File path){
        // The key is a fixed folder plus an MD5 of the file name joined with the current
        // milliseconds, so the same file sent twice gets two different keys, each shaped like
        // "data/upload/timeline/<md5>.jpg".
        String name = path.getName();
        return "data/upload/timeline/"+ MD5.md5(name+System.currentTimeMillis())+".jpg";
    }


    private OSSBucket getBucket(){
        // A new bucket handle is built for every image, with a private ACL and a fixed host.
        OSSBucket sampleBucket = ossService.getOssBucket("feili-upload");
        sampleBucket.setBucketACL(AccessControlList.PRIVATE);

        sampleBucket.setBucketHostId("oss-cn-qingdao-a.aliyuncs.com");
        return sampleBucket;
    }

    private void setAdapter(){
        // A new adapter each time, reading the same mImgList with the nine-image cap.
        mAdapter = new SelectImgAdapter(getActivity(),mImgList,MAXSIZE);
        gv_imgs.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location client so that no fix arrives after the screen is gone.
        if (mLocationClient!=null){
            mLocationClient.stop();
        }
    }

    private void alertCancle(){
        // Confirmation is asked only when there are images or any text; the text is not trimmed
        // here, so spaces alone count. Only the positive button closes the screen.
        if ((mImgList!=null &&mImgList.size()>0)||et_content.getText().toString().length()>0){
            ShowMessage.showDialog(getActivity(), -1, getString(R.string.remark), getString(R.string.cacel_send_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            });
        }else {
            finish();
        }
    }
    /**
     * Size and storage key of one compressed upload, as written into the "imgs" JSON by
     * getImgData.
     */
    class UploadImg{
        public String path;
        public int width;
        public int height;
        public boolean isSuccess = false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the up arrow.
        alertCancle();
    }
}
