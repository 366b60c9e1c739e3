/*
 * Gathers the constants the object graph shares: param holds String attribute keys, and the other
 * nested classes hold int codes, long bit flags or String state names. Only flags has behaviour:
 * flagsSet tests a mask against a value and addFlags ORs a mask in. Several classes reuse the name
 * of a param key, such as screenSize or orientation; the key and the codes are separate members.
 * Every member is static, so nothing here needs an instance.
 */
package com.galtalor.obsidian.core;

public class Attrs
{
    /**
     * Each value equals its field name, so a lookup by the constant matches the same attribute
     * name written out as text.
     */
    public static class param
    {
        public static final String refScrollSlots = "refScrollSlots";
        public static final String refPaths = "refPaths";
        public static final String scrollable = "scrollable";
        public static final String refStack = "refStack";
        public static final String refOverrides = "refOverrides";
        public static final String stackVerticalOffset = "stackVerticalOffset";
        public static final String useCountryCode = "useCountryCode";
        
        public static final String path = "path";
        
        public static final String amazonType = "amazonType";
        public static final String responseGroup = "responseGroup";
        public static final String browseNode = "browseNode";
        public static final String scale = "scale";
        public static final String fit = "fit";

        public static final String localId = "localId";
        public static final String baseClass = "baseClass";
        public static final String orientation = "orientation";
        public static final String screenSize = "screenSize";
        public static final String numCells = "numCells";
        public static final String activeSlot = "activeSlot";
        public static final String style = "style";
        public static final String refTemplate = "refTemplate";
        public static final String refTarget = "refTarget";
        public static final String segW = "segW";
        public static final String segH = "segH";
        
        public static final String remoteUrl = "remoteUrl";
        public static final String localFile = "localFile";
        public static final String localAsset = "localAsset";
        
        /**
         * Per-axis transform keys: three for position, three for rotation and three for scale, one
         * each for x, y and z.
         */
        public static final String x = "x";
        public static final String y = "y";
        public static final String z = "z";
        public static final String rotateX = "rotateX";
        public static final String rotateY = "rotateY";
        public static final String rotateZ = "rotateZ";
        public static final String scaleX = "scaleX";
        public static final String scaleY = "scaleY";
        public static final String scaleZ = "scaleZ";

        public static final String w = "w";
        public static final String h = "h";
        public static final String left = "left";
        public static final String right = "right";
        public static final String top = "top";
        public static final String bottom = "bottom";
        public static final String justify = "justify";
        public static final String textureId = "textureId";
        public static final String textureW = "textureW";
        public static final String textureH = "textureH";
        public static final String keywords = "keywords";
        public static final String drawable = "drawable";
        public static final String value = "value";
        public static final String refPreference = "refPreference";
        
        public static final String facebookRequestType = "facebookRequestType";

        public static final String name = "name";
        public static final String preMultiply = "preMultiply";
        public static final String touch = "touch";
        public static final String imageSize = "imageSize";
        public static final String queryLimit = "queryLimit";
        public static final String intentType = "intentType";
        public static final String intentField = "intentField";
        public static final String waitForTexture = "waitForTexture";
        
        public static final String title = "title";
        public static final String textHuge = "textHuge";
        public static final String textLarge = "textLarge";
        public static final String textMedium = "textMedium";
        public static final String textSmall = "textSmall";
        
        public static final String color = "color";
        public static final String defaultFont = "defaultFont";
        public static final String textFont = "textFont";
        public static final String textAlign = "textAlign";
        public static final String textWeight = "textWeight";
        public static final String textSize = "textSize";
        
        public static final String uiState = "uiState";
        public static final String visible = "visible";
        /**
         * ApksLoader.excludeChild reads this boolean from a node's params only when the
         * preferences hold no exclude-prefix key for the node's id; a stored preference overrides
         * it either way.
         */
        public static final String exclude = "exclude";
        
        public static final String flags = "flags";
        
        public static final String lookAtX = "lookAtX";
        public static final String lookAtY = "lookAtY";
        public static final String lookAtZ = "lookAtZ";
        public static final String clipNear = "clipNear";
        public static final String clipFar = "clipFar";

