/*
 * Shows a channel's comments as a paged list and lets the user post, reply to and delete comments.
 * The channel comes from the fragment arguments, and getData fetches pages of 10. Scrolling to the
 * end asks for the next page. Tapping an item makes it the reply target, and a long press on the
 * user's own comment offers deletion. The send button in the host activity's input bar posts the
 * typed text. mLoadType, mPage, hasNextPage and isLoading are shared between the scroll listener,
 * the retry handler and the request callbacks, and they decide how each response is merged into
 * mData. onAttach must run before onCreateView, because initView reads the input bar from
 * mParentActivity.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.lannedor.flygift.adapter.ChannelForumAdapter;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.ForumInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChannelDetailActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.widget.EmptyView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelForumFragment extends BaseFragment {

    /**
     * Only LOAD_TYPE_MORE appends to the list; the other types clear it before adding. Only
     * LOAD_TYPE_FIRST shows the loading dialog in onStart.
     */
    public static final int LOAD_TYPE_FIRST = 1;
    public static final int LOAD_TYPE_REFRESH = 2;
    public static final int LOAD_TYPE_MORE = 3;
    private int mLoadType = LOAD_TYPE_FIRST;

    private View mView = null;
    private RecyclerView mRecyclerView = null;
    private LinearLayoutManager mLayoutManager = null;
    private EmptyView mEmptyView = null;
    /**
     * setAdapter hands this list to the adapter once and afterwards only calls
     * notifyDataSetChanged, so getData changes the list in place instead of assigning a new one.
     */
    private ArrayList<ForumInfo> mData = null;

    /**
     * Set from the last response (nextpage equal to 1); while false, scrolling never asks for
     * another page.
     */
    private boolean hasNextPage = false;

    /**
     * One-based page sent as "page". It is raised before a more-load and lowered again when that
     * load fails, and reset to 1 on retry or after a comment is sent.
     */
    private int mPage = 1;
    private ChannelForumAdapter mAdapter = null;
    private ChannelDetailActivity mParentActivity = null;

    private ChannelInfo mInfo = null;

    private LinearLayout mReview = null;

    /**
     * Comment being replied to. When set, its id goes out as "pid"; when null, a top-level comment
     * is sent.
     */
    private ForumInfo mReplyItem = null;

    /**
     * True from onStart until onComplete or onError, so the scroll listener cannot start a second
     * page request while one is running.
     */
    private boolean isLoading = false;

    // 评论相关控件
    private EditText et_review = null;
    private ImageButton ibtn_review = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, so the list, adapter and listeners built in initView
        // survive later onCreateView calls. On those later calls it is detached from the container
        // and returned again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_channel_forum, null);
            initView();
        } else {
            container.removeView(mView);
        }
        return mView;
    }

    /**
     * Stores the channel under "data", the key onCreate reads back.
     */
    public static Fragment getIntance(ChannelInfo info) {
        ChannelForumFragment fragment = new ChannelForumFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mInfo = bundle.getParcelable("data");
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.lv_channel_forum);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getBaseActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs only when the scroll state changes. It loads more once the last visible
                // position exceeds size minus 2, i.e. the last item shows: with 10 items the
                // threshold is 8, so position 9 triggers a load and 8 does not. mPage is raised
                // before getData because getData reads it.
                int lastPostion = mLayoutManager.findLastVisibleItemPosition();
                if (mData != null && hasNextPage && lastPostion > (mData.size() - 2) && !isLoading) {
                    mLoadType = LOAD_TYPE_MORE;
                    mPage++;
                    getData();
                }
            }
        });
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Needs mParentActivity, which onAttach sets before the view is created.
        mReview = (LinearLayout) mParentActivity.getReView();
        mEmptyView = new EmptyView(getBaseActivity(), mRecyclerView, getString(R.string.load_empty), R.drawable.ic_empty_news, new EmptyView.onRetryListener() {
            @Override
            public void onRetry() {
                // Retry starts over as a first load, so the dialog shows and the list is replaced.
                mPage = 1;
                mLoadType = LOAD_TYPE_FIRST;
                getData();
            }
        });
        initReview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when nothing is loaded yet; otherwise it just reattaches or refreshes the
        // adapter, so returning to the fragment does not refetch.
        if (mData == null || mData.size() == 0) {
            mLoadType = LOAD_TYPE_FIRST;
            getData();
        }else{
            setAdapter();
        }
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host must be a ChannelDetailActivity, otherwise this cast throws ClassCastException.
        mParentActivity = (ChannelDetailActivity) context;
    }

    /**
     * 获取相关数据
     */
    private void getData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channel_id", mInfo.id);
        params.put("page", "" + mPage);
        params.put("limit", "10");
        getBaseActivity().addGetRequest("http://shop.api.giftshop.example/index.php?m=channel&a=commentList", params, new OnRequestCallBack() {
            @Override
            public void onComplete(String s) {
                // The anonymous TypeToken subclass keeps the full generic type, so the parser can
                // build MultipleDataInfo of ForumInfo.
                Type type = new TypeToken<MultipleDataInfo<ForumInfo>>() {
                }.getType();
                JSONParser<MultipleDataInfo<ForumInfo>> parser = new JSONParser<MultipleDataInfo<ForumInfo>>(type, s);
                try {
                    MultipleDataInfo<ForumInfo> info = parser.doParse();
                    if (info != null) {
                        DLog.i("info next page:" + info.nextpage);
                        hasNextPage = info.nextpage == 1;
                        // The total from the server replaces the counter shown by the host
                        // activity.
                        mParentActivity.setCommentCount(info.count);
                        ArrayList<ForumInfo> data = info.data;
                        // A more-load of page 2 with 10 items on top of 10 already shown leaves
                        // 20; a first or retry load clears first and leaves 10. An empty page on a
                        // more-load leaves the list and empty view untouched.
                        if (data != null && data.size() > 0) {
                            if (mData == null) {
                                mData = new ArrayList<>();
                            } else if (mLoadType != LOAD_TYPE_MORE) {
                                mData.clear();
                            }
                            for (int i = 0; i < data.size(); i++) {
                                mData.add(data.get(i));
                            }
                            setAdapter();
                            mEmptyView.dimiss();
                        } else {
                            if (mLoadType != LOAD_TYPE_MORE) {
                                mEmptyView.showEmpty();
                            }
                        }
                    }
                } catch (NetReqException e) {
                    e.printStackTrace();
                    // as in onError: the page asked for again next time, the error shown on a first load
                    if (mLoadType == LOAD_TYPE_MORE && mPage > 1) {
                        mPage--;
                    }
                    if (mLoadType != LOAD_TYPE_MORE) {
                        mEmptyView.showError();
                    }
                }
                // The dialog is closed on success and on parse failure alike. isLoading is cleared
                // last so scrolling can trigger again.
                if (getBaseActivity() != null && getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.dismiss();
                }
                isLoading = false;
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A failed more-load gives back its page number, so the next scroll asks for the
                // same page again.
                if (mLoadType == LOAD_TYPE_MORE && mPage > 1) {
                    mPage--;
                }
                isLoading = false;

                if (getBaseActivity() != null && getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.dismiss();
                }

                if (mLoadType != LOAD_TYPE_MORE) {
                    mEmptyView.showError();
                }
            }

            @Override
            public void onStart() {
                // Set here, not in getData, so the flag covers exactly the time the request is in
                // flight. Refresh and more-loads run without the dialog.
                isLoading = true;
                if (mLoadType == LOAD_TYPE_FIRST && getBaseActivity() != null && getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.show();
                }
            }
        });
    }

    private void setAdapter() {
        // The first call builds the adapter on mData and wires both click listeners; later calls
        // only notify, since the adapter already holds the same list.
        if (mAdapter == null) {
            mAdapter = new ChannelForumAdapter(mData);
            mAdapter.setOnItemClickListener(itemClickListener);
            mAdapter.setOnLongItemClickListener(longItemClickListener);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * A tap makes the item the reply target, shows "@" plus its author as the hint, clears the
     * text, focuses the field and opens the keyboard, so the next send carries its id as pid.
     */
    ChannelForumAdapter.OnItemClickListener itemClickListener = new ChannelForumAdapter.OnItemClickListener() {
        @Override
        public void itemClickListener(int position, View view) {
            DLog.i("forum position : " + position);
            if (mData != null) {
                mReplyItem = mData.get(position);
                if (mReplyItem != null) {
                    et_review.setHint("@" + mReplyItem.uname);
                    et_review.setText("");
                    et_review.requestFocus();
                    showInputMethod();
                }
            }
        }

    };

    ChannelForumAdapter.OnLongItemClickListener longItemClickListener = new ChannelForumAdapter.OnLongItemClickListener() {

        @Override
        public void longItemClickListener(final int position, View view) {
            // Deletion is offered only to a logged-in user and only for comments whose uid equals
            // the current user's id. Only the positive dialog button deletes.
            if (mData != null && getBaseActivity().isLogin()) {
                final ForumInfo info = mData.get(position);
                if (info != null && info.uid.equals(getBaseActivity().getCurrentUser().id)) {
                    ShowMessage.showDialog(getBaseActivity(), -1, getString(R.string.waring), getString(R.string.delete_channel_forum), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteForum(position, info);
                            }
                        }
                    });
                }
            }
        }

    };

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without login the user is sent to log in and nothing is posted; the typed text stays
            // in the field.
            if (getBaseActivity().isLogin()) {
                sendReview();
            } else {
                getBaseActivity().toLogin();
            }
        }

    };


    /**
     * 监听输入框，屏幕点击效果
     */
    private void initReview() {
        if (mReview != null) {
            et_review = (EditText) mReview.findViewById(R.id.et_review_text);
            ibtn_review = (ImageButton) mReview.findViewById(R.id.ibtn_review_send);
            ibtn_review.setOnClickListener(listener);
            ((View) mReview.getParent()).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the input bar's parent whose point falls outside the bar's
                    // drawing rectangle drops the reply target and hides the keyboard. Returning
                    // false leaves the event unconsumed, so normal touch handling continues.
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect rect = new Rect();
                    mReview.getDrawingRect(rect);
                    if (!rect.contains(x, y)) {
                        clearReview();
                    }
                    return false;
                }

            });
        }
    }

    /**
     * 删除论坛数据
     */
    private void deleteForum(final int position, ForumInfo info) {
        HashMap<String, String> params = new HashMap<>();
        // The server identifies the comment only by its id.
        params.put("comment_id", info.id);
        getBaseActivity().addGetRequest("http://shop.api.giftshop.example/index.php?m=channel&a=deleteComment", params, new OnRequestCallBack() {

            @Override
            public void onComplete(String s) {
                try {
                    // Only when the head parses without throwing is the counter lowered by one and
                    // the item removed at the position captured at the long press.
                    JSONParser.parserHeadOnly(s);
                    mParentActivity.setCommentCount(mParentActivity.getCommentCount() - 1);
                    mData.remove(position);
                    setAdapter();
                } catch (NetReqException e) {
                    e.printStackTrace();
                }
                if (getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.dismiss();
                }
                // On a network error the list and counter stay as they were and a toast reports
                // it.
                ShowMessage.toastMsg(getBaseActivity(), R.string.network_error);

            }

            @Override
            public void onStart() {
                if (getBaseActivity().mLoadDialog != null){
                    getBaseActivity().mLoadDialog.show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open after the fragment leaves the screen.
        hideInputMethod();
    }

    /**
     * 清空评论框文字
     */
    private void clearReview() {
        // Puts the field back to a plain new comment: default hint, empty text, no reply target.
        et_review.setHint(R.string.review);
        et_review.setText("");
        mReplyItem = null;
        hideInputMethod();
    }

    /**
     * 显示输入法
     */
    private void showInputMethod() {
        InputMethodManager inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the focus came from code and not from a touch
        // on the field.
        inputMethod.showSoftInput(et_review, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏输入法
     */
    private void hideInputMethod() {
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus or the fragment has no activity.
        if(getBaseActivity() != null && getBaseActivity().getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getBaseActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Nothing happens when the page is shown or hidden; loading is driven by onResume instead.
     */
    @Override
    public void onPageShow() {

    }

    @Override
    public void onPageHide() {

    }

    /**
     * 发送评论
     */
    private void sendReview() {
        // The text is trimmed, so input made only of spaces sends nothing.
        String review = et_review.getText().toString().trim();
        if (!TextUtils.isEmpty(review)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("channel_id", mInfo.id);
            if (mReplyItem != null) {
                params.put("pid", mReplyItem.id);
            }
            params.put("info", review);
            getBaseActivity().addPostRequest("http://shop.api.giftshop.example/index.php?m=channel&a=sendComment", params, new OnRequestCallBack() {
                @Override
                public void onComplete(String s) {
                    try {
                        JSONParser<ForumInfo> jsonParser = new JSONParser<>(new TypeToken<ForumInfo>() {
                        }.getType(), s);
                        ForumInfo info = jsonParser.doParse();
                        // After a successful send the first page is reloaded with the dialog
                        // instead of inserting the new comment locally, and the field is reset,
                        // which also clears the reply target.
                        if (info != null) {
                            mLoadType = LOAD_TYPE_FIRST;
                            mPage = 1;
                            getData();
                            clearReview();
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                        // Error code 1000 sends the user to the login screen; other parse errors
                        // are only printed.
                        if (e.getErrorCode() == 1000){
                            getBaseActivity().toLogin();
                        }
                    }
                    if (getBaseActivity().mLoadDialog != null){
                        getBaseActivity().mLoadDialog.dismiss();
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    // A failed send keeps the typed text and reply target, so the user can press
                    // send again.
                    ShowMessage.toastMsg(getActivity(), R.string.network_error);
                    if (getBaseActivity().mLoadDialog != null){
                        getBaseActivity().mLoadDialog.dismiss();
                    }
                }

                @Override
                public void onStart() {
                    if (getBaseActivity().mLoadDialog != null){
                        getBaseActivity().mLoadDialog.show();
                    }
                }
            });
        }
    }


}
