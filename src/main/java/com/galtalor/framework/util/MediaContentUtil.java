/*
 * Searches one of two remote title-lookup services and turns each hit into a ClaystoneMediaIntent,
 * reporting progress through one shared OnMediaContenttListener. pullTitle checks the title,
 * replaces counts below 1 with 10, and hands off to a per-provider inner object, which cancels its
 * previous request, builds the query URL, starts an AsyncConnection and fires onStart. Each inner
 * Connection's processResult parses the HTTP response into a status array, firing onItem per
 * parsed entry, and onPostExecute maps that array to onError or onSuccess. Both providers share
 * the one listener, so every callback carries the PROVIDER_ constant. close and closeAll cancel
 * requests in flight.
 */
package com.galtalor.framework.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.obsidian.util.XmlUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Provides integration with various web API's to pull video content.
 *
 */
public class MediaContentUtil {
	
	/**
	 * Provider ids accepted by pullTitle and close and passed back as the first argument of every
	 * listener callback.
	 */
	public final static int PROVIDER_ROTTEN_TOMATOES = 0;
	public final static int PROVIDER_FREE_COVERS = 1;
	
	/**
	 * Single listener shared by both providers; while it is null, every callback is skipped.
	 */
	private OnMediaContenttListener mOnMediaContentListener = null;
	
	private RottenTomatoesObject mRottenTomatoesObject = null;
	private FreeCoversObject mFreeCoversObject = null;
	private static MediaContentUtil mInstance = null;
	/**
	 * Creates the shared instance on first call; the constructor stays public, so separate
	 * instances with their own listeners can also exist.
	 */
	public static MediaContentUtil getInstance() {
		if (mInstance == null)
			mInstance = new MediaContentUtil();
		return mInstance;
	}
	
	public MediaContentUtil() {
		mRottenTomatoesObject = new RottenTomatoesObject();
		mFreeCoversObject = new FreeCoversObject();
	}
	
	/**
	 * Stops any current web service calls and prevents the MediaContentListener 
	 * callbacks from further being invoked for that provider
	 * 
	 */
	public void close(int provider) {
		// An unknown provider id only logs; nothing is cancelled.
		switch(provider) {
			case PROVIDER_ROTTEN_TOMATOES:
				if (mRottenTomatoesObject != null)
					mRottenTomatoesObject.close();
				break;
			case PROVIDER_FREE_COVERS:
				if (mFreeCoversObject != null)
					mFreeCoversObject.close();
				break;
			default:
				Util.logE("MediaContentUtil.close() :: [provider] must be one of PROVIDER_ values");
				break;
		}
	}
	
	/**
	 * Cancels both providers in turn, each through the same null-checked path as close.
	 */
	public void closeAll() {
		close(PROVIDER_ROTTEN_TOMATOES);
		close(PROVIDER_FREE_COVERS);
	}
	
	/**
	 * Sets the callback listener for various events of this utility class
	 * 
	 */
	public void setOnMediaContentListener(OnMediaContenttListener listener) {
		mOnMediaContentListener = listener;
	}
	
	/**
	 * Searches the given provider by title and reports the parsed entries
	 * through the listener.
	 * 
	 * @param provider Must be one of PROVIDER_ values (indicates provider to use)
	 * @param title
	 * @param numberOfResults values below 1 fall back to 10
	 */
	public void pullTitle(int provider, String title, int numberOfResults) {
		// A null or empty title logs and returns before any request or callback.
		if (TextUtils.isEmpty(title)) {
			Util.logE("MediaContentUtil.pullImdbByTitle() :: [title] can't be empty or null");
			return;
		}
		
		// A count of 0 or -5 becomes 10; only the PROVIDER_ROTTEN_TOMATOES URL uses the count, the
		// other provider's URL ignores it.
		if (numberOfResults < 1)
			numberOfResults = 10;
			
		switch(provider) {
			case PROVIDER_ROTTEN_TOMATOES:
				if (mRottenTomatoesObject != null)
					mRottenTomatoesObject.pullTitle(title, numberOfResults);
				break;
			case PROVIDER_FREE_COVERS:
				mFreeCoversObject.pullTitle(title, numberOfResults);
				break;
			default:
				Util.logE("MediaContentUtil.pullTitle() :: [provider] must be one of PROVIDER_ values");
				break;
		}
		
		
	}

