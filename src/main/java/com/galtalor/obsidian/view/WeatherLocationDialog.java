/*
 * Dialog for adding, editing or removing a weather location, typed as 'city, state or country',
 * with live city suggestions. onCreate sets the title and the Remove button from the given
 * location (null when adding), prefills its text when editing, then attaches AutoCompleteAdapter.
 * As the user types, the adapter's Filter calls autoComplete() on a worker thread; it queries an
 * autocomplete web endpoint and keeps only city names, which publishResults stores for getCount
 * and getItem. onClick splits the text at commas and passes the parts to the listener.
 */
package com.galtalor.obsidian.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;

import com.galtalor.R;
import com.galtalor.obsidian.activities.WeatherActivity;
import com.galtalor.obsidian.util.Util;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class WeatherLocationDialog extends Dialog implements View.OnClickListener {
	
	private WeatherLocationDialogListener mListener = null;
	
	/**
	 * Base query URL; autoComplete() appends the URL-encoded input.
	 */
	private static final String AUTOCOMPLETE_API = "http://autocomplete.wunderground.com/aq?query=";
	private Button mCancelButton = null;
	private Button mOkButton = null;
	private Button mRemoveButton = null;
	private AutoCompleteTextView mAutoCompleteView;
	private Context mContext = null;
	
	/**
	 * Location being edited, or null when adding; it decides the title, whether Remove shows, the
	 * prefilled text and which callback OK fires.
	 */
	private WeatherActivity.LocationVo mLocation;
	
	public interface WeatherLocationDialogListener {
		public void onWeatherLocationDialogAdded(Dialog dialog, String city, String stateOrCountry);
		
		public void onWeatherLocationRemoved(Dialog dialog, WeatherActivity.LocationVo vo);
		
		public void onWeatherLocationDialogEdited(Dialog dialog, String city, String stateOrCountry, WeatherActivity.LocationVo vo);
	}
	
	public void setWeatherLocationDialogListener(WeatherLocationDialogListener listener) {
		mListener = listener;
	}
	
	public WeatherLocationDialog(Context context, WeatherActivity.LocationVo vo) {
		super(context);
		
		mContext = context;
		mLocation = vo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_location_dialog);
		setTitle(mLocation != null ? mContext.getString(R.string.weather_edit_location) :  mContext.getString(R.string.weather_add_location));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		mOkButton = (Button) this.findViewById(R.id.okButton);
		mOkButton.setOnClickListener(this);
		
		mRemoveButton = (Button) this.findViewById(R.id.removeButton);
		mRemoveButton.setOnClickListener(this);
		
		mCancelButton = (Button) this.findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		
	    // Autocompletion
	    mAutoCompleteView = (AutoCompleteTextView) this.findViewById(R.id.autocomplete);
	    
	    if (mLocation != null) {
	    	mRemoveButton.setVisibility(View.VISIBLE);
	    	// The adapter is set only after the text is prefilled, so setting the text starts no
	    	// filtering and pops up no suggestions. The height is restored right after.
	    	mAutoCompleteView.setDropDownHeight(0);
	    	// Prefill has the form 'city, stateOrCountry', for example 'Austin, Texas', the same
	    	// shape onClick splits apart.
	    	mAutoCompleteView.setText(new StringBuilder(String.valueOf(mLocation.city())).append(", ").append(mLocation.stateOrCountry()).toString());
	    	mAutoCompleteView.setDropDownHeight(LayoutParams.WRAP_CONTENT);
	    }
	    mAutoCompleteView.setAdapter(new AutoCompleteAdapter(mContext, R.layout.weather_location_list_item));
	    
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == mCancelButton) {
				dismiss();
			} else {
				// Only Cancel works without a listener; OK and Remove do nothing when none is set.
				if (mListener != null) {
					if (v == mOkButton) {
						// Splits at every comma and uses only the first two parts, so 'Paris,
						// Texas, US' gives city 'Paris' and state 'Texas'. With no comma,
						// tokens[1] throws, the catch below logs it and no callback fires.
						String[] tokens = mAutoCompleteView.getText().toString().split(",");
						
			    		String city = tokens[0];
			    		String state = tokens[1];
			    		
			    		city = city.trim();
			    		state = state.trim();
			    		
			    		if (mLocation != null) {
			    			mListener.onWeatherLocationDialogEdited(this, city, state, mLocation);
			    		} else {
			    			mListener.onWeatherLocationDialogAdded(this, city, state);
			    		}
					} else if (v == mRemoveButton) {
						 if (mLocation != null) {
			            	mListener.onWeatherLocationRemoved(this, mLocation);
			            }
					}
				}
				
			}
		} catch (Throwable t) {
			Util.logE("WeatherLocationDialog.onClick() :: EXCEPTION:" + t.toString());
		}
	}

	/**
	 * Called from performFiltering, off the UI thread. URLEncoder turns input 'New York' into
	 * 'New+York'. The \A delimiter makes Scanner return the whole body as one token, which is
	 * parsed as a JSON object, and the name of each RESULTS entry whose type is 'city' is kept.
	 * Returns null when there is no entity or any step fails, including an empty body where next()
	 * throws. Returns an empty list when no entry is a city.
	 */
	private ArrayList<String> autoComplete(String input) {
        ArrayList<String> resultList = null;
        HttpClient httpclient = null;
        InputStream instream = null;

        try {
            httpclient = new DefaultHttpClient();
            
           
            StringBuilder builder = new StringBuilder(AUTOCOMPLETE_API);

			builder.append(URLEncoder.encode(input, "UTF-8"));
            
            

            HttpGet httpget = new HttpGet(builder.toString());
            HttpResponse httpResponse = httpclient.execute(httpget);
            
            HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				instream = entity.getContent();
				String result = new Scanner( instream, "UTF-8" ).useDelimiter("\\A").next();
			    
				JSONObject jsonObject  = new JSONObject(result);
				
				
				instream.close();
				
				JSONArray array = jsonObject.getJSONArray("RESULTS");
				resultList = new ArrayList<String>(array.length());
	            for (int i = 0; i < array.length(); i++) {
	            	String type = array.getJSONObject(i).getString("type");
	            	// Only cities are offered as suggestions.
	            	if (!TextUtils.isEmpty(type) && TextUtils.equals(type, "city")) {
	            		resultList.add(array.getJSONObject(i).getString("name"));
	            	}
	            }
				
			}
        } catch (Throwable t) {
        	
        } finally {
        	// Runs on every path: it closes the stream even when parsing threw before the explicit
        	// close, and it shuts down the client's connections.
        	IOUtils.closeQuietly(instream);
        	if (httpclient != null) {
        		httpclient.getConnectionManager().shutdown();
        	}
        }

        return resultList;
    }
	
	/**
	 * Keeps suggestions in its own resultList instead of ArrayAdapter's storage, so getCount and
	 * getItem are overridden to read it; they give 0 and null until the first filter result
	 * arrives.
	 */
	private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public AutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
        	int result = 0;
        	if (resultList != null) {
        		result = resultList.size();
        	}
        	
            return result;
        }

        @Override
        public String getItem(int index) {
        	String result = null;
        	// A missing list or an out-of-range index yields null instead of throwing.
        	if ((resultList != null) && (index >= 0) && (index < resultList.size())) {
        		result = resultList.get(index);
        	}
        	
            return result;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. performFiltering runs on a worker thread and
            // publishResults on the UI thread, so resultList is replaced only on the UI thread.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint or a failed lookup leaves values null and count 0.
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        ArrayList<String> list = autoComplete(constraint.toString());
                        
                        // Assign the data to the FilterResults
                        if (list != null) {
                        	filterResults.values = list;
                        	filterResults.count = list.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (constraint != null && results != null) {
                        // A failed lookup stores null here, so getCount falls to 0.
                        resultList = (ArrayList<String>) results.values;
                    }
                    // A count of 0 invalidates the adapter; otherwise its observers are told that
                    // the data changed.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }
	}

 	
}
