/*
 * Fills a feed with Facebook wall posts or friends by sending FQL requests through
 * AsyncFacebookRunner and turning the JSON replies into intent children. loadContent takes the
 * activity's Facebook object, restores the saved token from shared preferences, registers the
 * session listeners once per instance and calls doLoad. doLoad picks the wall or friends request
 * from the facebookRequestType param, or sets the "login" state when the session is not valid. The
 * request listeners move the provider through its states, notify the parent Providers object and
 * add items until they meet one the feed already contains. login passes the Facebook object,
 * activity and permissions to FacebookLoginActivity through static fields that are cleared after
 * each read.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.FacebookLoginActivity;
import com.galtalor.obsidian.activities.FacebookSessionEvents;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.FacebookFriendsIntent;
import com.galtalor.obsidian.xmlobjects.intents.FacebookWallIntent;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFacebook and mAsyncRunner are static, so every FacebookProvider instance shares the last
 * session and runner that any instance's loadContent set.
 */
public class FacebookProvider extends ClayFeedProvider{
	
	/**
	 * Sent to the login activity through FacebookLoginBridge in login().
	 */
	String[] mPermissions = new String[]{
		"read_stream",
		"publish_stream"	
	};
	/**
	 * Selects whether new items go into mFilteredChildren or into children(); it starts false, and
	 * nothing shown here changes it.
	 */
	private boolean mSearching = false;
	private Context mContext = null;
	/*Facebook Sdk Variable*/
	public static Facebook mFacebook = null;
	public static AsyncFacebookRunner mAsyncRunner = null;
	/**
	 * Null until the first loadContent; this lets the session listeners be added only once per
	 * instance.
	 */
	private FbAPIsAuthListener mAuthListener = null;
	
	/**
	 * Class constructor
	 * 
	 * @param inContext
	 *            : Reference to application state information
	 * @param inClayParams
	 *            : Reference to the custom attributes assigned in the layout
	 * @param inConstructorVo
	 *            : Reference to various default components inherited by
	 *            ClayObject
	 */
	public FacebookProvider( Context inContext, 
			 				ClayParams  inClayParams, 
			 				ConstructorVo inConstructorVo, 
			 				Integer inInt ) throws Exception {
		super(inContext, inClayParams, inConstructorVo, inInt);
		mContext = inContext;
	}
	
	
	/**
	 * Requires mAsyncRunner, which loadContent sets. If building the JSON fails, the catch
	 * swallows the error and no request is sent.
	 */
	public void requestUserWall(){
  	    try {
	        Bundle params = new Bundle();
			
			JSONObject jsonFQL = new JSONObject( );
			// query1 returns the people the user is connected to, and query2 uses "#query1" to
			// keep only stream posts from those people. WallRequestListener reads the two result
			// sets by position, 0 and 1.
			jsonFQL.put("query1", "SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT target_id FROM connection WHERE source_id=me())");
			jsonFQL.put("query2", "SELECT post_id, source_id, message, description, permalink " +
					" FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() ) " +
					"AND source_id IN (SELECT uid FROM #query1)");
			
			// The multiquery method takes every named query as a single JSON string in the
			// "queries" parameter.
			params.putString("method", "fql.multiquery");
			params.putString("queries", jsonFQL.toString());
		
			mAsyncRunner.request(null, params, new WallRequestListener());
	     
		} catch (JSONException e) {}
	}
	
	/**
	 * Asks for the friends of the current user, ordered by name, as one flat FQL result that
	 * FriendsRequestListener parses as a JSON array. Like the wall request, it needs mAsyncRunner
	 * from loadContent.
	 */
	public void requestUserFriends(){
		String query = "SELECT uid, pic_square, first_name, last_name, profile_url FROM user WHERE uid in (select uid2 from friend where uid1=me()) ORDER BY name";
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", query);
		mAsyncRunner.request(null, params, new FriendsRequestListener());
	}
	