	/**
	 * Interface definition for callbacks invoked by MediaContentUtil while a
	 * title search runs and when it returns a result
	 * 
	 */
	public interface OnMediaContenttListener extends EventListener {
		
		/**
		 * Invoked right before async task begins, allows various UI updates
		 * such as showing a progress dialog
		 * 
		 */
		public void onStart(int connectionSourceType, String query);
		
		/**
		 * Invoked when the async task processing encountered and error
		 * 
		 */
		public void onError(int connectionSourceType, String err, Throwable exception);
			
		/**
		 * Invoked when the async task finished with results
		 * 
		 */
		public void onSuccess(int provider, ArrayList<ClaystoneMediaIntent> results);
		
		/**
		 * Invoked from within the async task for each item that is parsed from
		 * the remote api result 
		 *
		 */
		public void onItem(int provider, ClaystoneMediaIntent intent);
		
	}
	

	/**
	 * Collects cover search hits into mList as the XML parser reports them through onFeedItem,
	 * then hands that same list to onSuccess. mList is reused and cleared by the next pullTitle,
	 * so a listener that keeps results must copy them.
	 */
	private class FreeCoversObject implements XmlUtil.OnFeedItemListener {
		private Connection mConnection = null;
		private XmlUtil mXmlUtil = null;
		private ArrayList<ClaystoneMediaIntent> mList = null;
		private String mTitle;
		
		public FreeCoversObject() {
			mXmlUtil = new XmlUtil();
			mXmlUtil.setOnFeedItemListener(this);
			mList = new ArrayList<ClaystoneMediaIntent>();
		}
		
		public void pullTitle(String title, int numberOfResults) {
			// Runs close and clear under the same lock onFeedItem uses, so an item from the old
			// search cannot be added while the list is being emptied.
			synchronized (this) {
				close();
				mList.clear();
			}
			
			mTitle = title;
			
			// The one-argument URLEncoder.encode uses the platform default encoding; spaces become
			// plus signs.
			String url = "http://www.freecovers.net/api/search/" 
					+ URLEncoder.encode(mTitle);
			
			mConnection = new Connection();
			mConnection.execute(new AsyncConnectionInfo(
				url, AsyncConnection.Methods.get, null, null, null, null));
			
			// onStart fires after execute has been called, with the full request URL as the query
			// argument.
			if (mOnMediaContentListener != null)
				mOnMediaContentListener.onStart(PROVIDER_FREE_COVERS, url);
		}
		
		public void close() {
			// Only a live connection is cancelled and dropped; an already cancelled one stays
			// referenced until the next pullTitle replaces it.
			if (mConnection != null && mConnection.isCancelled() == false) {
				mConnection.cancel(true);
				mConnection = null;
			}
		}

		@Override
		public void onFeedItem(XmlUtil xmlUtilInstance, Bundle bundle) {
			// Items arriving after cancellation are ignored before any work is done.
			if (mConnection != null && mConnection.isCancelled() == true)
				return;
			
			if (bundle == null)
				return;
			
			// The thumbnail value becomes the intent's path, and the whole raw bundle is copied in
			// as extras as well.
			ClaystoneMediaIntent intent = new ClaystoneMediaIntent();
			intent.setId(bundle.getString("id"));
			intent.setPath(bundle.getString(XmlUtil.FeedItemData.thumbnails.getName()));
			intent.setTitle(bundle.getString(XmlUtil.FeedItemData.titles.getName()));
			intent.putExtras(bundle); // set all the raw bundled data as intent extras as well
			
			synchronized (this) {
				Connection current = mConnection;
				// Drops items whose connection was replaced or cancelled, or that came from a
				// parser other than the current connection's own, so a late item from an earlier
				// search never enters the fresh list.
				if (current == null || current.isCancelled() || current.mParser != xmlUtilInstance)
					return;
				if (mList != null)
					mList.add(intent);
			}
			
			// onItem is called outside the lock so listener code cannot hold up the list.
			if (mOnMediaContentListener != null)
				mOnMediaContentListener.onItem(PROVIDER_FREE_COVERS,intent);
		}
			
