/*
 * An Android screen with one text field that edits either a contact's remark or the current user's
 * nickname, chosen by a boolean intent extra. getIntentData runs before the views are built. It
 * loads a ContcatsInfo, limited to the current user, and a UserInfo from the local ActiveAndroid
 * database by the same id. onCreate then prefills the field from the record that matches the mode,
 * and any text passed in EXTRA_DATA replaces that prefill. Save posts either setMask with the
 * contact id or setUserinfo with the nickname. On a successful reply the matching local record, if
 * found, is updated and saved and the screen finishes; the remark path also returns the text and
 * sends a broadcast.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.UserInfo;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;

import java.util.HashMap;

public class EditMarkActivity extends BaseActivity
{

    /**
     * Bundle key for the record id; it looks up both the contact and the UserInfo, and is sent as
     * uid when saving a remark.
     */
    public static final String EXTRA_ID = "ContactMoreActivity:id";

    /**
     * Bundle key of the boolean mode flag; true edits the nickname, while false or absent edits a
     * contact remark.
     */
    public static final String EXTART_USER = "editmarkactivity:type";

    /**
     * Bundle key for initial text; when non-empty it replaces whatever was prefilled from the
     * database.
     */
    public static final String EXTRA_DATA = "editmarkactivity:data";

    private EditText et_remark;

    private String mId = null;

    private ContcatsInfo mInfo = null;

    private UserInfo mUser = null;

    /**
     * Mode flag read from EXTART_USER; it selects the title, the prefill source and which save
     * method runs.
     */
    private boolean isUser = false;

    public String mData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mark);

        getIntentData();

        addToolBarSupport();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
        final TextView tv_save = (TextView) view.findViewById(R.id.tv_actionbar_right);
        if (isUser)
        {
            tv_title.setText(R.string.edit_remark);
        }
        else
        {
            tv_title.setText(R.string.edit_mask);
        }
        tv_save.setText(R.string.save);
        // In remark mode the save button calls editUserMark; in nickname mode it calls
        // setNickName.
        tv_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isUser)
                {
                    editUserMark();
                }
                else
                {
                    setNickName();
                }
            }
        });

        getSupportActionBar().setCustomView(view);

        et_remark = (EditText) findViewById(R.id.et_edit_mark);
        if (!isUser)
        {
            // When no matching record was found, the field is left as the layout provides it.
            if (mInfo != null)
            {
                if (!TextUtils.isEmpty(mInfo.mask))
                {
                    et_remark.setText(mInfo.mask);
                    // The cursor goes to the end of the prefilled text; a 5-character remark puts
                    // the selection at 5.
                    et_remark.setSelection(mInfo.mask.length());
                }
                else
                {
                    et_remark.setText(null);
                }
            }
        }
        else
        {
            if (mUser != null)
            {
                if (!TextUtils.isEmpty(mUser.nickname))
                {
                    et_remark.setText(mUser.nickname);
                    et_remark.setSelection(mUser.nickname.length());
                }
                else
                {
                    et_remark.setText(null);
                }
            }
        }

        // Applied after the database prefill, so passed-in text wins over the stored value.
        if (!TextUtils.isEmpty(mData))
        {
            et_remark.setText(mData);
            et_remark.setSelection(mData.length());
        }

        // The watcher is added after the prefill, so it reacts only to later edits; from the first
        // edit on, save is enabled only while the field has at least one character.
        et_remark.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.length() > 0)
                {
                    tv_save.setEnabled(true);
                }
                else
                {
                    tv_save.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

    }

    private void getIntentData()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            isUser = bundle.getBoolean(EXTART_USER);
            mId = bundle.getString(EXTRA_ID);
            mData = bundle.getString(EXTRA_DATA);
            // Both lookups run in either mode with the same id, and the contact query is also
            // filtered by the current user's id; executeSingle gives null when no row matches,
            // which the null checks in onCreate and the callbacks handle.
            mInfo = new Select().from(ContcatsInfo.class).where("_id=?", mId).where("uid=?", getCurrentUser().id).executeSingle();
            mUser = new Select().from(UserInfo.class).where("_id=?", mId).executeSingle();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void editUserMark()
    {
        // The remark is trimmed before it is sent and stored, so "  a " becomes "a".
        final String mask = et_remark.getText().toString().trim();
        String url = "http://shop.api.example/index.php?m=times&a=setMask";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", mId);
        params.put("mask", mask);

        addPostRequest(url, params, new OnRequestCallBack()
        {
            @Override
            public void onStart()
            {
                if (mLoadDialog != null)
                    mLoadDialog.show();
            }

            @Override
            public void onComplete(String json)
            {
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();

                try
                {
                    JSONParser.parserHeadOnly(json);
                    // last_edit_mask records the time of this successful edit.
                    last_edit_mask = System.currentTimeMillis();
                    // The local contact is updated and saved only if it was found, but the result
                    // and broadcast are sent either way.
                    if (mInfo != null)
                    {
                        mInfo.mask = mask;
                        setUserHeader(mInfo);
                        mInfo.save();
                    }
                    // The caller gets the trimmed remark under "data", and the broadcast after
                    // finish announces the change to any registered receiver.
                    Bundle bundle = new Bundle();
                    bundle.putString("data", mask);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                    Intent broadcast = new Intent("cn.lannedor.feili.user.edit_remark");
                    sendBroadcast(broadcast);
                } catch (NetReqException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();
                // A network error shows a toast, while a failed reply parsed in onComplete only
                // prints a stack trace and keeps the screen open.
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });

    }

    /**
     * Unlike the remark, the nickname is sent untrimmed and without an id parameter.
     */
    private void setNickName()
    {
        String url = "http://shop.api.example/index.php?m=User&a=setUserinfo";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("nickname", et_remark.getText().toString());

        addPostRequest(url, params, new OnRequestCallBack()
        {
            @Override
            public void onStart()
            {
                if (mLoadDialog != null)
                    mLoadDialog.show();
            }

            @Override
            public void onComplete(String json)
            {
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();

                try
                {
                    JSONParser.parserHeadOnly(json);
                    if (mUser != null)
                    {
                        // The stored nickname is read from the field when the reply arrives, not
                        // captured when the request was sent.
                        mUser.nickname = et_remark.getText().toString();
                        mUser.save();
                    }
                    // Finishes without setting a result, so the caller gets no returned text from
                    // this path.
                    finish();
                } catch (NetReqException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });
    }
}