	public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener {
		
		/**
		 * Runs when the reply arrives. It sets the state, notifies the parent, then builds one
		 * FacebookFriendsIntent per friend and inserts each one at getAddIndex. Any parse or
		 * runtime failure sets the "error" state.
		 */
		public void onComplete(final String response, final Object state) {
	        	String firstName;
	        	String lastName;
	        	String id;
	        	String imageLink;
	        	String profileUrl;
	        	boolean containsLatestRecord;
	        	FacebookFriendsIntent friendsIntent;
	        	 
	        	try{
	                JSONArray jsonArray = new JSONArray(response);
	                int len = jsonArray.length();
	                
					// A refresh that was started by refreshContent ends as "refreshed"; every
					// other completed load ends as "refresh".
					if (TextUtils.equals(state(), "refreshing"))
		    				state("refreshed");
		    			else
		    				state("refresh");
					
	                if ( len != 0 ) {
	                	
	                	// The first Providers object in apks() is told the load is done, even
	                	// before any items are added; an empty reply skips this and goes to
	                	// "empty".
	                	Providers parent = (Providers) apks().findFirst(Providers.class);
			    		if ( parent != null )
			    			parent.notifyComplete(FacebookProvider.this);
						
			    		JSONObject profilesJson = null;
	                	for (int i=0; i<len; i++) {
	                		profilesJson = jsonArray.getJSONObject(i);
	                		id = profilesJson.getString("uid");
	               		 	firstName = profilesJson.getString("first_name");
	               			lastName = profilesJson.getString("last_name");
	               			imageLink = profilesJson.getString("pic_square");
	               			profileUrl = profilesJson.getString("profile_url");
	               			if ( profileUrl != null ) {
       						    profileUrl = profileUrl.replace("http://www.", "http://m.");
	                		}
	               			
	               			friendsIntent = new FacebookFriendsIntent( mContext,
		               				 								   new ClayParams(),
		               				 								   new ConstructorVo(activity(), apks(), scene()), 
		               				 								   -1);
	               			friendsIntent.id(id);
	               			friendsIntent.intentId(id);
	               			friendsIntent.firstName(firstName);
	               			friendsIntent.lastName(lastName);
	               			friendsIntent.imageLink(imageLink);
	               			
	               			friendsIntent.link(profileUrl);
	               			
	               			// The reply is read from newest to oldest, so the first friend already
	               			// in the feed stops the loop, and no later records are added.
	               			containsLatestRecord = feedContains(friendsIntent);
	               			
	               			if (containsLatestRecord){
	               				break;
	               			}
	               			
	        				// Both lists insert at the position getAddIndex gives, so new items
	        				// keep their place ahead of items that were added earlier.
	        				if ( mSearching ) {
	               				mFilteredChildren.add(getAddIndex(mFilteredChildren), friendsIntent);
	               			} else {
	               				children().add(getAddIndex(children()), friendsIntent);
	               			}
	                	}
	                } else {
	                	// A reply with no rows leaves the parent un-notified and sets only the
	                	// "empty" state.
	                	state("empty");
	                }
	        	}catch(JSONException e){
	        		Util.logE("FacebookProvider.WallRequestListener JSONException :: "+e.getMessage());
	        		state("error");
	        	}catch(Throwable t){
	        		Util.logE("FacebookProvider.WallRequestListener :: "+t.getMessage());
	        		state("error");
	        	}
	       	
			
		}

		/**
		 * Each transport or API failure callback only sets "error"; the exception is not logged
		 * and the parent is not notified.
		 */
		public void onIOException(IOException e, Object state) {
			state("error");
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			state("error");
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			state("error");
		}

		public void onFacebookError(FacebookError e, Object state) {
			state("error");
		}
	}
	
	public class WallRequestListener implements AsyncFacebookRunner.RequestListener {
			