		private class Connection extends AsyncConnection {	
			
			@Override
			protected Object[] processResult(HttpResponse response) {
				HttpEntity entity = response.getEntity();
				
				if (entity == null) {
					return new Object[] {Status.error,
						"MediaContentUtil.FreeCoversObject.Connection.processResult() :: Returned remote data is null", null};
				} else {
					try {
						// keep a bytearrayinputstream copy of the results so if its
						// an error we can display it better, we can read obe 
						// once and then reset
						InputStream[] streams = XmlUtil.cloneInputStream(entity.getContent(), 2);
						String rawString = XmlUtil.readInputStream(streams[0], "UTF-8");
						int statusCode = response.getStatusLine().getStatusCode();
						// Any status other than 200 is an error, with the body text appended when
						// there is one.
						if (statusCode != 200) {
							String errorString = "MediaContentUtil.FreeCoversObject.Connection.processResult() :: Returned HTTP status code='" 
									+ statusCode + "' should be only '200'";
							
							if (TextUtils.isEmpty(rawString) == false)
								errorString += " :: " + rawString;
								
							return new Object[] {Status.error, errorString, null};
						} else {
							if (TextUtils.isEmpty(rawString))
								return new Object[] {Status.error,
									"MediaContentUtil.FreeCoversObject.Connection.processResult() :: Returned remote data is null", null};
							// check whether the service answered with an error element
							if (rawString.contains("<err code=")) {
								// Only the first err tag's text is reported; if none is extracted,
								// get(0) throws and the outer catch returns that exception
								// instead.
								ArrayList<String> list = mXmlUtil.getHtmlTagSubstrings(rawString, "err");
								String text = list.get(0);
								return new Object[] {Status.error,
									"MediaContentUtil.FreeCoversObject.Connection.processResult() :: " + text, null};
							}
								
							// Pairs each output key with the element name or path handed to
							// getFeed; cover[0] paths fill the front-cover keys and cover[1] paths
							// the back-cover keys.
							Bundle bundle = new Bundle();
							bundle.putString("id","id");
							bundle.putString(XmlUtil.FeedItemData.titles.getName(),"name");
							bundle.putString(XmlUtil.FeedItemData.authors.getName(),"uploader");
							bundle.putString(XmlUtil.FeedItemData.dates.getName(),"added");
							bundle.putString(XmlUtil.FeedItemData.categories.getName(),"category");
							bundle.putString(XmlUtil.FeedItemData.thumbnails.getName(),"image");
							bundle.putString("frontCoverType","covers//cover[0]//type");
							bundle.putString("frontCoverWidth","covers//cover[0]//width");
							bundle.putString("frontCoverHeight","covers//cover[0]//height");
							bundle.putString("frontCoverFileSize","covers//cover[0]//filesize");
							bundle.putString("frontCoverUrl","covers//cover[0]//url");
							bundle.putString("frontCoverTumbnail","covers//cover[0]//thumbnail");
							bundle.putString("frontCoverPreview","covers//cover[0]//preview");
							bundle.putString("backCoverType","covers//cover[1]//type");
							bundle.putString("backCoverWidth","covers//cover[1]//width");
							bundle.putString("backCoverHeight","covers//cover[1]//height");
							bundle.putString("backCoverFileSize","covers//cover[1]//filesize");
							bundle.putString("backCoverUrl","covers//cover[1]//url");
							bundle.putString("backCoverTumbnail","covers//cover[1]//thumbnail");
							bundle.putString("backCoverPreview","covers//cover[1]//preview");
							// Routes this connection's parser output to the outer onFeedItem,
							// whose guard matches against this same mParser.
							mParser.setOnFeedItemListener(FreeCoversObject.this);
							// Parses the second stream copy, using title as the item element
							// argument.
							mParser.getFeed(streams[1], null, "title", bundle);
							
							// onPostExecute ignores this stream and reports mList, which
							// onFeedItem filled during parsing.
							return new Object[] {Status.result, streams[1]};
						}
					} catch (Exception e) {
						// Any failure, including the empty err list, is reported with its
						// exception so onError receives a Throwable.
						return new Object[] {Status.error, e.toString(), e};
					}
				}
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				Status status = (Status)result[0];
				
				// memoryError is reported exactly like error; result[2] may be null, so onError's
				// exception argument can be null.
				switch(status) {
					case error:
					case memoryError:
						if (mOnMediaContentListener != null)
							mOnMediaContentListener.onError(PROVIDER_FREE_COVERS, result[1].toString(), (Throwable)result[2]);
						break;
					case result:
						if (mOnMediaContentListener != null)
							mOnMediaContentListener.onSuccess(PROVIDER_FREE_COVERS, mList);
						break;
				}
			}
			
