package com.galtalor.framework.util;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The ClaystoneThemes class manages the installed Claystone themes and the currently selected theme,
 * which changes the visual appearance of the app.
 */
public final class ClaystoneThemes {
	/**
	 * This enum lists all available Themes for the Claystone framework.
	 */
	public enum FrameworkThemes {
		/**
		 * Each entry holds, in order: style name, style resource id, display name, activity path,
		 * preview image name and bonus flag. getFrameworkThemeByName and
		 * getFrameworkThemeByDisplayName return the first entry that matches, so names should stay
		 * unique.
		 */
		def("Theme.Default", R.style.Theme_Default, "Default Theme", "com.galtalor.framework.main.MainActivity", "theme_default", false),
		blue("Theme.Blue", R.style.Theme_Blue, "Blueberry","com.galtalor.themes.blue.Theme", "theme_blue", false),		
		windowed("Theme.Windowed", R.style.Theme_Windowed, "Windowed","com.galtalor.themes.windowed.Theme", "theme_windowed", false),
		darkglass("Theme.DarkGlass", R.style.Theme_DarkGlass, "Dark Glass","com.galtalor.themes.darkglass.Theme", "theme_darkglass", false),
		cartoon("Theme.Cartoon", R.style.Theme_Cartoon, "Cartoon","com.galtalor.themes.cartoon.Theme", "theme_cartoon", false),
		honeycomb("Theme.Honeycomb", R.style.Theme_Honeycomb, "Honeycomb","com.galtalor.themes.honeycomb.Theme", "theme_honeycomb", false),
		transparent("Theme.Transparent", R.style.Theme_Transparent, "Transparent","com.galtalor.themes.transparent.Theme", "theme_transparent", true),
		serenity("Theme.Serenity", R.style.Theme_Serenity, "Serenity","com.galtalor.themes.serenity.Theme", "theme_serenity", true);
						
		private final String mName;
		private final int mId;
		private final String mDisplayName;
		private final String mActivityPath;
		private final String mPreviewImage;
		private final Boolean mBonusTheme;
		
		private FrameworkThemes(String name, int id, String displayName, String activityPath, String previewImage, Boolean bonusTheme) {
			mName = name;
			mId = id;
			mDisplayName = displayName;
			mActivityPath = activityPath;
			mPreviewImage = previewImage;
			mBonusTheme = bonusTheme;
		}
		
		public String getName() {
			return mName;
		}
		
		public int getId() {
			return mId;
		}
		
		public String getDisplayName() {
			return mDisplayName;
		}
		
		public String getActivityPath() {
			return mActivityPath;
		}	
		
		public String getPreviewImage() {
			return mPreviewImage;
		}
		
		public String getMarketPackageName() {
			final String activityPath = mActivityPath;
			// Cuts at the last ".Theme", so "com.galtalor.themes.blue.Theme" gives
			// "com.galtalor.themes.blue".
			int index = activityPath.lastIndexOf(THEME_ACTIVITY_NAME);
			return index < 0 ? activityPath : activityPath.substring(0, index);
		}
		
		public Boolean isBonusTheme() {
			return mBonusTheme;
		}
		
		/**
		 * Returns the FrameworkTheme based on the theme name (the style name, e.g. "Theme.Default").
		 *
		 * @param themeName The theme name.
		 * @return The theme that is represented by this theme name, or null if none matches.
		 */
		public static FrameworkThemes getFrameworkThemeByName(String themeName) {
			final FrameworkThemes[] items = FrameworkThemes.values();
			FrameworkThemes theme = null;
			for (final FrameworkThemes item : items) {
				// A null themeName matches nothing and gives null, which lets getFrameworkThemeId
				// keep counting down when a string is missing.
				if (item.getName().equals(themeName)) {
					theme = item;
					break;
				}
			}						
			return theme;
		}
				
		/**
		 * Returns the FrameworkTheme based on the theme display name.
		 *
		 * @param displayTheme The theme display name.
		 * @return The theme that is represented by this display name, or null if none matches.
		 */
		public static FrameworkThemes getFrameworkThemeByDisplayName(String displayTheme) {
			final FrameworkThemes[] items = FrameworkThemes.values();
			FrameworkThemes theme = null;
			for (final FrameworkThemes item : items) {
				if (item.getDisplayName().equals(displayTheme)) {
					theme = item;
					break;
				}
			}						
			return theme;
		}
	}
	