			/**
			 * Parses the multiquery reply: element 0 holds the people and element 1 holds the
			 * posts. It joins each post to its author by uid and adds the post unless it is a
			 * duplicate, has no text or is already in the feed.
			 */
			public void onComplete(final String response, final Object state) {
				String name;
		        String source;
		        String sourcePicture;
		        String message;
		        String story;
		        String link;
		        String id;
		        String postId;
		        JSONObject profilesJson = null;
		        JSONObject commentsJson = null;
		        FacebookWallIntent facebookWallIntent = null;
		        boolean containsLatestRecord;
		        // Tracks the post ids already handled in this reply, so a post_id that appears
		        // twice is added only once.
		        ArrayList<String> postedIds = new ArrayList<String>(50);
		        
		        try{
		        	
		        	Util.logLN("---------------------------FACEBOOK:: Wall data :"+response);
		        	JSONArray jsonArray = new JSONArray(response);	        	
		            // optJSONArray returns null when "fql_result_set" is missing, and the
		            // following length() then throws, which the Throwable catch turns into
		            // "error".
		            JSONArray profiles   = jsonArray.getJSONObject(0).optJSONArray("fql_result_set");
		            JSONArray comments   = jsonArray.getJSONObject(1).optJSONArray("fql_result_set");
		    		
		    		int profilesLen = profiles.length();
		    		int commentsLen = comments.length();
		    		
		    		if (TextUtils.equals(state(), "refreshing"))
	    				state("refreshed");
	    			else
	    				state("refresh");
		    		
		    		Providers parent = (Providers) apks().findFirst(Providers.class);
		    		if ( parent != null )
		    			parent.notifyComplete(FacebookProvider.this);
		    		
		    		// Posts are built only when both result sets have rows; if either is empty,
		    		// the state is set to "empty", although the parent has already been notified
		    		// above.
		    		if ( profilesLen != 0 && commentsLen != 0 ){
				        for (int i=0; i<commentsLen; i++) {
				        	
				        	// A new intent is created for every post row, before the duplicate
				        	// check, so rows that are skipped simply drop it.
				        	facebookWallIntent = new FacebookWallIntent( mContext, 
				        		 								   	new ClayParams(), 
				                								   	new ConstructorVo(activity(), apks(), scene()), 
				                								   	-1);
				        	
				        	commentsJson = comments.getJSONObject(i);
				        	
				        	postId = commentsJson.getString("post_id");
				        	
				        	if ( !postedIds.contains( postId ) ) {
				        		postedIds.add(postId);
				        		
				        		source = commentsJson.getString("source_id");
					        	message = commentsJson.getString("message");
					        	link = commentsJson.getString("permalink");
					        	
					        	if ( link != null ) {
					    		    link = link.replace("http://www.", "http://m.");
					        	}
					        	
					        	// The text falls back to description when message is empty or the
					        	// literal "null"/"NULL". If both are empty, the post is skipped by
					        	// continue, but its id stays in postedIds.
					        	if ( message.compareTo("") != 0 &&
					        			 message.compareTo("null") != 0 &&
					        			 message.compareTo("NULL") != 0)
					        		 facebookWallIntent.message(message);
					        	else {
					        		story = commentsJson.getString("description");
					        		if (story.compareTo("") != 0 &&
					        				story.compareTo("null") != 0 &&
					        				story.compareTo("NULL") != 0)
					        		facebookWallIntent.message(story);
					        		else
					        			continue;
					        	}
					        	facebookWallIntent.postId(postId);
					        	facebookWallIntent.intentId(postId);
					        	facebookWallIntent.sourceId(source);
					        	
			    		        facebookWallIntent.link(link);
					        	// Finds the first person whose uid equals the post's source_id. If
					        	// none matches, the post keeps no source name or picture.
					        	for (int j=0; j<profilesLen; j++) {
					        		profilesJson = profiles.getJSONObject(j);
					        		id = profilesJson.getString("uid");
					        		
					        		if ( source.compareTo(id) != 0 )
					        			continue;
					        		name = profilesJson.getString("name");
					        		sourcePicture = profilesJson.getString("pic_square");
					        		
					        		facebookWallIntent.sourceName(name);
						        	facebookWallIntent.imageLink(sourcePicture);
						        	break;
					        	}
					        	
					        	// As with friends, reaching a post that is already in the feed
					        	// stops the whole loop, so only newer posts are added.
					        	containsLatestRecord = feedContains(facebookWallIntent);
		               			
		               			if (containsLatestRecord){
		               				break;
		               			}
		               			
		        				if ( mSearching ) {
		               				mFilteredChildren.add(getAddIndex(mFilteredChildren), facebookWallIntent);
		               			} else {
		               				children().add(getAddIndex(children()), facebookWallIntent);
		               			}
				        	}
				        }
		    		} else {
		    			state("empty");
		    		}
		        }catch(JSONException e){
		        	Util.logE("FacebookProvider.WallRequestListener JSONException :: "+e.getMessage());
		        	state("error");
		        }catch(Throwable t){
		        	Util.logE("FacebookProvider.WallRequestListener :: "+t.getMessage());
		        	state("error");
		        }
		        
			}