			/**
			 * Each connection owns its own parser, which is what lets onFeedItem tell current
			 * items from stale ones.
			 */
			private final XmlUtil mParser = new XmlUtil();
		}
	}
	
	/**
	 * Searches the JSON movie service, then enriches each movie with a second per-movie detail
	 * request, building every intent inside processResult rather than through a parser callback.
	 */
	private class RottenTomatoesObject {
		/**
		 * Appended both to the search URL and to each movie's detail URL.
		 */
		private static final String KEY = "YOUR_ROTTEN_TOMATOES_API_KEY";
		/**
		 * Detail links are followed only when they point at this host.
		 */
		private static final String API_HOST = "api.rottentomatoes.com";
		private Connection mConnection = null;
		private String mTitle = null;
		private int mNumberOfResults;
		
		/**
		 * Unlike the cover provider, no list is kept here; cancelling the old request is the only
		 * cleanup needed.
		 */
		public void pullTitle(String title, int numberOfResults) {
			close();
			mTitle = title;
			mNumberOfResults = numberOfResults;
			
			// For title "Star Wars" and 5 results this yields
			// page=1&page_limit=5&apikey=KEY&q=Star+Wars.
			String url = "http://api.rottentomatoes.com/api/public/v1.0/movies.json?page=1" +
					"&page_limit=" + mNumberOfResults + "&apikey=" + KEY +
					"&q=" + URLEncoder.encode(mTitle);
			mConnection = new Connection();
			mConnection.execute(new AsyncConnectionInfo(
					url, AsyncConnection.Methods.get, null, null, null, null));
			
			if (mOnMediaContentListener != null)
				mOnMediaContentListener.onStart(PROVIDER_ROTTEN_TOMATOES, url);
			
		}
		
		public void close() {
			if (mConnection != null && mConnection.isCancelled() == false) {
				mConnection.cancel(true);
				mConnection = null;
			}
		}
		
		/**
		 * Accepts only http or https with a case-insensitive host match, so an ftp link or any
		 * other host returns false and no detail request is made.
		 */
		private boolean isApiUrl(URL url) {
			String protocol = url.getProtocol();
			return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
					&& API_HOST.equalsIgnoreCase(url.getHost());
		}
		
