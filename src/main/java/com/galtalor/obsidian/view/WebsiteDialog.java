package com.galtalor.obsidian.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.galtalor.R;
import com.galtalor.obsidian.activities.WebsitesActivity;
import com.galtalor.obsidian.util.Util;

public class WebsiteDialog extends Dialog implements View.OnClickListener {
	
	private WebsiteDialogListener mListener = null;
	private Button mCancelButton = null;
	private Button mOkButton = null;
	private Button mRemoveButton = null;
	private EditText mTitleEdit = null;
	private EditText mUrlEdit = null;
	private Context mContext = null;
	
	
	/**
	 * Bookmark being edited, or null when adding; it is passed back as it is in the edit and
	 * remove callbacks.
	 */
	private WebsitesActivity.WebsiteVo mWebsite;
	
	public interface WebsiteDialogListener {
		public void onWebsiteDialogAdded(Dialog dialog, String title, String url);
		
		public void onWebsiteRemoved(Dialog dialog, WebsitesActivity.WebsiteVo vo);
		
		public void onWebsiteDialogEdited(Dialog dialog, String title, String url, WebsitesActivity.WebsiteVo vo);
	}
	
	public void setWebsiteDialogListener(WebsiteDialogListener listener) {
		mListener = listener;
	}
	
	public WebsiteDialog(Context context, WebsitesActivity.WebsiteVo vo) {
		super(context);
		
		mContext = context;
		mWebsite = vo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website_dialog);
		setTitle(mWebsite != null ? mContext.getString(R.string.website_edit_bookmark) :  mContext.getString(R.string.websites_add_bookmark));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		mOkButton = (Button) this.findViewById(R.id.okButton);
		mOkButton.setOnClickListener(this);
		
		mRemoveButton = (Button) this.findViewById(R.id.removeButton);
		mRemoveButton.setOnClickListener(this);
		
		mCancelButton = (Button) this.findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		
		mTitleEdit = (EditText) this.findViewById(R.id.title);
		mUrlEdit = (EditText) this.findViewById(R.id.url);
		
		if (mWebsite != null) {
			mTitleEdit.setText(mWebsite.title());
			mUrlEdit.setText(mWebsite.url());
			// Remove is shown only for an existing bookmark, and onClick also checks mWebsite
			// before it fires onWebsiteRemoved.
			mRemoveButton.setVisibility(View.VISIBLE);
		} else {
			mUrlEdit.setText("http://");
		}
	}


	@Override
	public void onClick(View v) {
		try {
			if (v == mCancelButton) {
			    
                dismiss();
            } else {
            	if (mListener != null) {
	            	// Both fields are read for every click except Cancel, Remove included, and
	            	// passed on as typed, with no trimming or URL check.
	            	String title = mTitleEdit.getText().toString();
	            	String url = mUrlEdit.getText().toString();
	            	
	            	if (v == mOkButton) {
	            		if (mWebsite != null) {
	            			mListener.onWebsiteDialogEdited(this, title, url, mWebsite);
	            		} else {
	            			mListener.onWebsiteDialogAdded(this, title, url);
	            		}
	            	} else if (v == mRemoveButton) {
	            		if (mWebsite != null) {
	            			mListener.onWebsiteRemoved(this, mWebsite);
	            		}
	            	}
            	}
            	
            }
		} catch (Throwable t) {
			// An exception from a view or the listener is logged and not rethrown, so the click
			// just ends.
			Util.logE("WebsiteDialog.onClick() :: EXCEPTION:" + t.toString());
		}
	}

 	
}