        public static final String id = "id";
        /**
         * ApksLoader.addCustomFeeds sets this key on each custom stack it builds to the id of the
         * provider made for the same feed, alongside refTemplate.
         */
        public static final String refProvider = "refProvider";
        public static final String appStore = "appStore";
        public static final String margin = "margin";
        public static final String sort = "sort";
        public static final String alpha = "alpha";
        public static final String operation = "operation";
        public static final String diffuseColor = "diffuseColor";
        public static final String ambientColor = "ambientColor";
        public static final String specularColor = "specularColor";
        public static final String lightType = "lightType";
        public static final String doubleSided = "doubleSided";
        public static final String enableReflection = "enableReflection";
        public static final String enableFog = "enableFog";
        public static final String fogColor = "fogColor";
        public static final String fogFar = "fogFar";
        public static final String fogNear = "fogNear";
        public static final String homeButton = "homeButton";        
        public static final String panelDirection = "panelDirection";
        public static final String permanent = "permanent";
        public static final String dependents = "dependents";

        public static final String appType = "appType";
        public static final String prefType = "prefType"; 
        public static final String prefKey = "prefKey";
        public static final String prefValue = "prefValue";
        public static final String prefLogo = "prefLogo";
        public static final String prefDescription = "prefDescription";
        public static final String prefDefaultValue = "prefDefaultValue";
        public static final String prefActivity = "prefActivity";
        
        public static final String connection = "connection";
        
        public static final String contactType = "contactType";
        
    }
    
    /**
     * Codes 0 to 3, one per named request method, in the order get, delete, post, put.
     */
    public static class connection
    {
    	public static final int get = 0;
    	public static final int delete = 1;
    	public static final int post = 2;
    	public static final int put = 3;
    }
    
    /**
     * Codes 0 to 4 in declaration order; the class shares its name with param.screenSize, which is
     * the separate String key.
     */
    public static class screenSize
    {
        public static final int phone = 0;
        public static final int phablet = 1;
        public static final int tablet = 2;
        public static final int monitor = 3;
        public static final int tv = 4;
    }
        
    /**
     * Three codes, 0 to 2, so a test that only tells portrait from landscape leaves square
     * unhandled.
     */
    public static class orientation
    {
        public static final int portrait = 0;
        public static final int landscape = 1;
        public static final int square = 2;
    }

    /**
     * Two codes: horizontal 0 and vertical 1.
     */
    public static class direction
    {
        public static final int horizontal = 0;
        public static final int vertical = 1;
    }

    /**
     * One range covers both axes: 0 to 2 are horizontal positions and 3 to 5 vertical ones, so a
     * value's axis follows from whether it is below 3.
     */
    public static class justify
    {
        public static final int left = 0;
        public static final int center = 1;
        public static final int right = 2;
        public static final int top = 3;
        public static final int middle = 4;
        public static final int bottom = 5;
    }    

    /**
     * Codes 0 to 2; center is 1 here and in justify, so a bare int does not show which of the two
     * classes it came from.
     */
    public static class textAlign
    {
        public static final int normal = 0;
        public static final int center = 1;
        public static final int opposite = 2;
    }    

    /**
     * Three codes, 0 to 2, named only by position.
     */
    public static class homeButton
    {
        public static final int option1 = 0;
        public static final int option2 = 1;
        public static final int option3 = 2;
    }    

    /**
     * Two codes: normal 0 and bold 1.
     */
    public static class textWeight
    {
        public static final int normal = 0;
        public static final int bold = 1;
    }
    
    /**
     * Two codes: directional 0 and positional 1.
     */
    public static class lightType
    {
        public static final int directional = 0;
        public static final int positional = 1;
    }