		private class Connection extends AsyncConnection {	
			@SuppressWarnings("unchecked")
			@Override
			protected Object[] processResult(HttpResponse response) {
				HttpEntity entity = response.getEntity();
				
				if (entity == null) {
					return new Object[] {Status.error,
						"MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: Returned remote data is null", null};
				} else {
					try {
						// The whole body is read as UTF-8 before the status is checked, so the
						// error message can include it.
						String rawString = XmlUtil.readInputStream(entity.getContent(), "UTF-8");
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode != 200) {
							String errorString = "MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: Returned HTTP status code='" 
									+ statusCode + "' should be only '200'";
							
							if (TextUtils.isEmpty(rawString) == false)
								errorString += " :: " + rawString;
							
							return new Object[] {Status.error, errorString, null};
						} else {
							if (TextUtils.isEmpty(rawString))
								return new Object[] {Status.error,
									"MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: No data found", null};
							
							try {
								// Gson with a raw map class yields untyped nested maps, lists and
								// numbers, which the casts below rely on.
								LinkedHashMap<String, Object> resultsMap = 
										(LinkedHashMap<String, Object>)new Gson().fromJson(rawString, LinkedHashMap.class);
								
								ArrayList<LinkedHashMap<String, Object>> movies = 
									(ArrayList<LinkedHashMap<String, Object>>)resultsMap.get("movies");
								 
								// A missing or empty movies array is reported as no data rather
								// than an empty success.
								if (movies == null || movies.size() < 1)
									return new Object[] {Status.error,
										"MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: No data found", null};
								
								ArrayList<ClaystoneMediaIntent> list = new ArrayList<ClaystoneMediaIntent>();
								
								int count = movies.size();
								String temp = null;
								LinkedHashMap<String, Object> movie = null;
								HashMap<String, String> releaseDates = null;
								HashMap<String, String> posters = null;
								HashMap<String, HashMap<String, String>> links = null;
								HashMap<String, Object> ratings = null;
								ArrayList<HashMap<String, String>> directors = null;
								ArrayList<HashMap<String, String>> cast = null;
								ClaystoneMediaIntent intent = null;
								for(int ii=0;ii<count;ii++) {
									// Checked once per movie, so cancellation stops the loop early
									// and only the movies already built are kept.
									if (isCancelled())
										break;
									movie = movies.get(ii);
									releaseDates = (HashMap<String,String>) movie.get("release_dates");
									posters = (HashMap<String,String>) movie.get("posters");
									ratings = (HashMap<String,Object>) movie.get("ratings");
									cast = (ArrayList<HashMap<String, String>>) movie.get("abridged_cast");
									
									links = (HashMap<String,HashMap<String,String>>) movie.get("links");
									// Reset per movie so one without a usable self link does not
									// inherit the previous movie's directors.
									directors = null;
									String self = (links != null && links.containsKey("self"))
											? String.valueOf(links.get("self")) : null;
									// Makes one extra blocking request per movie with an API_HOST
									// self link; a failure here jumps to the inner catch and
									// discards the whole batch.
									if (self != null && isApiUrl(new URL(self))) {
										URL url = new URL(self + "?apikey=" + KEY);
										URLConnection conn = url.openConnection();
										conn.connect();
										// read the input from the open URL
										String input = XmlUtil.readInputStream(conn.getInputStream(), "UTF-8");
										
										HashMap<String, Object> movieDetails = 
											(HashMap<String, Object>)new Gson().fromJson(input, HashMap.class);
									
										// Directors come only from the detail response, not from
										// the search result.
										directors = (ArrayList<HashMap<String, String>>) movieDetails.get("abridged_directors");
									}
									
									intent = new ClaystoneMediaIntent();
									if (movie.containsKey("title"))
										intent.setTitle(movie.get("title").toString());
									if (movie.containsKey("synopsis"))
										intent.mDescription = movie.get("synopsis").toString();
									
									// Theater date wins over dvd; with neither, the release field
									// is left unset.
									if (releaseDates != null && releaseDates.size() > 0) {
										if (releaseDates.containsKey("theater"))
											intent.mReleased = releaseDates.get("theater");
										else if (releaseDates.containsKey("dvd"))
											intent.mReleased = releaseDates.get("dvd");
									}
									
									// Takes the first present size in the order original,
									// detailed, profile, and the bitmap is fetched here for every
									// movie before the next one starts.
									if (posters != null && posters.size() > 0) {
										temp = null;
										if (posters.containsKey("original"))
											temp = posters.get("original");
										else if (posters.containsKey("detailed"))
											temp = posters.get("detailed");
										else if (posters.containsKey("profile"))
											temp = posters.get("profile");
										
										if (TextUtils.isEmpty(temp) == false)
											intent.setBitmap(BitmapUtil.getImageBitmap(temp));
									}
									
									// Gson reads JSON numbers as Double, so a runtime of 121
									// becomes "121.0".
									if (movie.containsKey("runtime"))
										intent.mRuntime = "" + movie.get("runtime");
									
									if (movie.containsKey("mpaa_rating"))
										intent.mRated = "" + movie.get("mpaa_rating");
									
									// Audience score wins over critics score, with the same Double
									// formatting, so 85 becomes "85.0".
									if (ratings != null && ratings.size() > 0) {
										if (ratings.containsKey("audience_score"))
											intent.mRating = "" + ratings.get("audience_score");
										else if (ratings.containsKey("critics_score"))
											intent.mRating = "" + ratings.get("critics_score");
									}
									
									// Joins cast names with commas and strips the trailing one:
									// names A and B give "A,B," then "A,B"; if no entry has a
									// name, the field stays empty.
									if (cast != null && cast.size() > 0) {
										intent.mActor = "";
										for (HashMap<String, String> map : cast) {
											if (map.containsKey("name"))
												intent.mActor += map.get("name") + ",";
										}
										
										if (intent.mActor.length() > 0)
											intent.mActor = intent.mActor.substring(0,
												intent.mActor.length() - 1);
									}
									
									if (directors != null && directors.size() > 0) {
										intent.mDirector = "";
										for (HashMap<String, String> map : directors) {
											if (map.containsKey("name"))
												intent.mDirector += map.get("name") + ",";
										}
										
										if (intent.mDirector.length() > 0)
											intent.mDirector = intent.mDirector.substring(0,
												intent.mDirector.length() - 1);
									}

									list.add(intent);
									// onItem fires for each movie while processing is still
									// running, before onSuccess; after cancellation items are
									// still added to the list but no longer reported.
									if (mOnMediaContentListener != null && !isCancelled())
										mOnMediaContentListener.onItem(PROVIDER_ROTTEN_TOMATOES, intent);
							
								}
								
								// An empty list, such as after cancelling before the first movie,
								// is reported as an error.
								if (list.size() > 0)
									return new Object[] {Status.result, list};
								else
									return new Object[] {Status.error,
										"MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: No data found", null};
							} catch (Exception e) {
								// Any parse, cast or detail-request failure is logged and reported
								// as no data, without passing the exception on.
								Util.logE("MediaContentUtil.RottenTomatoesConnection.processResult() :: EXCEPTION:" + e.toString());
								return new Object[] {Status.error,
									"MediaContentUtil.RottenTomatoesObject.Connection.processResult() :: No data found", null};
							}
						}
						
					
					} catch (Exception e) {
						// Failures reading the body or status line do carry their exception to
						// onError.
						return new Object[] {Status.error, e.toString(), e};
					}	
				}
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				// On success result[1] is the list built in processResult, unlike the cover
				// provider which reports its shared list.
				Status status = (Status)result[0];
				
				switch(status) {
					case error:
					case memoryError:
						if (mOnMediaContentListener != null)
							mOnMediaContentListener.onError(PROVIDER_ROTTEN_TOMATOES, result[1].toString(), (Throwable)result[2]);
						break;
					case result:
						if (mOnMediaContentListener != null)
							mOnMediaContentListener.onSuccess(PROVIDER_ROTTEN_TOMATOES, (ArrayList<ClaystoneMediaIntent>)result[1]);
						break;
				}
			}
		}
	}	
}
