/*
 * Dialog for adding, editing or removing a feed that is either a plain RSS URL or a keyword
 * search. The feed passed in (null when adding) decides the title, the prefilled text and whether
 * Remove shows, while customGoogle decides whether the field holds keywords or a URL. OK becomes
 * onFeedEdited or onFeedAdded with a built URL, and Remove becomes onFeedRemoved; only Cancel
 * dismisses here.
 */
package com.galtalor.obsidian.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.activities.CustomFeedsActivity;
import com.galtalor.obsidian.util.Util;

public class AddFeedDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Search URL template; %s takes the comma-joined keywords from keywords(), URI-encoded with
	 * the commas kept.
	 */
	private static final String GOOGLE_URL = "http://news.google.com/news?q=%s&output=rss";
	
	private AddFeedDialogListener mListener = null;
	private Button mCancelButton = null;
	private Button mOkButton = null;
	private Button mRemoveButton = null;
	private EditText mTitleEdit = null;
	private EditText mUrlEdit = null;
	private Context mContext = null;
	/**
	 * True when the field holds search keywords instead of a feed URL; it drives the label, the
	 * input type and the OK path, while the edit title follows the feed's own google() flag.
	 */
	private boolean mCustomGoogle;
	
	private CustomFeedsActivity.FeedVo mCurrentVo;
	
	public interface AddFeedDialogListener {
		public void onFeedAdded(Dialog dialog, String title, String url, String keywords, boolean google);
		
		public void onFeedRemoved(Dialog dialog, String id);
		
		public void onFeedEdited(Dialog dialog, String title, String url, String keywords, boolean google, String oldId);
	}
	
	public void setAddFeedDialogListener(AddFeedDialogListener listener) {
		mListener = listener;
	}
	
	public AddFeedDialog(Context context, CustomFeedsActivity.FeedVo currentVo, boolean customGoogle) {
		super(context);
		
		mContext = context;
		mCurrentVo = currentVo;
		mCustomGoogle = customGoogle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_feed_dialog);
		String resource = null;
		if (mCurrentVo != null) {
			if (mCurrentVo.google()) {
				resource = mContext.getString(R.string.custom_feed_edit_google);
			} else {
				resource = mContext.getString(R.string.custom_feed_edit_rss);
			}
		} else {
			if (mCustomGoogle) {
				resource = mContext.getString(R.string.custom_feeds_google);
			} else {
				resource =  mContext.getString(R.string.custom_feeds_rss);
			}
		}
		setTitle(resource);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		TextView urlOrKeywordTitle = (TextView) findViewById(R.id.urlOrKeywordTitle);
		if (urlOrKeywordTitle != null) {
			urlOrKeywordTitle.setText(mCustomGoogle ? R.string.custom_feed_dialog_keywords : R.string.custom_feed_url);
		}
		
		mOkButton = (Button) this.findViewById(R.id.okButton);
		mCancelButton = (Button) this.findViewById(R.id.cancelButton);
		mRemoveButton = (Button) this.findViewById(R.id.removeButton);
		
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mRemoveButton.setOnClickListener(this);
		
		mTitleEdit = (EditText) this.findViewById(R.id.title);
		mUrlEdit = (EditText) this.findViewById(R.id.urlOrKeyword);
		if (mCurrentVo != null) {
			mTitleEdit.setText(mCurrentVo.title());
			// An edited keyword feed shows its stored keywords, not the URL built from them.
			mUrlEdit.setText(mCurrentVo.google() ?  mCurrentVo.keywords() : mCurrentVo.url());
			mRemoveButton.setVisibility(View.VISIBLE);
		} else {
			if (!mCustomGoogle) {
				// Only a new RSS feed starts with the scheme prefilled; the keyword field starts
				// empty.
				mUrlEdit.setText("http://");
			}
		}
		
		// Keyword mode uses plain text input, and URL mode adds the URI variation.
		mUrlEdit.setInputType(mCustomGoogle ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == mCancelButton) {
			    
                dismiss();
            } else {
            	
            	if (v == mOkButton) {
            		String url = null;
            		if (mCustomGoogle) {
            			// Example: typing 'solar power' gives 'solar,power' from keywords();
            			// Uri.encode leaves the comma as it is, so the query becomes
            			// q=solar,power.
            			url = String.format(GOOGLE_URL, Uri.encode(keywords(), ","));
            		} else {
            			url = mUrlEdit.getText().toString();
            		}
            		
            		if (mListener != null) {
            			if (mCurrentVo != null) {
            				// Edits also pass the existing feed's id; in URL mode keywords() is
            				// null, so the listener receives null keywords.
            				mListener.onFeedEdited(this, mTitleEdit.getText().toString(), url, keywords(), mCustomGoogle, mCurrentVo.id());
            			} else {
            				mListener.onFeedAdded(this, mTitleEdit.getText().toString(), url, keywords(), mCustomGoogle);
            			}
            		}
            	} else if (v == mRemoveButton) {
            		// Remove fires only for an existing feed, matching the button being shown only
            		// when editing.
            		if ((mListener != null) && (mCurrentVo != null)) {
            			mListener.onFeedRemoved(this, mCurrentVo.id());
            		}
            	}
            }
		} catch (Throwable t) {
			// An exception from a view or listener is logged and not rethrown, so the click simply
			// ends.
			Util.logE("AddFeedDialog.onClick :: Exception " + t.getMessage());
		}
	}

	/**
	 * Returns the field text with each space turned into a comma, so 'a  b' with two spaces gives
	 * 'a,,b'; returns null in URL mode.
	 */
	private String keywords() {
		String result = null;
		if (mCustomGoogle) {
			result = (mUrlEdit.getText().toString()).replace(" ", ",");
		}
		return result;
	}
 	
}