    /**
     * String states rather than int codes; each value equals its field name, as in param.
     */
    public static class providerStates
    {
        public static final String loading = "loading";
        public static final String ready = "ready";
        public static final String empty = "empty";
        public static final String error = "error";
        public static final String filtered = "filtered";
        public static final String filteredEmpty = "filteredEmpty";
        public static final String login = "login";
        public static final String more = "more";
        public static final String refresh = "refresh";
        public static final String refreshed = "refreshed";
        public static final String refreshing = "refreshing";
        public static final String remotelySearching = "remotelySearching";
    }    
    
    /**
     * Three String states, each value equal to its field name.
     */
    public static class uiStates
    {
        public static final String collapsed = "collapsed";
        public static final String expanded = "expanded";
        public static final String hidden = "hidden";
    }    
    
    /**
     * No code 0 is declared: aspectFit is 1 and aspectFill is 2, listed out of numeric order, so 0
     * matches neither.
     */
    public static class fit
    {
        public static final int aspectFill = 2;
        public static final int aspectFit = 1;
    }
    
    /**
     * Codes 0 to 2.
     */
    public static class appType
    {
        public static final int allApps = 0;
        public static final int myApps = 1;
        public static final int recentApps = 2;
    }        

    /**
     * Codes 0 to 3.
     */
    public static class contactType
    {
        public static final int allContacts = 0;
        public static final int allGroups = 1;
        public static final int favorites = 2;
        public static final int group = 3;
    }        
    
    /**
     * Codes 0 to 2 naming the stored value's type: boolean, String or int.
     */
    public static class prefType    
    {
        public static final int booleanPref = 0;
        public static final int stringPref = 1;
        public static final int intPref = 2;
    }

    /**
     * Codes run contiguously from 0 (none) to 25. A new type takes the next unused number.
     */
    public static class intentType
    {
        public static final int none = 0;
        public static final int homeScreen = 1;
        public static final int contact = 2;
        public static final int photo = 3;
        public static final int video = 4;
        public static final int music = 5;
        public static final int feedItem = 6;
        public static final int folder = 7;
        public static final int application = 8;
        public static final int preference = 9;
        public static final int preferenceButton = 10;
        public static final int providerState = 11;
        public static final int poster = 12;
        public static final int storeApp = 13;
        public static final int facebookWall = 14;
        public static final int facebookFriends = 15;
        public static final int aboutClaystone = 16;
        public static final int thankYou = 17;
        public static final int index = 18;
        public static final int ad = 19;
        public static final int website = 20;
        public static final int separator = 21;
        public static final int weather = 22;
        public static final int theme = 23;
        public static final int welcome = 24;
        public static final int twitter = 25;
    }    

    /**
     * Values are long bit masks combined with OR. Example: addFlags(claystonePro, portrait) gives
     * 0x0003, and flagsSet(0x0003, showPreloader) is false because 0x0003 & 0x0004 is 0.
     */
    public static class flags
    {
        /**
         * flagsSet is true when any bit of flags is present in val, not only when all are:
         * flagsSet(0x0002, 0x0006) is true.
         */
        public static boolean flagsSet(long val, long flags) { return (val & flags) != 0; }
        public static long addFlags(long val, long flags) { return (val | flags); }
        /**
         * sharedForThemes is 0 and sets no bit: addFlags with it returns val unchanged, and
         * flagsSet(val, sharedForThemes) is false for every val.
         */
        public static final long sharedForThemes = 0x0000;
        public static final long claystonePro = 0x0001;
        public static final long portrait = 0x0002;
        public static final long showPreloader = 0x0004;
    }
    
    /**
     * Two codes: amazon 0 and google 1.
     */
    public static class appStore
    {
        public static final int amazon = 0;
        public static final int google = 1;
    }
    
    /**
     * Codes 0 to 2.
     */
    public static class amazonType
    {
        public static final int apps = 0;
        public static final int books = 1;
        public static final int videos = 2;
    }    
    
    /**
     * Codes 0 to 2 in the order small, medium, large.
     */
    public static class imageSize
    {
        public static final int small = 0;
        public static final int medium = 1;
        public static final int large = 2;
    }    

    /**
     * Two codes: wall 0 and friends 1.
     */
    public static class facebookRequestType
    {
        public static final int wall = 0;
        public static final int friends = 1;
    }    
}
