/*
 * Builds a video browsing screen from a fixed in-code catalogue of movies, TV series and episodes,
 * with a row of category tiles above a list. Picking a category filters the catalogue into the
 * shared item list. Opening a movie or series from the list swaps it for a detail panel and stores
 * that entry as the current item. The series panel's season buttons and the movie play button read
 * that stored item: a season reloads the list with its episodes, and playing an episode or movie
 * hands its path to the video activity. Listener bodies route memory errors and other throwables
 * to the Stabilizer singleton.
 */
package com.galtalor.apps.richvideos;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ClaystoneGridView;

import java.util.ArrayList;

public class ShowRichVideosActivity extends BaseActivity
{
	/**
	 * Backing list for the category grid adapter, refilled from Categories.values() by
	 * loadCategories, so position 0 is always the featured tile.
	 */
	private ArrayList<Categories> mCategories = new ArrayList<Categories> ();
	/**
	 * Backing list for the current list adapter; loadListView and loadSeason clear and refill it
	 * before each new adapter is set.
	 */
	private ArrayList<Items> mItems = new ArrayList<Items> ();
	/**
	 * Last movie or series opened from the list; stays set while its episodes are listed, so the
	 * season and play listeners can check its type.
	 */
	private Items mItem = null;
	private ClaystoneGridView mCategoriesGrid = null;
	private ListView mListView = null;
	private View mMovieView = null;
	private View mSeriesView = null;
	private TextView mTitleText = null;
	/**
	 * Holds the six season buttons in season1..season6 order; updateSeriesUI fills them by index,
	 * so this order decides which button shows which season.
	 */
	private ArrayList<Button> mSeasonButtons = new ArrayList<Button> ();
	
	/*
		Categories
	*/
	private enum Categories
	{
		featured ("Featured", R.drawable.richvideos_category_featured, true),
		tv ("TV", R.drawable.richvideos_category_tv, false),
		movies ("Movies", R.drawable.richvideos_category_movies, false),
		search ("Search", R.drawable.richvideos_category_search, false),
		local ("Local", R.drawable.richvideos_category_local, false),
		preferences ("Prefs", R.drawable.richvideos_category_preferences, false);

		private String mTitle;
		private int mIcon;
		private boolean mIsSelected;

		Categories (String title, int icon, boolean is_selected)
		{
			this.mTitle = title;
			this.mIcon = icon;
			this.mIsSelected = is_selected;
		}

		public void setSelected (boolean value)
		{
			this.mIsSelected = value;
		}
	}
	
	/*
		Types
	*/
	private enum Type
	{
		MOVIE,
		TV_SERIES,
		TV_EPISODE,
		FEATURED
	}

	/*
		Item
	*/
	private interface Item
	{
		public Type getType ();
		public int getIcon ();
		public String getTitle ();
		public String getSubtitle ();
		public int getStars ();
		public String getSynopsis ();
		public String getActors ();
		public String getDirector ();
		public String getPath ();
		public int getSeason ();
		public Items getSeries ();
		public boolean getFeatured ();
	}

