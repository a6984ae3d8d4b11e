// Stand-in for MaterialSearchView: a search bar (back, text, voice, clear) over a list of suggestions.
package com.search.material.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.obnenor.fans.mall.R;

public class MaterialSearchView extends FrameLayout {
    /** The request code of the speech screen's result, which the fragment handles. */
    private static final int REQUEST_VOICE = 9999;

    private final EditText mSearchText;
    private final ImageButton mVoiceButton;
    private final ImageButton mEmptyButton;
    private final ListView mSuggestions;
    private ListAdapter mAdapter;
    private OnQueryTextListener mOnQueryTextListener;
    private SearchViewListener mSearchViewListener;
    private Fragment mFragment;
    private String mHintVoice;
    private String mOldQuery = "";
    private boolean mIsSearchOpen;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int barHeight = Math.round(56 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton upButton = button(context, R.id.action_up_btn, R.drawable.abc_ic_ab_back_material, "Back");
        mSearchText = new EditText(context);
        mSearchText.setId(R.id.searchTextView);
        mSearchText.setSingleLine(true);
        mSearchText.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchText.setBackgroundColor(Color.TRANSPARENT);
        mSearchText.setTextColor(Color.BLACK);
        mSearchText.setHintTextColor(Color.GRAY);
        mVoiceButton = button(context, R.id.action_voice_btn, R.drawable.abc_ic_voice_search_api_material, "Voice search");
        mEmptyButton = button(context, R.id.action_empty_btn, R.drawable.abc_ic_clear_material, "Clear");
        bar.addView(upButton, new LinearLayout.LayoutParams(barHeight, barHeight));
        bar.addView(mSearchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mVoiceButton, new LinearLayout.LayoutParams(barHeight, barHeight));
        bar.addView(mEmptyButton, new LinearLayout.LayoutParams(barHeight, barHeight));
        mSuggestions = new ListView(context);
        mSuggestions.setId(R.id.suggestion_list);
        mSuggestions.setBackgroundColor(Color.WHITE);
        mSuggestions.setVisibility(GONE);
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        column.addView(mSuggestions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        upButton.setOnClickListener(v -> closeSearch());
        mEmptyButton.setOnClickListener(v -> mSearchText.setText(null));
        mVoiceButton.setOnClickListener(v -> onVoiceClicked());
        mSearchText.setOnEditorActionListener((v, actionId, event) -> {
            onSubmitQuery();
            return true;
        });
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                showButtons(text);
                // Typing only reports the change here; the suggestion adapter is never filtered,
                // unlike the library, which runs a Filterable adapter's filter on each change and
                // shows the suggestions it finds.
                if (mOnQueryTextListener != null && !TextUtils.equals(text, mOldQuery)) {
                    mOnQueryTextListener.onQueryTextChange(text);
                }
                mOldQuery = text;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showButtons("");
        setVisibility(GONE);
    }

    private static ImageButton button(Context context, int id, int icon, String description) {
        ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setImageResource(icon);
        button.setColorFilter(Color.DKGRAY);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        return button;
    }

    /** Clear shows while there is text; voice shows while there is none and a speech screen exists. */
    private void showButtons(String text) {
        boolean empty = text.length() == 0;
        mEmptyButton.setVisibility(empty ? GONE : VISIBLE);
        boolean voice = !getContext().getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        mVoiceButton.setVisibility(empty && voice ? VISIBLE : GONE);
    }

    /** A blank query is not submitted; a listener answering false closes the search. */
    private void onSubmitQuery() {
        CharSequence query = mSearchText.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (mOnQueryTextListener == null || !mOnQueryTextListener.onQueryTextSubmit(query.toString())) {
                closeSearch();
            }
        }
    }

    private void onVoiceClicked() {
        if (mFragment != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, mHintVoice);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            mFragment.startActivityForResult(intent, REQUEST_VOICE);
        }
    }

    public void setHint(String hint) {
        mSearchText.setHint(hint);
    }

    /** The prompt the speech screen shows. */
    public void setHintVoice(String hint) {
        mHintVoice = hint;
    }

    /** The fragment that starts the speech screen and gets its result. */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mSuggestions.setOnItemClickListener(listener);
    }

    public ListView getListView() {
        return mSuggestions;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mSuggestions.setAdapter(adapter);
    }

    /** Shows the list when it has rows. */
    public void showSuggestions() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mSuggestions.setVisibility(VISIBLE);
        }
    }

    public void dismissSuggestions() {
        mSuggestions.setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    public void showSearch() {
        if (mIsSearchOpen) {
            return;
        }
        mSearchText.setText(null);
        // The view appears at once in this stub, unlike the library, whose showSearch animates it
        // in by default.
        setVisibility(VISIBLE);
        mSearchText.requestFocus();
        mIsSearchOpen = true;
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!mIsSearchOpen) {
            return;
        }
        mSearchText.setText(null);
        dismissSuggestions();
        mSearchText.clearFocus();
        setVisibility(GONE);
        mIsSearchOpen = false;
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }
}
