/*
 * Base provider: a ClayIntent whose children are the items it shows, driven by a string state
 * machine. state(value) stores the state on a ProviderStateIntent and calls a hook that mostly
 * appends that intent as the last child, so a status panel trails the items, while ready removes
 * it. Search text filters the children into mFilteredChildren, which children() returns while
 * filtered, so list operations then act on the filtered view and super.children() reaches the full
 * list. As a folder, the provider splices its items into the lists of the Providers object's
 * children, right after itself, when expanded, via listItems.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.interfaces.IProvider;
import com.galtalor.obsidian.interfaces.IProviderLoaded;
import com.galtalor.obsidian.messages.ActiveStackChangedMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Predicates;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.view.KeyboardAwareLinearLayout;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.FolderIntent;
import com.galtalor.obsidian.xmlobjects.intents.ProviderStateIntent;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClayProvider extends ClayIntent implements TextWatcher, IProviderLoaded, IProvider {

	public static int PRELOAD_LIMIT = 2;
	
	private boolean mFiltered = false;
	private String mQuery;
	/**
	 * Null until the first filter; children() returns it only while mFiltered is true.
	 */
	protected CopyOnWriteArrayList<ClayObject> mFilteredChildren;
	/**
	 * Either "expanded" or "collapsed"; listItems re-inserts the items only when it is "expanded".
	 */
	private String mUiState = "expanded";
	private AutoCompleteTextView mSearchInput = null;
	/**
	 * One per provider; the state hooks add or remove this very object from the children list.
	 */
	protected ProviderStateIntent	mStateIntent;
	private FolderIntent 			mFolderIntent;
	/**
	 * Static, so shared by every provider: showSearchUI's keyboard listener sets it, and
	 * onActiveStackChanged reads it.
	 */
	private static boolean 			mKeyboardShown = false;
	/**
	 * Set by the first expandOrCollapse before its full load, so onProviderLoaded then replaces
	 * the preloaded items instead of adding to them.
	 */
	private boolean					mLoaded = false;
	
	// Constructor
	public ClayProvider(Context context, ClayParams params,
			ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		// Both helper intents are built from this provider's own params and linked back to it.
		mFolderIntent = new FolderIntent(context, params, ctorVo, line);
		mFolderIntent.provider(this);
		
		mStateIntent = new ProviderStateIntent(context, params, ctorVo, line);
		mStateIntent.provider(this);
	
	}

	// Methods you might override in derived providers
	protected void preloadProviderChildren() {
		
	}
	
	/**
	 * Callers only test for non-null, so a subclass enables search with any non-null value, even
	 * Boolean.FALSE.
	 */
	public Boolean searchable() {
		return(null);
	}
	
	public int queryLimit() {
		return intParam("queryLimit");
	}
	
	public Boolean filtered() {
		// Follows the same convention: TRUE when filtered, null otherwise.
		return mFiltered == true ? new Boolean(true) : null;
	}
	public void filtered(boolean value) {
		mFiltered = value;
	}
	
	public String query() {
		return mQuery;
	}
	
	public void query(String query) {
		mQuery = query;
	}
	
	public CopyOnWriteArrayList<ClayObject> filteredChildren() {
		return mFilteredChildren;
	}
	
	// State Machine stuff
	public String state() {
		return mStateIntent.state();
	}
	
	public void state(String value) {
		// The value is stored before the hook runs, so a hook reading state() sees the new one; an
		// unlisted value is stored but runs no hook.
		mStateIntent.state(value);
		
		if(TextUtils.equals(value, "loading")) {
			loadingState();
		} else if(TextUtils.equals(value, "error")) {
			errorState();
		} else if(TextUtils.equals(value, "empty")) {
			emptyState();
		} else if(TextUtils.equals(value, "ready")) {
			readyState();
		} else if(TextUtils.equals(value, "filtered")) {
			filteredState();
		} else if(TextUtils.equals(value, "filteredEmpty")) {
			filteredEmptyState();
		} else if(TextUtils.equals(value, "remotelySearching")) {
			remotelySearchingState();
		} else if(TextUtils.equals(value, "login")) {
			loginState();
		} else if(TextUtils.equals(value, "refresh")) {
			refreshState();
		} else if(TextUtils.equals(value, "refreshing")) {
			refreshingState();
		} else if(TextUtils.equals(value, "refreshed")) {
			refreshedState();
		} else if(TextUtils.equals(value, "more")) {
			moreState();
		} else if(TextUtils.equals(value, "touch")) {
			touchState();
		}
	}
	
	// Stack state
	@Override
	protected void onActiveStackChanged(ActiveStackChangedMessage msg) {
		super.onActiveStackChanged(msg);
		
		// Acts only when the keyboard is up and this provider has just become the active stack's
		// intent.
		if(mKeyboardShown && msg.active().intent() == this) {
			if(searchable() != null) {
				activity().runOnUiThread(new Runnable() {
		            public void run() {
		            	
		            	if(mSearchInput == null) {
		            		mSearchInput = (AutoCompleteTextView) activity().findViewById(R.id.search_src_text);
		            	}
		            	// Rewrites the box only when its text differs from this provider's query,
		            	// then puts the cursor at the end.
		            	if(mSearchInput != null && !mSearchInput.getText().toString().equals(query())) {
			            	mSearchInput.setText(query());
		            		
			            	if(query() != null) {
			            		mSearchInput.setSelection(query().length());
			            	}
			            	
			            	InputMethodManager inputManager = (InputMethodManager)
			            			activity().getSystemService(Context.INPUT_METHOD_SERVICE);
					  	  
			            	// Restarts input on the view so the keyboard picks up the replaced
			            	// text.
			            	inputManager.restartInput(mSearchInput);
			            	
			            	// Removing first keeps a single registration of this watcher even if
			            	// it was already attached.
			            	mSearchInput.removeTextChangedListener(ClayProvider.this);
			            	mSearchInput.addTextChangedListener(ClayProvider.this);
		            	}
		            }
		        });
			} else {
				// A provider without search became active while the keyboard was up, so the
				// keyboard is hidden.
				activity().runOnUiThread(new Runnable() {
		            public void run() {
		            	AutoCompleteTextView search = (AutoCompleteTextView) activity().findViewById(R.id.search_src_text);
		            	if(search != null) {
		            		InputMethodManager inputManager = (InputMethodManager)
		            			activity().getSystemService(Context.INPUT_METHOD_SERVICE);
				  	  
		            		inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
		            	}
		            }
				});
			}
		}
	}
	
	// ClayIntent	
	@Override
	public CopyOnWriteArrayList<ClayObject> children() {
		// Every caller of children(), such as addStateIntent and onProviderItemLoaded, therefore
		// works on the filtered list while a filter is on.
		return mFiltered ? filteredChildren() : super.children();
	}

	// IProviderLoaded
	public void onProviderLoaded(ArrayList<ClayObject> results) {
		// A null result skips everything but the listener call at the end.
		if(results != null) {
			// An opened folder's own load replaces the items it held, the preloaded ones.
			if(loaded()) {
				// The old items are first taken out of the parent's list, because listItems finds
				// them through children(), which clearChildren then empties.
				listItems(false);
				clearChildren();
			}
			for(ClayObject o:results) {
				// A folder (a child provider) listed here starts closed; a tap on its panel opens it.
				if(o instanceof ClayProvider) ((ClayProvider)o).mUiState = "collapsed";
				// Adds to the full list even while filtered, each item ahead of a trailing state
				// intent.
				super.children().add(getAddIndex(super.children()),o);
			}

			preloadProviderChildren();
			
			// Ready removes the state intent first, so the empty check below counts only items.
			state("ready");
			
			final Providers providers = (Providers)apks().findFirst(Providers.class);
			if(providers != null) {
				providers.notifyComplete(this);
			}
			
			if(children().size() == 0) {
				state("empty");
			}
			
			if(loaded()) listItems(true);
		} 
		
		if(mListener != null) {
			mListener.onContentChanged();
		}

	}
	public void onProviderError(String error) {
		Util.logE(Util.beautify(this) + ".onProviderError : " + error);

		state("error");
	}

	// derived methods may implement different types of loading
		// this default implementation just loads no children
		public void loadContent() {
			// Subclasses call this first, then start their own load, so the loading panel shows
			// meanwhile.
			state("loading");
		}
		
		public void refreshContent() {
			state("refreshing");
		}
		
		// Misc
		@Override
		public int intentType() {
			return 7;
		}
		
		// Search methods
		public void filter(String query) {
			
			// An empty query does nothing here, not even storing the query; onTextChanged sends
			// empty text to clearFilter instead.
			if(isActiveStack() && query != null && query.length() != 0) {
				try {
					query(query);
					
					// Unfiltered first so children() returns the full list: typing "ab" after "a"
					// filters all items, not only the matches for "a".
					filtered(false);
					
					mFilteredChildren = Predicates.filter(children(),new Predicates.Word(query));
					
					filtered(true);
					
					// Once filtered, the state intent that filteredEmpty adds lands in
					// mFilteredChildren.
					if(mFilteredChildren.size() == 0) {
						state("filteredEmpty");
					} else {
						state("filtered");
					}

					final HashMap<String,String> map = new HashMap<String,String>();
					// Logs an analytics event keyed by this provider's id.
					map.put(activity().getString(R.string.flurry_provider_id),id());

					activity().flurry().log(activity().getString(R.string.flurry_filter_stack),map);
					
					// Tells listeners of the content change so the stack is redrawn; any exception
					// in these steps is logged and swallowed.
					apks().broadcastMessage(new IntentContentChangedMessage(this),this);
				} catch (Throwable e) {
					Util.logE("ClayProvider.search :: Exception " + e.getMessage());
					
				}
			}
		}
		
		public void remoteSearch(String query) {
		}
		
		public void refresh() {
			refreshContent();
		}
		
		public void login() {
			
		}
		
		public void more() {
			
		}
		
		/**
		 * Touching the provider's state panel; providers with a screen of their own open it.
		 */
		public void touch() {
			
		}
		
		/**
		 * The result of an activity that this provider started for a result.
		 */
		public void activityForResult(Intent data) {
			
		}
		
		/**
		 * An application package was added or removed.
		 */
		public void onApplicationChanged(Context context, Intent intent, String packageName) {
			
		}
		
		// Null means "no", as with searchable()
		public Boolean refreshable() {
			return(null);
		}
		public Boolean customizable() {
			return(null);
		}
		public Boolean shareable() {
			return(null);
		}
		
		public boolean loaded() {
			return mLoaded;
		}
		public void loaded(boolean value) {
			mLoaded = value;
		}
		
		/**
		 * True when the children were restored from the activity's instance state, so no load is
		 * needed. Children are not kept there, so every load reads its source.
		 */
		public boolean loadFromInstanceState() {
			return false;
		}
		
		/**
		 * Empties the filtered list as well as the full one.
		 */
		public void clearChildren() {
			if(mFilteredChildren != null) {
				mFilteredChildren.clear();
			}
			super.children().clear();
		}
		
		// IProvider: one loaded item, added ahead of a trailing state intent
		public void onProviderItemLoaded(ClayObject item, Bundle state) {
			// Goes into the filtered list while a filter is on.
			children().add(getAddIndex(children()), item);
		}
		
		public void clearFilter() {
			if(isActiveStack()) {
				if(mFilteredChildren != null) {
					mFilteredChildren.clear();
				}
				// Unfiltered before ready, so removeStateIntent then acts on the full list.
				filtered(false);
				query(null);
				state("ready");
				apks().broadcastMessage(new IntentContentChangedMessage(this),this);
			}
		}
		
		public int getAddIndex(final CopyOnWriteArrayList<ClayObject> list) {
			// Keeps the state intent last: [a, b, state] gives 2, [a, b] gives 2, and an empty
			// list gives 0.
			return list.size() > 0 
					&& list.get(list.size() - 1) instanceof ProviderStateIntent 
					? list.size() - 1 : list.size();
		}
		
		// State Methods
		public void loadingState() {
			addStateIntent();
		}
		public void readyState() {
			removeStateIntent();
		}
		public void errorState() {
			addStateIntent();
		}
		public void emptyState() {
			addStateIntent();
		}
		public void remotelySearchingState() {
			
		}
		public void filteredState() {
			
		}
		public void filteredEmptyState() {
			addStateIntent();
		}
		public void loginState() {
			addStateIntent();
		}
		public void refreshState() {
			addStateIntent();
		}
		public void refreshingState() {
			addStateIntent();
		}
		public void refreshedState() {
			addStateIntent();
		}
		public void moreState() {
			addStateIntent();
		}
		
		public void addStateIntent() {
			boolean bFound = false;
			
			// Matched by identity, so the intent is appended only once however many states add it.
			for(ClayObject o:children()) {
				if(o == mStateIntent) {
					bFound = true;
					break;
				}
			}
			
			if(!bFound) {
				children().add(mStateIntent);
			}
		}
		
		public void removeStateIntent() {
			// CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop does not
			// throw.
			for(ClayObject o:children()) {
				if(o == mStateIntent) {
					children().remove(o);
				}
			}
		}
		
		public String loadingTitle() {
			return activity().getResources().getString(R.string.stack_state_loading);
		}
		public String emptyTitle() {
			return activity().getResources().getString(R.string.stack_state_empty);
		}
		public String errorTitle() {
			return activity().getResources().getString(R.string.stack_state_error);
		}
		public String filteredTitle() {
			return(null);
		}
		public String filteredEmptyTitle() {
			return activity().getResources().getString(R.string.stack_state_empty);
		}
		public String remotelySearchingTitle() {
			return(null);
		}
		public String loginTitle() {
			return(null);
		}
		public String refreshTitle() {
			return activity().getResources().getString(R.string.stack_state_refresh);
		}
		public String refreshingTitle() {
			return activity().getResources().getString(R.string.stack_state_refreshing);
		}
		/**
		 * Null here; ClayFeedProvider overrides this one with text chosen by whether new items
		 * arrived.
		 */
		public String refreshedTitle() {
			return(null);
		}
		public String moreTitle() {
			return(null);
		}
		public void touchState() {
			addStateIntent();
		}
		public String touchTitle() {
			return(null);
		}
		
		// -----------------------
		// Search UI
		// -----------------------	
		public String uiState() {
			return mUiState;
		}
		
		public void uiState(String value) {
			// Compares references; a repeated string literal is the same object, so setting the
			// same literal again broadcasts nothing.
			if(mUiState != value) {
				mUiState = value;
				apks().broadcastMessage(new IntentContentChangedMessage(this),this);
			}
		}
		
		public ClayIntent folderIntent() {
			return mFolderIntent;
		}
		
		/**
		 * A tap on this provider's folder panel: its FolderIntent opens or closes it, and while it is
		 * open the provider that lists it shows this folder's items right after it. The first opening
		 * loads all of its items, where the preload gave it only PRELOAD_LIMIT.
		 */
		public void expandOrCollapse() {
			// The flag is set before loadContent so that onProviderLoaded, when this load
			// delivers, sees loaded() and replaces the preloaded items.
			mFolderIntent.expandOrCollapse();
			if(!loaded()) {
				loaded(true);
				loadContent();
			}
			listItems(true);
		}
		
		/**
		 * Takes this folder's items out of the provider that lists it and, when show is true and the
		 * folder is open, puts them back right after the folder.
		 */
		private void listItems(boolean show) {
			// Assumes a Providers object exists. Example: parent [X, this, a, b, Y] with items [a,
			// b] becomes [X, this, Y], then [X, this, a, b, Y] again when expanded.
			for(ClayObject parent : apks().findFirst(Providers.class).children()) {
				final CopyOnWriteArrayList<ClayObject> list = parent.children();
				if(list.contains(this)) {
					list.removeAll(children());
					if(show && "expanded".equals(uiState())) list.addAll(list.indexOf(this) + 1, children());
					activity().renderOnce(this);
				}
			}
		}
		
		public void showSearchUI() {
			activity().runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
						// Runs on the UI thread, and only for a searchable provider on the active
						// stack.
						if(searchable() != null && isActiveStack()) {
							
							final KeyboardAwareLinearLayout searchLayout = (KeyboardAwareLinearLayout) activity().findViewById(R.id.search_bar);
							if(searchLayout != null) {
								searchLayout.setVisibility(View.VISIBLE);
							
								searchLayout.setOnKeyboardVisibleChangedListener(new KeyboardAwareLinearLayout.KeyboardVisibleChangedListener() {

									public void onKeyboardVisibleChanged(boolean keyboardVisible) {
										// The search bar hides when the keyboard does; the static
										// flag records the visibility for onActiveStackChanged.
										if(!keyboardVisible) {
											searchLayout.setVisibility(View.INVISIBLE);
										}
										
										mKeyboardShown = keyboardVisible;
									}

								});
							}
							
							// The text listener is registered once per provider.
							mSearchInput = (AutoCompleteTextView) activity().findViewById(R.id.search_src_text);
							if(mSearchInput != null) {
								mSearchInput.removeTextChangedListener(ClayProvider.this);
								mSearchInput.addTextChangedListener(ClayProvider.this);
								mSearchInput.requestFocus();
								// Restoring the stored query fires onTextChanged, which re-filters
								// only when the text differs from query(), so the same query is
								// not filtered again.
								mSearchInput.setText(query());
								
								if(query() != null) {
									mSearchInput.setSelection(query().length());
								}
								
									
								mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							        @Override
							        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

							        	// Call remote search
							        	remoteSearch(mSearchInput.getText().toString());
							        	
							        	InputMethodManager inputManager = (InputMethodManager)
						    			activity().getSystemService(Context.INPUT_METHOD_SERVICE);
								  	  
						            	inputManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
							            
							            return true;
							        }    

								});
								
							}
								
							InputMethodManager inputManager = (InputMethodManager)
									activity().getSystemService(Context.INPUT_METHOD_SERVICE);
							  	  
							inputManager.showSoftInput(mSearchInput, 0);
						}
	            	} catch(Throwable e) {
	            		// Any exception from the view lookups or the keyboard calls is logged and
	            		// dropped.
	            		Util.logE("ClayProvider.showSearchUI :: Exception - " + e.getMessage());
	            	}
	            }
	        });
		}
		
		// TextWatcher listener
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(searchable() != null && isActiveStack()) {
  			  // Reads the search box rather than s; whitespace-only text such as "  " trims to
  			  // length 0 and clears the filter, and text equal to query() changes nothing.
  			  String searchText = mSearchInput.getText().toString();
  			  
  			  if(TextUtils.getTrimmedLength(searchText) < 1) {
  				  clearFilter();
  			  } else if(searchText != null && !searchText.equals(query())) {
  				  filter(searchText);
  			  }
			}
		}
		
		private boolean isActiveStack() {
			// Assumes a SceneStacks object exists; compares the active stack's intent by identity.
			final SceneStacks sceneStacks = (SceneStacks)apks().findFirst(SceneStacks.class);
			final SceneStack activeStack = sceneStacks.activeStack();
			
			return (activeStack != null && activeStack.intent() == this);
		}
}