	/*
		Items
	*/
	private enum Items implements Item
	{
		dark_knight (Type.MOVIE, R.drawable.rich_video_thumb_the_dark_knight, "The Dark Knight", "2008 R 152 min", 4, "Batman, Gordon and Harvey Dent are forced to deal with the chaos unleashed by an anarchist mastermind known only as the Joker, as he drives each of them to their limits.", "Christian Bale, Heath Ledger and Aaron Eckhart.", "Christopher Nolan.", "/mnt/sdcard/Video/Movies/The Dark Knight.avi", 0, null, true),
		lion_king (Type.MOVIE, R.drawable.rich_video_thumb_lion_king, "The Lion King", "1994 G 89 min", 5, "Tricked into thinking he killed his father, a guilt ridden lion cub flees into exile and abandons his identity as the future King.", " Matthew Broderick, Jeremy Irons and James Earl Jones", "Roger Allers, Rob Minkoff", "/mnt/sdcard/Video/Movies/The Lion King.m4v", 0, null, true),
		star_trek (Type.MOVIE, R.drawable.rich_video_thumb_star_trek, "Star Trek", "2009 R 136 min", 4, "A chronicle of the early days of James T. Kirk and his fellow USS Enterprise crew members.", "Chris Pine, Zachary Quinto and Simon Pegg", "J.J. Abrams", "/mnt/sdcard/Video/Movies/Star Trek.avi", 0, null, false),
		just_go_with_it (Type.MOVIE, R.drawable.rich_video_thumb_just_go_with_it, "Just Go With It", "2011 PG 117 min", 1, "Danny Maccabee (Adam Sandler) is a successful plastic surgeon in Los Angeles who feigns unhappy marriages to get women, after having been heartbroken on his wedding day 20 years ago.", "Adam Sandler, Jennifer Aniston, Dan Patrick, Nicole Kidman.", "Dennis Dugan.", "/mnt/sdcard/Video/Movies/Just Go With It.m4v", 0, null, false),
		modern_family (Type.TV_SERIES, R.drawable.rich_video_thumb_modern_family, "Modern Family", "2009-2011 PG 48 Episodes", 4, "This mockumentary explores the many different types of a modern family through the stories of a gay couple, comprised of Mitchell and Cameron, and their daughter Lily, a straight couple, comprised of Phil and Claire, and their three kids, Haley, Alex, and Luke, and a multi-ethnic couple, which is comprised of Jay and Gloria, and their son Manny.", "Eric Stonestreet, Ty Burrell, Sofia Vergara, Jesse Tyler Ferguson, Julie Bowen, Ed O'Neill, Ariel Winter, Nolan Gould, Sarah Hyland, Rico Rodriguez", "Christopher Lloyd and Steven Levitan", null, 0, null),
		modern_family_s2_ep02 (Type.TV_EPISODE, R.drawable.rich_video_thumb_modern_family, "The Kiss", "September 29, 2010", 4, null, null, null, "/mnt/sdcard/Video/TV Shows/Modern Family.s02e02.The Kiss.m4v", 2, modern_family, true),
		modern_family_s2_ep03 (Type.TV_EPISODE, R.drawable.rich_video_thumb_modern_family, "Earthquake", "October 6, 2010", 4, null, null, null, "/mnt/sdcard/Video/TV Shows/Modern Family.s02e03.Earthquake.m4v",2, modern_family, false),
		bachelorette (Type.TV_SERIES, R.drawable.rich_video_thumb_bachelorette, "The Bachelorette", "PG May 23, 2011 \u00d0 August 1, 2011", 4, "Ashley Hebert couldn't admit she was in love with Bachelor Brad Womack - and it might have cost her the final rose - but that's all in the past. The energetic and vivacious Hebert, is ready to start a new life with a soul mate she might soon meet in the seventh edition of The Bachelorette.", "Ashley Hebert, J.P. Rosenbaum, and Ben Flajnik", "Ken Fuchs", null, 0, null, false),
		bachelorette_s7_ep5 (Type.TV_EPISODE, R.drawable.rich_video_thumb_bachelorette, "Season 7, Episode 5", "Originally aired: June 20, 2011", 4, null, null, null, "/mnt/sdcard/Video/TV Shows/The Bachelorette.s07e05.Episode 5.avi", 7, bachelorette, true),
		bachelorette_s7_ep6 (Type.TV_EPISODE, R.drawable.rich_video_thumb_bachelorette, "Season 7, Episode 6", "Originally aired: June 27, 2011", 4, null, null, null, "/mnt/sdcard/Video/TV Shows/The Bachelorette.s07e06.Episode 6.avi", 7, bachelorette, false),
		top_gear (Type.TV_SERIES, R.drawable.rich_video_thumb_top_gear, "Top Gear", "PG 26 June 2011 \u00d0 31 July 2011", 5, "Top Gear is a BAFTA and Emmy award winning British television series about motor vehicles, primarily cars. It began in 1977 as a conventional motoring magazine show. Over time, and especially since a relaunch in 2002, it has developed a quirky, humorous style. The show is currently presented by Jeremy Clarkson, Richard Hammond and James May, and has featured three different test drivers known as The Stig", "Jeremy Clarkson, Richard Hammond, James May", "Brian Klein", null, 0, null, false),
		top_gear_s17_ep1 (Type.TV_EPISODE, R.drawable.rich_video_thumb_top_gear, "50th Birthday of the Jaguar E-type", "26 June 2011", 5, null, null, null, "/mnt/sdcard/Video/TV Shows/Top Gear.S17E01.avi", 17, top_gear, true),
		top_gear_s17_ep2 (Type.TV_EPISODE, R.drawable.rich_video_thumb_top_gear, "The team travel to Italy", "3 July 2011", 5, null, null, null, "/mnt/sdcard/Video/TV Shows/Top Gear S17E02.avi", 17, top_gear, false),
		top_gear_s17_ep3 (Type.TV_EPISODE, R.drawable.rich_video_thumb_top_gear, "Ferrari 458", "10 July 2011", 5, null, null, null, "/mnt/sdcard/Video/TV Shows/Top Gear.s17E03.avi", 17, top_gear),
		top_gear_s17_ep4 (Type.TV_EPISODE, R.drawable.rich_video_thumb_top_gear, "Jaguar XKR-S, Nissan GT-R", "17 July 2011", 5, null, null, null, "/mnt/sdcard/Video/TV Shows/Top Gear S17E04.mp4", 17, top_gear),
		himym (Type.TV_SERIES, R.drawable.rich_video_thumb_himym, "How I Met Your Mother", "PG TV 2005 \u00d0  2011", 4, "Ted searches for the woman of his dreams in New York City with the help of his four best friends.", "Josh Radnor, Jason Segel and Cobie Smulders", "Carter Bays and Craig Thomas", null, 0, null),
		himym_s6_ep1 (Type.TV_EPISODE, R.drawable.rich_video_thumb_himym, "The Perfect Cocktail", "Monday, May 2", 4, null, null, null, "rtsp://v3.cache1.c.youtube.com/CiILENy73wIaGQkHHPThrZNV0hMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp", 6, himym, true),
		himym_s6_ep2 (Type.TV_EPISODE, R.drawable.rich_video_thumb_himym, "Awkward Moments", "Monday, May 9", 2, null, null, null, "rtsp://v5.cache1.c.youtube.com/CiILENy73wIaGQkfnXKzpddxlBMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp", 6, himym),
		got (Type.TV_SERIES, R.drawable.rich_video_thumb_game_of_thrones, "A Game of Thrones", "2011 R 10 episodes", 5, "Set in the Seven Kingdoms of Westeros, where summers span decades and winters can last a lifetime, Game of Thrones chronicles the violent dynastic struggles among the kingdom's noble families for control of the Iron Throne.", "Sean Bean, Mark Addy, Michelle Fairley, Nikolaj Coster-Waldau, Lena Heady, Emillia Clarke.", "David Benioff, D. B. Weiss, George R. R. Martin.", null, 0, null),
		got_s1_ep1 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "Winter is Coming", "Originally aired: Apr 17, 2011", 2, null, null, null, "/mnt/sdcard/Video/TV Shows/Game of Thrones.s01e01.Winter Is Coming.m4v", 1, got),
		got_s1_ep2 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "The Kingsroad", "Originally aired: Apr 24, 2011", 5, null, null, null, "/mnt/sdcard/Video/TV Shows/Game of Thrones.s01e02.avi", 1, got, true),
		got_s1_ep3 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "Lord Snow", "Originally aired: May 1, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep4 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "Criples, Bastards and Broken Things", "Originally aired: May 8, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep5 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "The Wolf and the Lion", "Originally aired: May 15, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep6 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "A Golden Crown", "Originally aired: May 22, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep7 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "You Win or You Die", "Originally aired: May 29, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep8 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "The Pointy End", "Originally aired: Jun 5, 2011", 2, null, null, null, null, 1, got),
		got_s1_ep9 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "Baelor", "Originally aired: Jun 12, 2011", 4, null, null, null, null, 1, got),
		got_s1_ep10 (Type.TV_EPISODE, R.drawable.rich_video_thumb_game_of_thrones, "Fire and Blood", "Originally aired: Jun 19, 2011", 2, null, null, null, null, 1, got);

		private Type mType;
		private int mIcon;
		private String mTitle;
		private String mSubtitle;
		private int mStars;
		private String mSynopsis;
		private String mActors;
		private String mDirector;
		private String mPath;
		/**
		 * Season 0 marks movies and series, which never match a season filter because loadSeason
		 * also requires a matching series.
		 */
		private int mSeason = 0;
		private Items mSeries;
		private boolean mFeatured;

		/**
		 * Constructor for rows that leave out the featured flag; such rows are kept out of the
		 * featured list.
		 */
		Items (Type type, int icon, String title, String subtitle, int stars, String synopsis, String actors, String director, String path, int season, Items series)
		{
			this.mType = type;
			this.mIcon = icon;
			this.mTitle = title;
			this.mSubtitle = subtitle;
			this.mStars = stars;
			this.mSynopsis = synopsis;
			this.mActors = actors;
			this.mDirector = director;
			this.mPath = path;
			this.mSeason = season;
			this.mSeries = series;
			this.mFeatured = false;
		}
		
		/**
		 * Constructor for rows that state whether they appear in the featured list.
		 */
		Items (Type type, int icon, String title, String subtitle, int stars, String synopsis, String actors, String director, String path, int season, Items series, boolean featured)
		{
			this.mType = type;
			this.mIcon = icon;
			this.mTitle = title;
			this.mSubtitle = subtitle;
			this.mStars = stars;
			this.mSynopsis = synopsis;
			this.mActors = actors;
			this.mDirector = director;
			this.mPath = path;
			this.mSeason = season;
			this.mSeries = series;
			this.mFeatured = featured;
		}

		@Override
		public Type getType ()
		{
			return this.mType;
		}

		@Override
		public int getIcon ()
		{
			return this.mIcon;
		}

		@Override
		public String getTitle ()
		{
			return this.mTitle;
		}

		@Override
		public String getSubtitle ()
		{
			return this.mSubtitle;
		}

		@Override
		public int getStars ()
		{
			return this.mStars;
		}

		@Override
		public String getSynopsis ()
		{
			return this.mSynopsis;
		}

		@Override
		public String getActors ()
		{
			return this.mActors;
		}

		@Override
		public String getDirector ()
		{
			return this.mDirector;
		}

		@Override
		public String getPath ()
		{
			return this.mPath;
		}

		@Override
		public int getSeason ()
		{
			return this.mSeason;
		}

		@Override
		public Items getSeries ()
		{
			return this.mSeries;
		}
		
		@Override
		public boolean getFeatured ()
		{
			return this.mFeatured;
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		try
		{
			super.onCreate (savedInstanceState);
			// The layout must be set before the findViewById calls below, or each would return
			// null and the listener setup would throw.
			setContentView (R.layout.rich_videos);
	
			this.mCategoriesGrid = (ClaystoneGridView) this.findViewById (R.id.grid);
			this.mListView = (ListView) this.findViewById (R.id.richvideo_list_view);
			this.mMovieView = this.findViewById (R.id.movie_container);
			this.mSeriesView = this.findViewById (R.id.series_container);
			this.mTitleText = (TextView) this.findViewById (R.id.title);
	
			// setup categories listeners
			this.mCategoriesGrid.setOnItemClickListener (new CategoryClickListener ());
			// setup video listeners
			this.mListView.setOnItemClickListener (new RichVideoListClickListener ());
			// setup movie listeners
			((Button) this.findViewById (R.id.movie_play_button)).setOnClickListener (new MoviePlayClickListener ());
			// setup series listeners
			View.OnClickListener season_listener = new SeasonClickListener ();
			// Six buttons are collected in order; a series can show at most six distinct seasons.
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season1_button));
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season2_button));
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season3_button));
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season4_button));
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season5_button));
			this.mSeasonButtons.add ((Button) this.findViewById (R.id.season6_button));
			for (Button season_button : this.mSeasonButtons)
			{
				season_button.setOnClickListener (season_listener);
			}
			// setup touch listener on category grid
			CategoryTouchListener touch_listener = new CategoryTouchListener ();
			// The same listener goes on the grid and on its scroll container, so a touch starting
			// on either cancels the main screen's gesture handling.
			this.mCategoriesGrid.setOnTouchListener (touch_listener);
			((HorizontalScrollView) this.findViewById (R.id.categories_container)).setOnTouchListener (touch_listener);
	
			// The Featured list is shown first, so its tile is selected whatever an earlier
			// instance left on the enum constants.
			for (Categories item : Categories.values ())
			{
				item.setSelected (item == Categories.featured);
			}
			// Loading the grid after resetting selection makes the adapter draw the featured tile
			// highlighted.
			this.loadCategories ();
			// Featured list: every row with the featured flag, here two movies and five episodes
			// in declaration order.
			this.loadListView (Type.FEATURED);
			// mCategories is filled by loadCategories just above, so index 0 is the featured tile.
			this.mTitleText.setText (Util.getDisplayTitle (this.mCategories.get (0).mTitle));
			
			// initialize animation
			Animation anim = AnimationUtils.loadAnimation (this.getApplicationContext (), R.anim.fly_in);
			this.mCategoriesGrid.setAnimation (anim);
			anim.start ();
			anim = AnimationUtils.loadAnimation (this.getApplicationContext (), R.anim.fly_up);
			this.mListView.setAnimation (anim);
			anim.start ();
		}
		catch (OutOfMemoryError oe)
		{
			// Memory errors go to a dedicated Stabilizer handler; anything else is treated as
			// fatal with a generic message.
			Stabilizer.getInstance ().memoryError (oe, this);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance ().fatalException (e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	protected void onDestroy ()
	{
		try
		{
			// destroy categories grid
			if (this.mCategoriesGrid != null)
			{
				this.mCategoriesGrid.destroy ();
				this.mCategoriesGrid = null;
			}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance ().memoryError (oe, this);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance ().report (e);
		}
		
		// Called outside the try so the base activity is always torn down, even when grid cleanup
		// throws.
		super.onDestroy ();
	}
	
	/**
	 * After the base class frees memory, the category grid gets a fresh adapter. An out-of-memory
	 * error here only shows a load error message.
	 */
	@Override
	public void onMemoryCleanupComplete ()
	{
		try
		{
			super.onMemoryCleanupComplete ();
			this.loadCategories ();
		}
		catch (OutOfMemoryError e)
		{
			Util.showMessage (this, this.getString (R.string.main_error_load));
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance ().fatalException (e, this, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Rebuilds the category list and sets a new adapter so each tile's background is redrawn from
	 * its selected flag; called again after each category click.
	 */
	private void loadCategories ()
	{
		this.mCategories.clear ();
		// add each category to list
		for (Categories item : Categories.values ())
		{
			this.mCategories.add (item);
		}
		// load categories grid
		this.mCategoriesGrid.setAdapter (new CategoriesAdapter (this, R.layout.richvideo_icon, this.mCategories));
	}

	/**
	 * Filters the catalogue by entry type, or by the featured flag when type is FEATURED. For
	 * example, TV_SERIES gives the five series rows and MOVIE gives the four movie rows. Since no
	 * row has type FEATURED, the featured list comes only from the flag.
	 */
	private void loadListView (Type type)
	{
		this.mItems.clear ();
		// add items to list that match the current filter
		for (Items item : Items.values ())
		{
			// The first test alone never matches a FEATURED request, so the flag test is what
			// fills that list.
			if (item.getType () == type || (type == Type.FEATURED && item.getFeatured ()))
			{
				this.mItems.add (item);
			}
		}
		// load list view
		this.mListView.setAdapter (new RichVideoListAdapter (this, R.layout.richvideo_list_item, this.mItems));
		// display warning if list is empty
		if (this.mItems.size () == 0)
		{
			this.showContentWarning ("There are currently no videos in this folder");
		}
	}

	/**
	 * Lists the episodes whose season and series both match. For example, season 17 of top_gear
	 * gives its four episodes, and season 1 of got gives ten.
	 */
	private void loadSeason (int season, Items series)
	{
		this.mItems.clear ();
		// add items to list that match
		for (Items item : Items.values ())
		{
			if (item.getSeason () == season && item.getSeries () == series)
			{
				this.mItems.add (item);
			}
		}
		// load list view
		this.mListView.setAdapter (new RichVideoListAdapter (this, R.layout.richvideo_list_item, this.mItems));
		// display warning if list is empty
		if (this.mItems.size () == 0)
		{
			this.showContentWarning ("There are currently no videos in this season");
		}
	}

	/**
	 * Fills the movie panel from mItem, which the caller must set first.
	 */
	private void updateMovieUI ()
	{
		// update title, subtitle, thumbnail and stars
		((TextView) this.mMovieView.findViewById (R.id.movie_title)).setText (this.mItem.getTitle ());
		((TextView) this.mMovieView.findViewById (R.id.movie_subtitle)).setText (this.mItem.getSubtitle ());
		((ImageView) this.mMovieView.findViewById (R.id.movie_thumbnail)).setImageResource (this.mItem.getIcon ());
			((ImageView) this.mMovieView.findViewById (R.id.movie_star1)).setImageResource (this.mItem.getStars () > 0 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) this.mMovieView.findViewById (R.id.movie_star2)).setImageResource (this.mItem.getStars () > 1 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) this.mMovieView.findViewById (R.id.movie_star3)).setImageResource (this.mItem.getStars () > 2 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) this.mMovieView.findViewById (R.id.movie_star4)).setImageResource (this.mItem.getStars () > 3 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) this.mMovieView.findViewById (R.id.movie_star5)).setImageResource (this.mItem.getStars () > 4 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((TextView) this.mMovieView.findViewById (R.id.movie_synopsis)).setText (this.mItem.getSynopsis ());
		((TextView) this.mMovieView.findViewById (R.id.movie_actors)).setText (this.mItem.getActors ());
		((TextView) this.mMovieView.findViewById (R.id.movie_director)).setText (this.mItem.getDirector ());
	}

	/**
	 * Fills the series panel from mItem, then shows one button per distinct season among that
	 * series' episodes.
	 */
	private void updateSeriesUI ()
	{
		// update title, subtitle, thumbnail and stars
		((TextView) this.mSeriesView.findViewById (R.id.series_title)).setText (this.mItem.getTitle ());
		((TextView) this.mSeriesView.findViewById (R.id.series_subtitle)).setText (this.mItem.getSubtitle ());
		((ImageView) this.mSeriesView.findViewById (R.id.series_thumbnail)).setImageResource (this.mItem.getIcon ());
		((ImageView) this.mSeriesView.findViewById (R.id.series_star1)).setImageResource (this.mItem.getStars () > 0 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((ImageView) this.mSeriesView.findViewById (R.id.series_star2)).setImageResource (this.mItem.getStars () > 1 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((ImageView) this.mSeriesView.findViewById (R.id.series_star3)).setImageResource (this.mItem.getStars () > 2 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((ImageView) this.mSeriesView.findViewById (R.id.series_star4)).setImageResource (this.mItem.getStars () > 3 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((ImageView) this.mSeriesView.findViewById (R.id.series_star5)).setImageResource (this.mItem.getStars () > 4 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
		((TextView) this.mSeriesView.findViewById (R.id.series_synopsis)).setText (this.mItem.getSynopsis ());
		((TextView) this.mSeriesView.findViewById (R.id.series_actors)).setText (this.mItem.getActors ());
		((TextView) this.mSeriesView.findViewById (R.id.series_director)).setText (this.mItem.getDirector ());
		// get the seasons to display
		ArrayList<Integer> seasons = new ArrayList<Integer> ();
		// Seasons are gathered in catalogue order without duplicates: top_gear gives [17] and got
		// gives [1].
		for (Items item : Items.values ())
		{
			if (this.mItem.equals (item.getSeries ()) && !seasons.contains (item.getSeason ()))
			{
				seasons.add (item.getSeason ());
			}
		}
		// hide all season buttons
		for (Button button : this.mSeasonButtons)
		{
			button.setVisibility (Button.GONE);
		}
		// set text and display seasons
		for (int i = 0; (i < seasons.size () && i < this.mSeasonButtons.size ()); i++)
		{
			this.mSeasonButtons.get (i).setText ("Season " + String.valueOf (seasons.get (i)));
			this.mSeasonButtons.get (i).setVisibility (Button.VISIBLE);
		}
	}

	private class CategoryClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick (AdapterView<?> parent, View view, int position, long id)
		{
			// Only the first three tiles (featured, TV, movies) have lists. Other positions show a
			// toast and leave the title, selection and panels unchanged.
			try
			{
				if (position > 2)
				{
					ShowRichVideosActivity.this.showContentWarning ("The selected category is not yet available in this demo");
				}
				else
				{
					// change title to match the selected category
					ShowRichVideosActivity.this.mTitleText.setText (Util.getDisplayTitle (ShowRichVideosActivity.this.mCategories.get (position).mTitle));
					// change selection
					for (Categories item : Categories.values ())
					{
						item.setSelected (item == ShowRichVideosActivity.this.mCategories.get (position));
					}
					ShowRichVideosActivity.this.loadCategories ();
					// move focus to appropriate section
					ShowRichVideosActivity.this.mMovieView.setVisibility (View.GONE);
					ShowRichVideosActivity.this.mSeriesView.setVisibility (View.GONE);
					ShowRichVideosActivity.this.mListView.setVisibility (View.VISIBLE);
					// load list view
					switch (position)
					{
						case 0:
							ShowRichVideosActivity.this.loadListView (Type.FEATURED);
						break;

						case 1:
							ShowRichVideosActivity.this.loadListView (Type.TV_SERIES);
						break;

						case 2:
							ShowRichVideosActivity.this.loadListView (Type.MOVIE);
						break;
					}
				}
			}
			catch (OutOfMemoryError oe)
			{
				Stabilizer.getInstance ().memoryError (oe, ShowRichVideosActivity.this);
			}
			catch (Throwable e)
			{
				Stabilizer.getInstance ().fatalException (e, ShowRichVideosActivity.this, R.string.base_activity_fatal_exception);
			}
		}
	}
	
	private class RichVideoListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick (AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				// The adapter item is the Items constant itself, so its type picks the action.
				Items item = (Items) parent.getItemAtPosition (position);
				// setup UI for movies and series, play for actual episodes
				switch (item.getType ())
				{
					case MOVIE:
						// get the item as a movie
						ShowRichVideosActivity.this.mItem = item;
						// hide the list view and update UI
						ShowRichVideosActivity.this.mListView.setVisibility (View.GONE);
						ShowRichVideosActivity.this.updateMovieUI ();
						// scroll to top
						ShowRichVideosActivity.this.mMovieView.scrollTo (0, 0);
						// display movie container
						ShowRichVideosActivity.this.mMovieView.setVisibility (View.VISIBLE);
						// change title to movie name
						ShowRichVideosActivity.this.mTitleText.setText (item.getTitle ());
					break;

					case TV_SERIES:
						// get the item as a series
						ShowRichVideosActivity.this.mItem = item;
						// hide the list view and update UI
						ShowRichVideosActivity.this.mListView.setVisibility (View.GONE);
						ShowRichVideosActivity.this.updateSeriesUI ();
						// scroll to top
						ShowRichVideosActivity.this.mSeriesView.scrollTo (0, 0);
						// display series container
						ShowRichVideosActivity.this.mSeriesView.setVisibility (View.VISIBLE);
						// change title to series name
						ShowRichVideosActivity.this.mTitleText.setText (item.getTitle ());
					break;

					case TV_EPISODE:
						// play video for tv episodes
						if (item.getPath () != null)
						{
							// Builds an intent from the episode's path and title naming the video
							// player activity, and starts it from the clicked view.
							IntentManager.startLocalActivity (new ClaystoneIntent (item.getPath (), item.getTitle (), "main_default_placeholder", item.getPath (), "com.galtalor.apps.videos.ShowVideoActivity", "FEATURED_MOVIES"), view);
						}
						else
						{
							// Episodes with a null path, such as most got episodes, only get a
							// toast.
							ShowRichVideosActivity.this.showContentWarning ("The selected video is not available in this demo.");
						}
					break;
				}
			}
			catch (OutOfMemoryError oe)
			{
				Stabilizer.getInstance ().memoryError (oe, ShowRichVideosActivity.this);
			}
			catch (Throwable e)
			{
				Stabilizer.getInstance ().fatalException (e, ShowRichVideosActivity.this, R.string.base_activity_fatal_exception);
			}
		}
	}

	private class SeasonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick (View view)
		{
			try
			{
				// Season buttons act only while the stored item is a series; otherwise a click
				// does nothing.
				if (ShowRichVideosActivity.this.mItem != null && ShowRichVideosActivity.this.mItem.getType () == Type.TV_SERIES)
				{
					String title = ((Button) view).getText ().toString ();
					// Takes the text after the first space: "Season 17" gives "17", then 17.
					int season = Util.parseInteger (title.substring (title.indexOf ((int) ' ') + 1));
					// clear the series view
					ShowRichVideosActivity.this.mSeriesView.setVisibility (View.GONE);
					// load appropriate list and display it
					ShowRichVideosActivity.this.loadSeason (season, ShowRichVideosActivity.this.mItem);
					ShowRichVideosActivity.this.mListView.setVisibility (View.VISIBLE);
				}
			}
			catch (OutOfMemoryError oe)
			{
				Stabilizer.getInstance ().memoryError (oe, ShowRichVideosActivity.this);
			}
			catch (Throwable e)
			{
				Stabilizer.getInstance ().fatalException (e, ShowRichVideosActivity.this, R.string.base_activity_fatal_exception);
			}
		}
	}

	private class MoviePlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick (View view)
		{
			try
			{
				// Only plays when the stored item is a movie, so a stale series does not start
				// anything.
				if (ShowRichVideosActivity.this.mItem != null && ShowRichVideosActivity.this.mItem.getType () == Type.MOVIE)
				{
					if (ShowRichVideosActivity.this.mItem.getPath () != null)
					{
						IntentManager.startLocalActivity (new ClaystoneIntent (ShowRichVideosActivity.this.mItem.getPath (), ShowRichVideosActivity.this.mItem.getTitle (), "main_default_placeholder", ShowRichVideosActivity.this.mItem.getPath (), "com.galtalor.apps.videos.ShowVideoActivity", "FEATURED_MOVIES"), view);
					}
					else
					{
						ShowRichVideosActivity.this.showContentWarning ("The selected video is not available in this demo.");
					}
				}
			}
			catch (OutOfMemoryError oe)
			{
				Stabilizer.getInstance ().memoryError (oe, ShowRichVideosActivity.this);
			}
			catch (Throwable e)
			{
				Stabilizer.getInstance ().fatalException (e, ShowRichVideosActivity.this, R.string.base_activity_fatal_exception);
			}
		}
	}
	
	private class CategoryTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch (View view, MotionEvent motion)
		{
			// cancel the interception of the touch event
			if (motion.getAction () == MotionEvent.ACTION_DOWN)
			{
				MainActivity.getInstance ().cancelGestureInterception ();
			}
			
			// Returning false leaves the event to the view's normal scrolling and item click
			// handling.
			return false;
		}
	}

	/**
	 * Draws one catalogue row per list entry with title, subtitle, thumbnail and a five-star
	 * rating, reading the enum fields directly.
	 */
	private class RichVideoListAdapter extends ArrayAdapter<Items>
	{
		private final Context mContext;
		private final ArrayList<Items> mItems;
		private int mResource;

		public RichVideoListAdapter (Context context, int rid, ArrayList<Items> items)
		{
			super (context, rid, items);
			this.mContext = context;
			// The same list instance as the activity's mItems, so a reload that clears it also
			// changes what this adapter would show.
			this.mItems = items;
			this.mResource = rid;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			Items item = this.mItems.get (position);
			LinearLayout richview = null;

			// A new row is a plain LinearLayout with the item layout inflated into it. A recycled
			// row is cast back to that wrapper, which holds because this adapter made it.
			if (convertView == null)
			{
				richview = new LinearLayout (this.getContext ());
	
				LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate (this.mResource, richview, true);
			}
			else
			{
				richview = (LinearLayout) convertView;
			}

			((TextView) richview.findViewById (R.id.richvideo_title)).setText (item.mTitle);
			((TextView) richview.findViewById (R.id.richvideo_subtitle)).setText (item.mSubtitle);
			((ImageView) richview.findViewById (R.id.richvideo_thumbnail)).setImageResource (item.mIcon);
			((ImageView) richview.findViewById (R.id.richvideo_star1)).setImageResource (item.mStars > 0 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) richview.findViewById (R.id.richvideo_star2)).setImageResource (item.mStars > 1 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) richview.findViewById (R.id.richvideo_star3)).setImageResource (item.mStars > 2 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) richview.findViewById (R.id.richvideo_star4)).setImageResource (item.mStars > 3 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);
			((ImageView) richview.findViewById (R.id.richvideo_star5)).setImageResource (item.mStars > 4 ? R.drawable.contact_favorite_selected : R.drawable.contact_favorite_unselected);

			return richview;
		}
	}

	/**
	 * Draws one category tile with its label and icon, and a background chosen by the selected
	 * flag.
	 */
	private class CategoriesAdapter extends ArrayAdapter<Categories>
	{
		private final Context mContext;
		private final ArrayList<Categories> mCategories;
		private int mResource;

		public CategoriesAdapter (Context context, int rid, ArrayList<Categories> items)
		{
			super (context, rid, items);
			this.mContext = context;
			this.mCategories = items;
			this.mResource = rid;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			Categories item = this.mCategories.get (position);
			LinearLayout record = null;

			// New tiles wrap the inflated icon layout in a LinearLayout; recycled ones are reused
			// as that wrapper.
			if (convertView == null)
			{
				record = new LinearLayout (this.getContext ());
	
				LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate (this.mResource, record, true);
			}
			else
			{
				record = (LinearLayout) convertView;
			}

			((TextView) record.findViewById (R.id.icon_text)).setText (item.mTitle);
			((ImageView) record.findViewById (R.id.icon_image)).setImageResource (item.mIcon);
			// The background is set in both branches so a recycled tile never keeps the highlight
			// of another category.
			if (item.mIsSelected) record.setBackgroundResource (R.drawable.corners);
			else record.setBackgroundResource (R.drawable.empty_corners);

			return record;
		}
	}

	/**
	 * Shows a short toast centred on screen; used for empty lists, unavailable categories and
	 * videos with no path.
	 */
	private void showContentWarning (String message)
	{
		Toast toast = Toast.makeText (this, message, Toast.LENGTH_SHORT);
		toast.setGravity (Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show ();
	}
}