	/**
	 * Reads another package's generated R class by reflection, so a theme's resource ids can be
	 * looked up by name. Every lookup returns -1 when the class, nested type or field is absent.
	 */
	public final class RClass {
		private Context mContext = null;
		private Class<?> mR = null;
		private Class<?> mArray = null;
		private Class<?> mBool = null;
		private Class<?> mDrawable = null;
		private Class<?> mId = null;
		private Class<?> mInteger = null;
		private Class<?> mLayout = null;
		private Class<?> mMenu = null;
		private Class<?> mRaw = null;
		private Class<?> mString = null;
		private Class<?> mStyle = null;
		private Class<?> mXml = null;
		
		private RClass(Context context, String packageName) {
			try {
				final String source = packageName + ".R";
				mContext = context;
				// The class loader must come from a context created with CONTEXT_INCLUDE_CODE.
				// Otherwise the theme's R class is not visible and every field below stays null.
				mR = Class.forName(source, true, mContext.getClassLoader());
				if (mR != null) {
					Class<?>[] className = mR.getClasses();
					for (Class<?> clazz : className) {
						// Nested types are matched by canonical name, e.g.
						// "com.galtalor.themes.blue.R.drawable". Types the package doesn't
						// generate leave their field null.
						if (clazz.getCanonicalName().equals(source + ".array")) {
					    	this.mArray = clazz;
						} else if (clazz.getCanonicalName().equals(source + ".bool")) {
					    	this.mBool = clazz;
						} else if (clazz.getCanonicalName().equals(source + ".drawable")) {
							this.mDrawable = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".id")) {
					    	this.mId = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".integer")) {
					    	this.mInteger = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".layout")) {
					    	this.mLayout = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".menu")) {
					    	this.mMenu = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".raw")) {
					    	this.mRaw = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".string")) {
					    	this.mString = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".style")) {
					    	this.mStyle = clazz;
					    } else if (clazz.getCanonicalName().equals(source + ".xml")) {
					    	this.mXml = clazz;
					    }						
					}
				}
			} catch (ClassNotFoundException e) {
				Util.logE("Error: " + this.getClass().getCanonicalName() + " constructor :: EXCEPTION:" + e.toString());
			}
		}
		
		public int array(String id) {
			return getField(this.mArray, id);
		}
		
		public int bool(String id) {
			return getField(this.mBool, id);
		}
		
		public int drawable(String id) {
			return getField(this.mDrawable, id);
		}
				
		public int id(String id) {
			return getField(this.mId, id);
		}
		
		public int integer(String id) {
			return getField(this.mInteger, id);
		}
		
		public int layout(String id) {
			return getField(this.mLayout, id);
		}
		
		public int menu(String id) {
			return getField(this.mMenu, id);
		}
		
		public int raw(String id) {
			return getField(this.mRaw, id);
		}
		
		public int string(String id) {
			return getField(this.mString, id);
		}
		
		public int style(String id) {
			return getField(this.mStyle, id);
		}
		
		public int xml(String id) {
			return getField(this.mXml, id);
		}
		
		private int getField(Class<?> clazz, String id) {
			int result = -1;
			// Returns -1 for a null type, a null or blank id, or any reflection failure. A missing
			// field is also logged.
			if (clazz != null && id != null && id.trim().length() != 0) {
				final String className = clazz.getCanonicalName();
				// Uses the nested type's simple name for the log, e.g. "drawable" from
				// "...R.drawable".
				final String name = className.substring(className.lastIndexOf(".") + 1);
				final String message = "Error: ClaystoneThemes.ThemeClass.R." + name + "() :: EXCEPTION:";
				try {
					// R fields are static, so no instance is passed.
					result = clazz.getField(id).getInt(null);
				} catch (Exception e) {
					Util.logE(message + e.toString());
				}
			}
			return result;
		}
	}
	
	/**
	 * This class gives us the details of a custom theme defined by the Claystone framework.
	 * It contains several methods to set the custom look of the app.
	 */
	public class ThemeClass implements Cloneable {
		public RClass R = null;		
		private Resources mResources = null;
		private final String mPackageName;
		private final String mActivityName;
		private final String mActivityPath;
		private boolean mExist = false;
		
		@SuppressWarnings("boxing")
		private ThemeClass(String packageName, String activityName) {
			this.mPackageName = packageName;
			this.mActivityName = activityName;
			this.mActivityPath = this.mPackageName + mActivityName;
						
			Exception error = null;
			try {
				final PackageManager pm = mContext.getPackageManager();
				// The signature check runs before any resources or code are taken from the
				// package. A package signed differently ends with mExist false and null mResources
				// and R.
				if (pm.checkSignatures(mContext.getPackageName(), this.mPackageName) != PackageManager.SIGNATURE_MATCH) {
					throw new SecurityException("Theme package signature does not match: " + this.mPackageName);
				}
				// The activity must exist as package name plus activity name, e.g.
				// "com.galtalor.themes.blue" + ".Theme".
				final ComponentName cn = new ComponentName(this.mPackageName, this.mActivityPath); 
				final ActivityInfo info = pm.getActivityInfo(cn, 0);
				this.mResources = pm.getResourcesForApplication(info.applicationInfo);
				
				// Include the theme's code so its R class can be read by reflection
				final Context context = mContext.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);				
				// RClass logs and swallows a missing R class, so a theme can exist while all its R
				// lookups return -1.
				this.R = new RClass(context, this.mPackageName);
				
				// Only reached after every earlier step succeeded. A failure after mResources was
				// set leaves resources present but mExist false.
				this.mExist = true;
			} catch (PackageManager.NameNotFoundException e) {
				error = e;
			} catch (NullPointerException npe) {
				error = npe;
			} catch (SecurityException se) {
				error = se;
			}			
				
			if (error != null) {
				this.mExist = false;
				error.printStackTrace();
				Util.logE("Error: ClaystoneThemes.ThemeClass constructor :: EXCEPTION:" + error.toString());
			}
		}

		/**
		 * Gets the style resource id of the FrameworkTheme that this ThemeClass object represents.
		 * The theme is looked up from the "framework_theme_<level>" strings, starting at the current
		 * theme API level and counting down, then falling back to "framework_theme".
		 * 
		 * @return The style resource id of the matching FrameworkTheme, or -1 if none matches.
		 */
		public int getFrameworkThemeId() {
			FrameworkThemes theme = null;
						
			// Counts down from the current API level. Level 3 tries "framework_theme_3", "_2",
			// "_1", then plain "framework_theme". A level of 0 or below goes straight to the plain
			// name.
			int minSDK = MainActivity.getInstance().getCurrentThemeAPILevel();
			while (minSDK > 0 && theme == null) {
				final String tmpString = getString(THEME_FRAMEWORK_NAME + "_" + minSDK);
				theme = FrameworkThemes.getFrameworkThemeByName(tmpString);
				minSDK--;
			}
			
			if (theme == null) {
				final String tmpString = getString(THEME_FRAMEWORK_NAME);
				theme = FrameworkThemes.getFrameworkThemeByName(tmpString);
			}
						
			return theme != null ? theme.getId() : -1;
		}
		
		/**
		 * Returns if the theme was found when this object was created.
		 *
		 * @return True if the theme exist else returns false.
		 */
		public boolean exist() {
			return this.mExist;
		}
		
		/**
		 * Overridden this method to create a clone of the theme class.
		 * This way returning an actual theme class and not a class of type object.
		 * 
		 * @return The cloned theme class.
		 */
		@Override
		public ThemeClass clone() {			
			// Builds a fresh object from package and activity name instead of copying fields. The
			// signature check and resource lookups run again, so the copy can differ in exist().
			return new ThemeClass(this.mPackageName, this.mActivityName);
		}				
		
		/**
		 * Gets the activity name for the theme.  For example for the Default Theme
		 * this method returns: ".framework.main.MainActivity"
		 * 
		 * @return The theme's activity name.
		 */
		public String getActivityName() {
			return this.mActivityName;
		}
		
		/**
		 * Gets the full package name along with the activity name for the theme.  For example for the Default Theme
		 * this method returns: "com.galtalor.framework.main.MainActivity"
		 * 
		 * @return The theme's full package name along with the activity name.
		 */
		public String getActivityPath() {
			return this.mActivityPath;
		}
		
		/**
		 * Gets the title that should be used for the theme's menu item.
		 *
		 * @return The theme's title.
		 */
		public String getTitle() {
			String title = getString("theme_name");
			// Keeps the text after the first ": " up to any next one. "Claystone: Blueberry" gives
			// "Blueberry", and "A: B: C" gives "B".
			if (getString("theme_name").indexOf(": ") > -1) {
				title = getString("theme_name").split(": ")[1];
			}
			return title;
		}
			
		/**
		 * Returns the drawable for a given file name given to this theme.
		 *
		 * @param fileName The file name of the drawable to obtain.
		 * @return Returns the drawable for the give resource name.
		 */
		public Drawable getDrawable(String fileName) {
			Drawable drawable = null;
			
			try {
				final int drawableId = getDrawableId(fileName);
				// 0 is getIdentifier's not-found value and -1 means the theme has no resources.
				// Both give null without a lookup.
				if (drawableId != -1 && drawableId != 0) {					
					drawable = this.mResources.getDrawable(drawableId);
				}
			} catch (Exception e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getDrawable() :: EXCEPTION:" + e.toString());
			}
			
			return drawable;
		}		
		
		/**
		 * Returns the drawable for a given drawable resource id.
		 *
		 * @param drawableId The drawable resource id to get the drawable for.
		 * @return Returns the drawable for the give resource name.
		 */
		public Drawable getDrawable(int drawableId) {
			Drawable drawable = null;
			
			// Only -1 is filtered. An id of 0 reaches getDrawable, throws NotFoundException, is
			// logged and gives null.
			if (drawableId != -1) {
				try {
					drawable = this.mResources.getDrawable(drawableId);
				} catch (Resources.NotFoundException e) {
					Util.logE("Error: ClaystoneThemes.ThemeClass.getDrawable() :: EXCEPTION:" + e.toString());
				}	
			}			
			return drawable;
		}
		
		/**
		 * Returns the drawable resource id for the resource name given.
		 *
		 * @param fileName The filename to be turned into a resource id for use with the Resources object.
		 * @return The drawable resource id, 0 if the resource was not found or -1 if the theme has no resources.
		 */
		public int getDrawableId(String fileName) {
			if (this.mResources != null) {
				// Looks the name up in the theme's own package, not in this app's.
				return this.mResources.getIdentifier(fileName,	"drawable",	getPackageName());				
			}
			return -1;			
		}
				
		/**
		 * Returns the resource entry name information for the give resource id.
		 *
		 * @param resId The resource id to obtain the resource name for.
		 * @return The resource name for the given resource id.
		 */
		public String getResourceEntryName(int resId) {		
			String resourceEntryName = null;
			
			try {
				if (this.mResources != null) {
					resourceEntryName = this.mResources.getResourceEntryName(resId);
				}
			} catch (Resources.NotFoundException e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getDrawable() :: EXCEPTION:" + e.toString());
			}			
			
			return resourceEntryName;
		}			
		
		/**
		 * Returns the bitmap for a given resource name in this theme.
		 *
		 * @param drawableName The filename of the bitmap to obtain.
		 * @return Returns the bitmap of the give resource name.
		 */
		public Bitmap getBitmap(String drawableName) {
			final Drawable drawable = getDrawable(drawableName);			
			// Only a BitmapDrawable yields a bitmap. Other drawable kinds give null.
			return drawable != null && drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap() : null;
		}
		
		/**
		 * Gets the layout xml resource parser for the given resource name.
		 *
		 * @param resourceName The layout resource name.
		 * @return The layout xml resource parser for the given resource name.
		 */
		public XmlResourceParser getLayout(String resourceName) {
			XmlResourceParser xmlParser = null;
			try {				
				// The -1 here only reports missing resources; the id actually used comes from
				// getLayoutId. A missing layout resolves to 0, and the resulting NotFoundException
				// is logged and returns null.
				final int layoutId = getDrawableId(resourceName);
				if (layoutId != -1) {					
					xmlParser = this.mResources.getLayout(getLayoutId(resourceName));
				}
			} catch (Resources.NotFoundException e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getLayout() :: EXCEPTION:" + e.toString());
			}
			return xmlParser;
		}
		
		/**
		 * Gets the layout xml resource parser for the given resource id.
		 *
		 * @param layoutId The layout resource id.
		 * @return The layout xml resource parser for the given resource id.
		 */
		public XmlResourceParser getLayout(int layoutId) {
			XmlResourceParser xmlParser = null;
			
			if (layoutId != -1) {
				try {
					xmlParser = this.mResources.getLayout(layoutId);
				} catch (Resources.NotFoundException e) {
					Util.logE("Error: ClaystoneThemes.ThemeClass.getLayout() :: EXCEPTION:" + e.toString());
				}
			}
			return xmlParser;
		}
		
		/**
		 * Returns the layout xml id for the layout resource name given.
		 * 
		 * @return The layout xml id, 0 if the resource was not found or -1 if the theme has no resources.
		 */
		public int getLayoutId(String resourceName) 	{
			if (this.mResources != null) {
			    return this.mResources.getIdentifier(resourceName, "layout", getPackageName());
			}
		    return -1;
		}
		
		/**
		 * Gets the string resource object for the given string resource name.
		 *
		 * @param resourceName The string resource name.
		 * @return The string resource for the given string resource name.
		 */
		public String getString(String resourceName) {
			String result = null;
			try {
				final int stringId = getStringId(resourceName);
				// Returns null both for a missing string and for a theme without resources.
				if (stringId != -1 && stringId != 0) {
					result = this.mResources.getString(stringId);
				}
			} catch (Resources.NotFoundException e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getString() :: EXCEPTION:" + e.toString());
				result = null;
			}
			return result;
		}
		
		/**
		 * Gets the string resource object for the given string resource id.
		 *
		 * @param id The string resource id.
		 * @return The string resource for the given string resource id.
		 */
		public String getString(int id) {
			String result = null;
			
			if (id != -1) {
				try {
					result = this.mResources.getString(id);
				} catch (Resources.NotFoundException e) {
					Util.logE("Error: ClaystoneThemes.ThemeClass.getString() :: EXCEPTION:" + e.toString());
				}
			}
			return result;
		}
		
		/**
		 * Returns the string resource id for the string resource name given.
		 * 
		 * @return The string resource id, 0 if the resource was not found or -1 if the theme has no resources.
		 */
		public int getStringId(String resourceName) {
			if (this.mResources != null) {
			    return this.mResources.getIdentifier(resourceName, "string", getPackageName());	
			}
		    return -1;
		}
		
		/**
		 * Gets the xml resource parser for the given xml file name.
		 *
		 * @param xmlName The xml file name to get the xml resource parser for.
		 * @return The xml resource parser for the given xml file name.
		 */
		public XmlResourceParser getXml(String xmlName) {
			XmlResourceParser xmlParser = null;
			try {				
				// As in getLayout(String), the drawable lookup only tests for missing resources. A
				// missing xml resource ends in a logged NotFoundException and a null result.
				final int layoutId = getDrawableId(xmlName);
				if (layoutId != -1) {					
					xmlParser = this.mResources.getXml(getXmlId(xmlName));
				}
			} catch (Resources.NotFoundException e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getXml() :: EXCEPTION:" + e.toString());
			}
			return xmlParser;
		}

		/**
		 * Gets the xml resource parser for the given resource id.
		 *
		 * @param xmlId The xml resource id.
		 * @return The xml resource parser for the given resource id.
		 */
		public XmlResourceParser getXml(int xmlId) {
			XmlResourceParser xmlParser = null;			
			if (xmlId != -1) {
				try {
					xmlParser = this.mResources.getXml(xmlId);
				} catch (Resources.NotFoundException e) {
					Util.logE("Error: ClaystoneThemes.ThemeClass.getXml() :: EXCEPTION:" + e.toString());
				}
			}
			return xmlParser;
		}

		/**
		 * Returns the xml resource id for the xml resource name given.
		 * 
		 * @return The xml resource id, 0 if the resource was not found or -1 if the theme has no resources.
		 */
		public int getXmlId(String resourceName) {
			if (this.mResources != null) {
			    return this.mResources.getIdentifier(resourceName, "xml", getPackageName());
			}
		    return -1;
		}		
		
		/**
		 * Returns the style xml resource array for the resource name entry given.
		 *
		 * @param resourceName The resource name to get the style array for.
		 * @return The style xml resource array for the given resource name.
		 */
		public TypedArray getStyle(String resourceName) {
			TypedArray stylearray = null;
			try {
				// Resolves the id through the reflected R class. A missing style gives -1, and a
				// null R gives a NullPointerException; either is caught, logged and returns null.
				stylearray = this.mResources.obtainTypedArray(R.style(resourceName));
				
			} catch (Exception e) {
				Util.logE("Error: ClaystoneThemes.ThemeClass.getStyle() :: EXCEPTION:" + e.toString());
			}
		    
			return stylearray;
		}
								
		/**
		 * Returns the mResources member variable that is set during the creation of this class.
		 *
		 * @return This returns the mResources member.
		 */
		public Resources getResources() {
			return this.mResources;
		}		
		
		/**
		 * Gets the package name for this theme.
		 *
		 * @return The package name for this theme.
		 */
		public String getPackageName() {
			return this.mPackageName;
		}		
	}
	
	/**
	 * Matched with contains, so any package whose name includes this text is considered.
	 */
	private static final String THEME_PACKAGE_PATH = "com.galtalor.themes";
	private static final String THEME_FRAMEWORK_NAME = "framework_theme";
	private static final String THEME_TITLE = "theme_name";
	/**
	 * Appended to a theme package to form its activity class, and stripped again in
	 * getMarketPackageName.
	 */
	private static final String THEME_ACTIVITY_NAME = ".Theme";
	
	private static ClaystoneThemes mInstance = null;
	
	public final ThemeClass unknown;

	private final Context mContext;
	private final SharedPreferences mSharedPreferences;
	private ThemeClass mTheme = null;
	private int mThemePosition = -1;
	
	private ArrayList<ThemeClass> mInstalledThemes = null;
	private ArrayList<String> mInstalledThemesActivityPaths = null;
		
	private final String mThemeKey;
	
	/**
	 * Gets the current instance of this class.
	 * 
	 * @return The current instance for this class.
	 */
	public static ClaystoneThemes getInstance() {
		// The first call fixes the instance. It takes its context from MainActivity, which must
		// already exist.
		if (mInstance == null) {
			mInstance = new ClaystoneThemes();
		}
		return mInstance;
	}
	
	/**
	 * Gets the current instance of this class.
	 * 
	 * @param context The application context for the current theme.
	 * 
	 * @return The current instance for this class.
	 */
	public static ClaystoneThemes getInstance(Context context) {
		// The context is used only when no instance exists yet; later calls ignore it.
		if (mInstance == null) {
			mInstance = new ClaystoneThemes(context);
		}
		return mInstance;
	}
	
	private ClaystoneThemes() {		
		this(MainActivity.getInstance().getApplicationContext());
	}
	
	private ClaystoneThemes(Context context) {		
		// Must be set before unknown is created, because the ThemeClass constructor reads
		// mContext.
		this.mContext = context;
		this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		this.unknown = new ThemeClass("com.galtalor", ".framework.main.MainActivity");
		this.mInstalledThemes = new ArrayList<ThemeClass>();
		// The built-in theme always sits at position 0 of both lists.
		this.mInstalledThemes.add(this.unknown);
		
		this.mInstalledThemesActivityPaths = new ArrayList<String>();
		this.mInstalledThemesActivityPaths.add(this.unknown.getActivityPath());
		
		this.mThemeKey = this.mContext.getString(R.string.main_preferences_themes_key);
		
		this.setInstalledThemes();
	}
	
	public void reset() {
    }

	/**
	 * Updates the current theme from the preferences.
	 */
	public void updateTheme() {		
		// Stores the activity path, not the position, so the choice survives the list being
		// rebuilt.
		final String activityPath = this.mSharedPreferences.getString(this.mThemeKey, this.unknown.getActivityPath());
		Util.logPM("ClaystoneThemes :: updateTheme - " + activityPath);
		ThemeClass theme = null;
		final Object[] array = this.getThemeByActivityPath(activityPath);
		try {
			int themePostion = -1;
			if (array != null) {										
				// array[0] is the boxed Integer position put there by getThemeByActivityPath.
				themePostion = Util.parseInteger(array[0].toString());
				theme = (ThemeClass)array[1];
			}
			
			final WallpaperManager wallpaperManager = WallpaperManager.getInstance(MainActivity.getInstance());
			if (theme != null && theme.exist()) {
				this.mTheme = theme;
				this.mThemePosition = themePostion;
		    } else {
		    	final SharedPreferences.Editor prefs = this.mSharedPreferences.edit();
		    	if (this.mTheme == null) {
		    		this.setTheme(this.unknown);
		    		prefs.putString(this.mThemeKey, this.unknown.getActivityPath());
		    	} else {
		    		prefs.putString(this.mThemeKey, this.mTheme.getActivityPath());	
		    	}		    	
		    	prefs.commit();
		    }
			// Has its own try so a wallpaper failure still lets the dimension hints below run.
			try {
				// getIdentifier and the reflected R.drawable must both find "wallpaper". 0 and -1
				// are their not-found values.
				final int drawableId = this.mTheme.getResources().getIdentifier("wallpaper", "drawable", this.mTheme.getPackageName());
				if (drawableId != 0) {
					final int wallpaperDrawableId = this.mTheme.R.drawable("wallpaper");		
					if (wallpaperDrawableId != -1) {
						// Sends the raw bytes of the theme's wallpaper image to the system,
						// replacing the current wallpaper each time this runs.
						final InputStream is = this.mTheme.getResources().openRawResource(wallpaperDrawableId);  
						if (is != null) {
							try {
								wallpaperManager.setStream(is);
							} finally {
								is.close();
							}
						}
					}
				}
			} catch (Exception ex) {
				Util.logE("Error: ClaystoneThemes.updateTheme() :: EXCEPTION:" + ex);
			}
			
			WallpaperManager.getInstance(MainActivity.getInstance()).suggestDesiredDimensions(WallpaperUtil.getDesiredWidth(), WallpaperUtil.getDesiredHeight());
			// A step is the offset change between screens: x step 1 gives x offsets 0 and 1, and y
			// step 0.25 gives y offsets 0, 0.25, 0.5, 0.75 and 1.
			wallpaperManager.setWallpaperOffsetSteps(1, 0.25f);
			
		} catch (Exception ex) {
			Util.logE(ex, "Error: ClaystoneThemes.updateTheme() :: EXCEPTION:" + ex);
		}	
	}

	/**
	 * Returns the list of activity paths of themes currently installed for the Claystone Framework.
	 *
	 * @return The list of themes currently installed.
	 */
	public ArrayList<String> getInstalledThemesActivityPaths() {
		// Returns the list itself, which setInstalledThemes clears and refills.
		return this.mInstalledThemesActivityPaths;
	}

	/**
	 * Returns the list of themes currently installed for the Claystone Framework.
	 *
	 * @return The list of themes currently installed.
	 */
	public ArrayList<ThemeClass> getInstalledThemes() {
		// Returns the list itself. Changes to it affect setTheme and getThemeByActivityPath.
		return this.mInstalledThemes;
	}
	
	/**
	 * Sets the list of themes currently installed for the Claystone Framework.
	 */
	public void setInstalledThemes(){
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		// Resolves every ACTION_MAIN activity on the device. A package with several such
		// activities is tried once per activity.
		final List<ResolveInfo> pkgAppsList = this.mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
		
		// Rebuilt from scratch with the built-in theme first, so the positions of other themes can
		// shift between calls.
		this.mInstalledThemes.clear();
		this.mInstalledThemes.add(this.unknown);
		this.mInstalledThemesActivityPaths.clear();
		this.mInstalledThemesActivityPaths.add(this.unknown.getActivityPath());
		
		for (final ResolveInfo info : pkgAppsList) {
			final String packageName = info.activityInfo.applicationInfo.packageName;
			if (packageName.contains(THEME_PACKAGE_PATH)) {				
				// The activity is always package plus ".Theme", whichever activity matched the
				// query.
				final ThemeClass theme = new ThemeClass(packageName, THEME_ACTIVITY_NAME);
				
				if (theme.exist() && theme.getResources() != null) {
					this.mInstalledThemes.add(theme);
					this.mInstalledThemesActivityPaths.add(theme.getActivityPath());
				}
			}
		}
		
		final String[] items = new String[this.mInstalledThemesActivityPaths.size()];
		this.mInstalledThemesActivityPaths.toArray(items);
	}
	
	/**
	 * Index into getInstalledThemes() recorded when the theme was set; -1 before any theme is set.
	 */
	public int getThemePosition() {
		return this.mThemePosition;
	}
	
	 
	/**
	 * Returns the current Theme or null if the current theme is not set.
	 *
	 * @return The current theme or null if the theme is not set.
	 */
	public ThemeClass getTheme(){
		return this.mTheme;
	}
	
	/**
	 * Sets the application theme.  The theme being passed in must already exist in the installed themes list.
	 *
	 * @param theme The theme to be set for the current session.
	 * @return True if successfully set.
	 */
	public boolean setTheme(ThemeClass theme){
		final int length = this.mInstalledThemes.size();		
		for (int i = 0; i < length; i++) {
			// Matches by activity path, not identity, so a clone matches its original. The passed
			// object is stored, not the list element.
			if (theme.getActivityPath().equals(this.mInstalledThemes.get(i).getActivityPath())) {									
				final Resources resources = theme.getResources();
				if (resources != null) {					
					this.mTheme = theme;
					this.mThemePosition = i;
					return true;
				} else {
					Util.logE("Error: ClaystoneThemes.setTheme() :: Theme='" + theme.getPackageName() + "' is not installed.");
				}				
				// Stops at the first path match, even when that entry has no resources.
				return false;
			}
		}
		Util.logE("Error: ClaystoneThemes.setTheme() :: Only themes defined in ClaystoneThemes.items() are allowed.");
		
		return false;
	}
	
	/**
	 * Sets the application theme.  The theme being passed in must already exist in the installed themes list.
	 *
	 * @param themeActivityPath The activity path of the theme to be set for the current session.
	 * @return True if successfully set.
	 */
	public boolean setTheme(String themeActivityPath){
		final Object[] array = getThemeByActivityPath(themeActivityPath);		
		if (array != null) {
			final int themeItem = Util.parseInteger(array[0].toString());
			final ThemeClass theme = (ThemeClass)array[1];
					
			final Resources resources = theme.getResources();
			if (resources != null) {					
				this.mTheme = theme;
				this.mThemePosition = themeItem;
				return true;
			} else {
				Util.logE("Error: ClaystoneThemes.setTheme() :: Theme='" + themeActivityPath + "' is not installed.");
			}
		} else {
			Util.logE("Error: ClaystoneThemes.setTheme() :: Only themes defined in ClaystoneThemes.items() are allowed.");
		}
		return false;
	}
	
	/**
	 * Returns the position and the theme for the given activity path, or null if the theme isn't installed.
	 * 
	 * @param activityPath The activity path to get the theme for.
	 * @return An array holding the position in the installed themes list and the theme, or null.
	 */
	public Object[] getThemeByActivityPath(String activityPath) {
		// Returns null for a null or empty path. Otherwise the result is { Integer position,
		// ThemeClass } for the first match.
		if (!TextUtils.isEmpty(activityPath)) {
			final int length = this.mInstalledThemes.size();
			for (int i = 0; i < length; i++) {
				if (activityPath.equals(this.mInstalledThemes.get(i).mActivityPath)) {
					return new Object[] { i, this.mInstalledThemes.get(i) };
				}				
			}					
		}
		return null;			
	}
	
	public String getThemeKey() {
		return this.mThemeKey;
	}	
}