			public void onIOException(IOException e, Object state) {
				state("error");
			}

			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				state("error");
			}

			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				state("error");
			}

			public void onFacebookError(
					FacebookError e, Object state) {
				state("error");
			}	
		}
	
	/**
	 * The state goes to "loading" first. If the activity has no Facebook object yet, nothing else
	 * happens and the state stays "loading".
	 */
	@Override
	public void loadContent(){
		state("loading");
		if (ClayActivity.facebook() != null) {
			
			mFacebook = ClayActivity.facebook();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			// The token and expiry are copied from shared preferences into the shared Facebook
			// object before doLoad checks isSessionValid; the boolean result is ignored here.
			restore(mFacebook, mContext);
			// The first load adds the pair of session listeners.
			if (mAuthListener == null) {
				mAuthListener = new FbAPIsAuthListener();
				FacebookSessionEvents.addAuthListener(mAuthListener);
				FacebookSessionEvents.addLogoutListener(new FbAPIsLogoutListener());
			}
			doLoad();
		}
	}
	
	/**
	 * If no load has ever set the static mFacebook, this performs a full load. Otherwise it skips
	 * re-reading the session and marks "refreshing", which the listeners turn into "refreshed".
	 */
	@Override
	public void refreshContent(){
		if (mFacebook == null) {
			loadContent();
			return;
		}
		state("refreshing");
		doLoad();
	}
	
	/**
	 * Depends on mFacebook being set by loadContent. A facebookRequestType other than 0 or 1 sends
	 * no request and leaves the state unchanged.
	 */
	public void doLoad(){
		if (mFacebook.isSessionValid()) {
			switch(intParam("facebookRequestType")){
			case 0:
				requestUserWall();
				break;
			case 1:
				requestUserFriends();
			}
		} else {
			// Without a valid session, the provider shows its login state and still notifies the
			// parent, so the parent does not wait for a reply that will never come.
			state("login");
			Providers parent = (Providers) apks().findFirst(Providers.class);
    		if ( parent != null )
    			parent.notifyComplete(FacebookProvider.this);
		}
	}
	
	/**
	 * On success it reports the login and reloads through doLoad; on Facebook or dialog errors it
	 * reports the message and sets "error".
	 */
	public final class LoginDialogListener implements Facebook.DialogListener {
		
		public void onComplete(Bundle values) {
			FacebookSessionEvents.onLoginSuccess();
			doLoad();
		}
		
		public void onFacebookError(FacebookError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
			state("error");
		}
		    
		public void onError(DialogError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
			state("error");
		}
		    
		/**
		 * Cancelling is reported as a login error, but the provider's state is not changed.
		 */
		public void onCancel() {
			FacebookSessionEvents.onLoginError("Action Canceled");
		}
	}
	
	/**
	 * Registered once per instance in loadContent. A later successful authentication reloads
	 * through doLoad, and a failed one sets "error".
	 */
	public class FbAPIsAuthListener implements FacebookSessionEvents.AuthListener {

        public void onAuthSucceed() {
        	doLoad();
        }

        public void onAuthFail(String error) {
        	state("error");
        }
    }

    /**
     * Both callbacks are empty, so a logout does not change this provider's state or items.
     */
    public class FbAPIsLogoutListener implements FacebookSessionEvents.LogoutListener {
        public void onLogoutBegin() {
        	
        }
        
        public void onLogoutFinish() {
        	
        }
    }
	
	/**
	 * Restores the saved session into the given Facebook object
	 * 
	 * @param session
	 * @param context
	 * @return whether the restored session is valid
	 */
	public static boolean restore(Facebook session, Context context) {
        // The token defaults to null and the expiry to 0 when nothing has been saved, so the
        // session is then reported according to the SDK's own validity check on those values.
        SharedPreferences savedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString("access_token", null));
        session.setAccessExpires(savedSession.getLong("expires_in", 0));
        return session.isSessionValid();
    }
	
	/**
	 * Passes objects to FacebookLoginActivity, which is started by an Intent and so cannot receive
	 * them as constructor arguments. Each getter returns its value and clears it, so a second read
	 * returns null until the value is set again.
	 */
	public static class FacebookLoginBridge {
		private static ClayActivity activity;
		private static Facebook facebook;
		private static String[] permissions;
		
		public static void setActivity(ClayActivity obj ) {
			activity = obj;
		}
		
		/**
		 * The value is read once and then cleared, so the static field does not keep the activity
		 * after it has been handed over.
		 */
		public static ClayActivity getActivity() {
			ClayActivity curActivity = activity;
			activity = null;
			return curActivity;
		}
		
		public static void setFacebook(Facebook obj ) {
			facebook = obj;
		}
		
		public static Facebook getFacebook() {
			Facebook curFacebook = facebook;
			facebook = null;
			return curFacebook;
		}		
		
		public static void setPermissions(String[] obj ) {
			permissions = obj;
		}
		
		public static String[] getPermissions() {
			String[] curPermissions = permissions;
			permissions = null;
			return curPermissions;
		}		
	}	
	

	/**
	 * All three bridge values are set before startActivity, so they are in place by the time the
	 * login activity reads them.
	 */
	@Override
	public void login(){
		 Intent intent = new Intent();
		 intent.setClass(activity(), FacebookLoginActivity.class );
		 FacebookLoginBridge.setFacebook(mFacebook);
		 FacebookLoginBridge.setActivity(activity()); 
		 FacebookLoginBridge.setPermissions(mPermissions);
		 activity().startActivity( intent );
	}
	
	/**
	 * Tells the framework this feed does not support search.
	 */
	@Override
	public Boolean searchable() {
		return new Boolean(false);
	}
	
	/**
	 * The title for the login state comes from string resources, so it follows the device
	 * language.
	 */
	@Override
	public String loginTitle() {
		return activity().getResources().getString(R.string.stack_state_facebook_login);
	}
}
