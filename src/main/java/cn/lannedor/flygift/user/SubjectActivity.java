/*
 * Shows subjects in a pull-to-refresh list backed by a MultiplePageLoader. The loader is given the
 * endpoint, the refresh layout and the list, parses responses as MultipleDataInfo of SubjectInfo,
 * and has a setAdapter hook that refreshes the view. initView must run first because onCreate
 * reads mLoader right after it. onResume loads when the loader holds no data and otherwise
 * refreshes. Tapping a row opens ArticleActivity with that subject's id and name.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.SubjectAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.SubjectInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 类描述：Subject 列表
 */
public class SubjectActivity extends BaseActivity {

    private ListView lv_subject = null;
    private MultiplePageLoader<SubjectInfo> mLoader = null;
    private SwipeRefreshLayout mSRL = null;

    private SubjectAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);
        initView();
        // The list first gets an adapter over whatever the loader holds now; setSubjectAdapter
        // installs mAdapter in its place the first time it runs.
        lv_subject.setAdapter(new SubjectAdapter(getActivity(), mLoader.getData()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null data means nothing has been loaded yet, so the first resume triggers a load and
        // later resumes only refresh the view.
        if (mLoader != null) {
            if (mLoader.getData() == null) {
                mLoader.load();
            } else {
                setSubjectAdapter();
            }
        }
    }

    private void initView(){
        addToolBarSupport();
        getSupportActionBar().setTitle(R.string.subject_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        lv_subject = (ListView) findViewById(R.id.lv_subject);
        mSRL = (SwipeRefreshLayout) findViewById(R.id.srl_subject_activity);
        mLoader = new MultiplePageLoader<SubjectInfo>(getActivity(),
                "http://shop.api.example/index.php?m=Socketv2&a=getSpecList", mSRL, lv_subject) {
            @Override
            public void setAdapter(ArrayList<SubjectInfo> data) {
                setSubjectAdapter();
            }

            @Override
            public Type getTypeToken() {
                // Responses are parsed as a MultipleDataInfo page wrapping SubjectInfo items.
                return new TypeToken<MultipleDataInfo<SubjectInfo>>() {
                }.getType();
            }
        };
        lv_subject.setOnItemClickListener(itemClickListener);

    }

    private void setSubjectAdapter(){
        // Built once from the loader's list and then reused, so later refreshes rely on that same
        // list being updated.
        if(mAdapter == null){
            mAdapter = new SubjectAdapter(getActivity(),mLoader.getData());
            lv_subject.setAdapter(mAdapter);
        }else {
            mAdapter.notifyDataSetChanged();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read from the list's current adapter, so this works whichever adapter is
            // installed; a row whose item is null is ignored.
            SubjectInfo info = (SubjectInfo) parent.getAdapter().getItem(position);
            if (info != null) {
                Bundle bundle = new Bundle();
                bundle.putString("article_activity:id", info.id);
                bundle.putString("article_activity:name", info.name);
                toActivity(ArticleActivity.class, bundle);
            }
        }
    };
}
