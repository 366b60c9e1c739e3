/*
 * Parses feed XML whose entries are item or entry elements with a pull parser, and hands each
 * entry's extracted values to a listener as a Bundle. It also offers string helpers for URLs,
 * percent-encoding, character references and simple regex-based HTML scraping. getFeed walks the
 * parser events and opens a Bundle at each item element. For every start tag inside the item,
 * setFeedItemItemsToBundle matches "//"-separated paths by depth relative to the item, and
 * setNodeOrAttribute and evaluateExpression then copy text or attributes into the Bundle. These
 * steps share the parser, the current Bundle and per-key path, level-flag and count state held in
 * fields, so one instance parses one feed at a time. The HtmlEntities table backs the reference
 * converters, which convertXmlResourceParserToString uses to escape text and attribute values when
 * it writes a resource parser back out as XML.
 */
package com.galtalor.obsidian.util;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.apache.commons.io.IOUtils;

public class XmlUtil {
    
    /**
     * The pull parser of the current getFeed call. The private helpers read its current event,
     * name, depth and attributes, so they only give meaningful results while getFeed has it
     * positioned on a start tag.
     */
    private XmlPullParser mParser = null;
    
    /**
     * Parser depth of the item element that opened mBundle. setFeedItemItemsToBundle subtracts it
     * from the current depth so that direct children of the item sit at relative depth 1.
     */
    private int mDepth = 0;
    
    /**
     * Values of the item being read, keyed by path key. It is null outside an item, and getFeed
     * creates a new Bundle at each item start, so this class does not touch a Bundle again after
     * handing it to the listener.
     */
    private Bundle mBundle = null;
    
    /**
     * Receives each finished item and any failure. When it is null, items are still parsed but
     * their Bundles are dropped.
     */
    private OnFeedItemListener mFeedItemListener = null;
    
    /**
     * Maps each key to its path segments, split on "//". With the default paths, a key gets its
     * segments on the first start tag that has a fitting candidate, and it keeps them for later
     * items, because resetFeedItemItems does not clear this Bundle.
     */
    private Bundle mFeedItemItems = null;
    
    /**
     * Maps each key to three flags recording which leading segments of its path matched inside the
     * current item. Flag n set means segment n matched, and that flag gates a match at relative
     * depth n + 2.
     */
    private Bundle mFeedItemItemsLevelsVisited = null;
    
    /**
     * Maps each key to how many elements of a bracket expression have been seen in the current
     * item. "[n]" paths compare against this count, and resetFeedItemItems sets it back to 0 at
     * each item end.
     */
    private Bundle mFeedItemItemsRepetitions = null;
    
    /**
     * Last text read by nextText. It is reused when a later key asks for text while the parser
     * already sits on that element's end tag.
     */
    private String mText = null;
    
    
    public enum FeedItemData {
        /**
         * getFeed uses these candidates to recognise the item element itself when no item name is
         * passed: the first start tag named like one of them sets the item name.
         */
        items("item", new String[]{"item", "entry"}),
        
        titles("title", new String[]{"title"}), 
        
        descriptions("description", new String[]{"description", "summary", "encoded"}), 
        
        /**
         * "link@href" is tried first, so a link element carrying an href attribute yields the
         * attribute value, and a link element without one falls back to its text.
         */
        links("link", new String[]{"link@href", "link"}), 
        
        /**
         * Example: a thumbnail tag with a url attribute selects "thumbnail@url"; without the
         * attribute that candidate is skipped and the plain "thumbnail" candidate reads the
         * element text.
         */
        thumbnails("thumbnail", new String[]{"image", "icon", "logo", "thumbnail@url", "thumbnail", "content@url"}), 
        
        dates("date", new String[]{"pubDate", "updated", "published", "date"}), 
        
        /**
         * The empty brackets collect every category inside one item: three category elements with
         * texts a, b and c give "a||b||c".
         */
        categories("category", new String[]{"category[]"}), 
        
        /**
         * The first candidate needs an author element with a name child under the item; "creator"
         * matches an element of that name directly under the item.
         */
        authors("author", new String[]{"author//name", "creator"}), 
        
        authorLinks("authorLink", new String[]{"author//uri"}), 
        
        keywords("keywords", new String[]{"group//keywords"}), 
        
        /**
         * Example: under where and Point, at relative depth 3, the first pos element of an item
         * has its text stored; later pos elements in the same item are counted but not stored.
         */
        latitude("latitude", new String[]{"where//Point//pos[0]"}), 
        
        longitude("longitude", new String[]{"where//Point//pos[0]"}),
        
        ;
        
        private String mName = null;
        
        private String[] mItems = null;
        
        /**
         * The array is stored as given and getItems returns that same array, so callers must not
         * modify it, or the paths change for every later parse.
         */
        private FeedItemData(String name, String[] items) {
            
            mName = name;
            mItems = items;
        }
        
        
        public String getName() {
            
             return mName;
        }
        
        public String[] getItems() {
            
            return mItems;
        }
    }
    
    
    /**
     * Lookup table between a character and its named, decimal and hex references, keyed by the
     * character. Every lookup except the by-character ones scans all entries in HashMap order,
     * which is unspecified; where two entries share a value, which one a scan reaches first
     * depends on that order. As a non-static inner class it needs an enclosing XmlUtil instance.
     */
    public final class HtmlEntities {
        
        /**
         * Anonymous HashMap subclass filled in an instance initializer; the serialVersionUID only
         * serves Serializable for that subclass. Every HtmlEntities instance builds its own copy
         * of the table.
         */
        private final HashMap<String, HtmlEntity> mItems = new HashMap<String, HtmlEntity>() {
            
            private static final long serialVersionUID = 1L;
            
            {
                // The arguments are the character, named reference, decimal reference and hex
                // reference; an entry with an empty named reference has no named form.
                put("\"",            new HtmlEntity("\"",         "&quot;",  "&#34;",    "&#x22;"));
                put("·ê¶",             new HtmlEntity("·ê¶",          "",        "&#5158;",  "&#x1426;"));
                put("‚Äú",             new HtmlEntity("‚Äú",          "",        "&#147;",   "&#x93;"));
                put("‚Äù",             new HtmlEntity("‚Äù",          "",        "&#148;",   "&#x94;"));
                put("\'",            new HtmlEntity("'",          "&apos;",  "&#39;",    "&#x27;"));
                put("‚Äô",             new HtmlEntity("'",          "",        "&#146;",   "&#x92;"));
                put("&",             new HtmlEntity("&",          "&amp;",   "&#38;",    "&#x26;"));
                put("<",             new HtmlEntity("<",          "&lt;",    "&#60;",    "&#x3C;"));
                put(">",             new HtmlEntity(">",          "&gt;",    "&#62;",    "&#x3E;"));
                put("^",             new HtmlEntity("^",          "&circ;",  "&#94;",    "&#x5E;"));
                put("~",             new HtmlEntity("~",          "&tilde;", "&#126;",   "&#x7E;"));
                put("‚Ç¨",             new HtmlEntity("‚Ç¨",          "&euro;",  "&#8364;",  "&#x20AC;"));
                put("‚Ä∞",             new HtmlEntity("‚Ä∞",          "&permil;","&#8240;",  "&#x2030;"));
                put("=",             new HtmlEntity("=",          "&equals;","&#61;",    "&#x3D;"));
                }};
        
        
        /**
         * Accepts the character or any of its three references and returns the entry's ascii
         * field; it returns null for null, empty or unknown input. For example, "<", "&lt;",
         * "&#60;" and "&#x3C;" all give "<".
         */
        public String getAsciiFromAny(String any) {
            
            String ascii = null;
            
            if(!TextUtils.isEmpty(any)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    ascii = iterator.next();
                    
                    HtmlEntity entity = mItems.get(ascii);
                    
                    if(entity != null) {
                        
                        if(TextUtils.equals(any, entity.ascii) || TextUtils.equals(any, entity.entity) || TextUtils.equals(any, entity.decimal) || TextUtils.equals(any, entity.hex)) {
                            
                            return entity.ascii;
                        }
                    }
                }
            }
            
            
            return null;
        }
        
        
        /**
         * Matches only the decimal form and returns the map key rather than the ascii field, which
         * differs for an entry whose key is not its ascii value. "&#38;" gives "&".
         */
        public String getAsciiFromDecimal(String decimal) {
            
            String ascii = null;
            
            if(!TextUtils.isEmpty(decimal)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    ascii = iterator.next();
                    
                    HtmlEntity entity = mItems.get(ascii);
                    
                    if(entity != null) {
                        
                        if(TextUtils.equals(decimal, entity.decimal)) {
                            
                            return ascii;
                        }
                    }
                }
            }
            
            return null;
        }
        
        
        /**
         * Works like getAsciiFromDecimal for the hex form: "&#x3E;" gives ">".
         */
        public String getAsciiFromHex(String hex) {
            
            String ascii = null;
            
            if(!TextUtils.isEmpty(hex)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    ascii = iterator.next();
                    
                    HtmlEntity entity = mItems.get(ascii);
                    
                    if(entity != null) {
                        
                        if(TextUtils.equals(hex, entity.hex)) {
                            
                            return ascii;
                        }
                    }
                }
            }
            
            return null;
        }
        
        
        /**
         * Any of the four forms goes in and the named reference comes out: "&#60;" gives "&lt;".
         * Null is returned for empty or unknown input.
         */
        public String getEntity(String any) {
            
            String entity = null;
            
            if(!TextUtils.isEmpty(any)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(any, item.ascii) || TextUtils.equals(any, item.entity) || TextUtils.equals(any, item.decimal) || TextUtils.equals(any, item.hex)) {
                            
                            return item.entity;
                        }
                    }
                }
            }
            
            return entity;
        }
        
        
        /**
         * A direct map lookup, so only a string equal to a table key matches: "~" gives "&tilde;".
         */
        public String getEntityFromAscii(String ascii) {
            
            String entity = null;
            
            if(!TextUtils.isEmpty(ascii)) {
                
                HtmlEntity item = mItems.get(ascii);
                
                if(item != null) {
                    
                    entity = item.entity;
                }
            }
            
            return entity;
        }
        
        
        /**
         * Matches only the decimal form: "&#94;" gives "&circ;".
         */
        public String getEntityFromDecimal(String decimal) {
            
            String ascii = null;
            
            if(!TextUtils.isEmpty(decimal)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    ascii = iterator.next();
                    
                    HtmlEntity item = mItems.get(ascii);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(decimal, item.decimal)) {
                            
                            return item.entity;
                        }
                    }
                }
            }
            
            return null;
        }
        
        
        /**
         * Matches only the hex form: "&#x26;" gives "&amp;".
         */
        public String getEntityFromHex(String hex) {
            
            String ascii = null;
            
            if(!TextUtils.isEmpty(hex)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    ascii = iterator.next();
                    
                    HtmlEntity item = mItems.get(ascii);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(hex, item.hex)) {
                            
                            return item.entity;
                        }
                    }
                }
            }
            
            return null;
        }
        
        
        /**
         * Any form goes in and the decimal reference comes out: "&euro;" gives "&#8364;".
         */
        public String getDecimal(String any) {
            
            String decimal = null;
            
            if(!TextUtils.isEmpty(any)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(any, item.ascii) || TextUtils.equals(any, item.entity) || TextUtils.equals(any, item.decimal) || TextUtils.equals(any, item.hex)) {
                            
                            return item.decimal;
                        }
                    }
                }
            }
            
            return decimal;
        }
        
        
        /**
         * A direct map lookup by character: "=" gives "&#61;".
         */
        public String getDecimalFromAscii(String ascii) {
            
            String decimal = null;
            
            if(!TextUtils.isEmpty(ascii)) {
                
                HtmlEntity item = mItems.get(ascii);
                
                if(item != null) {
                    
                    decimal = item.decimal;
                }
            }
            
            return decimal;
        }
        
        
        /**
         * Matches only the named form: "&gt;" gives "&#62;".
         */
        public String getDecimalFromEntity(String e) {
            
            String decimal = null;
            
            if(!TextUtils.isEmpty(e)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(e, item.entity)) {
                            
                            return item.decimal;
                        }
                    }
                }
            }
            
            return decimal;
        }
        
        
        /**
         * Matches only the hex form: "&#x7E;" gives "&#126;".
         */
        public String getDecimalFromHex(String hex) {
            
            String decimal = null;
            
            if(!TextUtils.isEmpty(hex)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(hex, item.hex)) {
                            
                            return item.decimal;
                        }
                    }
                }
            }
            
            return decimal;
        }
        
        
        /**
         * Any form goes in and the hex reference comes out: "&" gives "&#x26;".
         */
        public String getHex(String any) {
            
            String hex = null;
            
            if(!TextUtils.isEmpty(any)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(any, item.ascii) || TextUtils.equals(any, item.entity) || TextUtils.equals(any, item.decimal) || TextUtils.equals(any, item.hex)) {
                            
                            return item.hex;
                        }
                    }
                }
            }
            
            return hex;
        }
        
        
        /**
         * A direct map lookup; convertAsciiToHex calls it once per character, so "<" gives
         * "&#x3C;".
         */
        public String getHexFromAscii(String ascii) {
            
            String hex = null;
            
            if(!TextUtils.isEmpty(ascii)) {
                
                HtmlEntity item = mItems.get(ascii);
                
                if(item != null) {
                    
                    hex = item.hex;
                }
            }
            
            return hex;
        }
        
        
        /**
         * Matches only the named form: "&quot;" gives "&#x22;".
         */
        public String getHexFromEntity(String e) {
            
            String hex = null;
            
            if(!TextUtils.isEmpty(e)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(e, item.entity)) {
                            
                            return item.hex;
                        }
                    }
                }
            }
            
            return hex;
        }
        
        
        /**
         * Matches only the decimal form: "&#39;" gives "&#x27;".
         */
        public String getHexFromDecimal(String decimal) {
            
            String hex = null;
            
            if(!TextUtils.isEmpty(decimal)) {
                
                for(Iterator<String> iterator = mItems.keySet().iterator(); iterator.hasNext();) {
                    
                    String key = iterator.next();
                    
                    HtmlEntity item = mItems.get(key);
                    
                    if(item != null) {
                        
                        if(TextUtils.equals(decimal, item.decimal)) {
                            
                            return item.hex;
                        }
                    }
                }
            }
            
            return hex;
        }
    }
    
    
    /**
     * One table row. The fields are package-private and final, and HtmlEntities reads them
     * directly.
     */
    public final class HtmlEntity {
        
        final String ascii;
        final String entity;
        final String decimal;
        final String hex;
        
        
        public HtmlEntity(String ascii, String entity, String decimal, String hex) {
            
            this.ascii = ascii;
            this.entity = entity;
            this.decimal = decimal;
            this.hex = hex;
        }
    }
    
    
    /**
     * Parses instream until the document ends or an end tag named tag appears, calling the
     * listener once per item element. item names the item element; if it is empty, the first item
     * or entry start tag sets it. items maps Bundle keys to custom path strings, while null
     * selects the FeedItemData paths. The stream is not closed here. Any exception stops parsing,
     * is logged and is reported through onFeedError, and items already delivered stay delivered.
     */
    public final void getFeed(InputStream instream, String tag, String item, Bundle items) {
        
        try {
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName and getAttributeName return local names, so
            // prefixed elements and attributes are compared against the paths without their
            // prefix.
            factory.setNamespaceAware(true);
            
            mParser = factory.newPullParser();
            
            // A null encoding lets the parser detect the encoding from the document itself.
            mParser.setInput(instream, null);
            
            boolean isEndTag = false;
            
            int position = mParser.getEventType();
            
            // Per-call state is created fresh, so paths, flags and counts from an earlier getFeed
            // call on this instance do not carry over.
            mFeedItemItems = new Bundle();
            mFeedItemItemsLevelsVisited = new Bundle();
            mFeedItemItemsRepetitions = new Bundle();
            
            // until the document ends or the parent tag is closed
            while(position != XmlPullParser.END_DOCUMENT && !isEndTag) {
                
                // The label lets the end-tag branches leave the switch early; the loop still
                // advances with next afterwards.
                checkTagEvent:
                switch(position) {
                
                    case XmlPullParser.START_TAG:
                        
                        String startTagName = mParser.getName();
                        
                        if(startTagName != null) {
                            
                            // Item-name detection runs on each start tag until one matches; after
                            // that, item stays set for the rest of this call.
                            if(TextUtils.isEmpty(item)) {
                                
                                String[] feedItemDataItems = FeedItemData.items.getItems();
                                
                                for(String feedItemDataItem : feedItemDataItems) {
                                    
                                    if(TextUtils.equals(startTagName, feedItemDataItem)) {
                                        
                                        item = feedItemDataItem;
                                        
                                        break;
                                    }
                                }
                            }
                            
                            // a new item element starts
                            if(!TextUtils.isEmpty(item) && TextUtils.equals(startTagName, item)) {
                                
                                // A new Bundle is started for each item; the previous item's
                                // values already went to the listener at its end tag.
                                mBundle = new Bundle();
                                
                                // returns the depth of the currently looked element
                                mDepth = mParser.getDepth();
                                
                                // Paths beginning with "@" refer to attributes of the item element
                                // itself, so they are read now, while the parser sits on its start
                                // tag. Example: items {"id": "@id"} stores the item's id attribute
                                // under "id".
                                if(items != null) {
                                    
                                    Set<String> itemKeys = items.keySet();
                                    
                                    for(String itemKey : itemKeys) {
                                        
                                        String itemValue = items.getString(itemKey);
                                        
                                        if(!TextUtils.isEmpty(itemValue) && itemValue.indexOf("@") == 0) {
                                            
                                            // if there is an attribute instead of a node
                                            setNodeOrAttribute(itemKey, itemValue);
                                        }
                                    }
                                }
                            } else if(mBundle != null) {
                                
                                // if a different element was found
                                // store in the bundle
                                
                                if(items == null) {
                                    
                                    // For each constant whose path is not known yet, the first
                                    // candidate that begins with this tag name, and whose
                                    // attribute this tag carries, is chosen. Bundle.get returns
                                    // null both for absent keys and for stored null arrays, so a
                                    // key with no fitting candidate is retried on every later
                                    // start tag until one fits.
                                    FeedItemData[] feedItemDataArray = FeedItemData.values();
                                    
                                    for(FeedItemData feedItemDataArrayItem : feedItemDataArray) {
                                        
                                        if(mFeedItemItems.get(feedItemDataArrayItem.getName()) == null) {
                                            
                                            mFeedItemItems.putStringArray(feedItemDataArrayItem.getName(), getFeedItemItemAsArray(feedItemDataArrayItem, startTagName));
                                            
                                            // Three flags cover the levels that can come before
                                            // the last segment, so setFeedItemItemsToBundle
                                            // handles paths of up to four segments.
                                            mFeedItemItemsLevelsVisited.putBooleanArray(feedItemDataArrayItem.getName(), new boolean[3]);
                                        }
                                    }
                                } else {
                                    
                                    // Custom paths are added for every key, including "@" paths
                                    // already read at the item start; split turns "@id" into the
                                    // single segment "@id", whose name part is empty and never
                                    // equals a tag name.
                                    Set<String> itemKeys = items.keySet();
                                    
                                    for(String itemKey : itemKeys) {
                                        
                                        // in case of custom items allowed
                                        mFeedItemItems.putStringArray(itemKey, items.getString(itemKey).split("//"));
                                        
                                        // Custom paths are split again at every start tag inside
                                        // an item, and their flags are created once and cleared
                                        // between items. Every key in items must
                                        // have a non-null string, or split throws and parsing
                                        // ends.
                                        if(!mFeedItemItemsLevelsVisited.containsKey(itemKey)) {
                                            
                                            mFeedItemItemsLevelsVisited.putBooleanArray(itemKey, new boolean[3]);
                                        }
                                    }
                                }
                                
                                // Matches the current tag against every key's path at its relative
                                // depth and stores text or attributes. This may advance the parser
                                // to this element's end tag through nextText.
                                setFeedItemItemsToBundle();
                            }
                        }
                        
                        break;
                    
                    
                    // An element whose text was read through nextText has its end tag consumed
                    // already, so that end tag never reaches this case.
                    case XmlPullParser.END_TAG:
                        
                        String endTagName = mParser.getName();
                        
                        if(endTagName != null) {
                            
                            // check if it's closing the element which was opened
                            if(!TextUtils.isEmpty(item) && TextUtils.equals(endTagName, item) && mBundle != null) {
                                
                                // The finished Bundle goes to the listener first; then the level
                                // flags and repetition counts are cleared, so the next item
                                // matches its paths from the top.
                                if(mFeedItemListener != null) {
                                    
                                    mFeedItemListener.onFeedItem(this, mBundle);
                                }
                                
                                resetFeedItemItems();
                                
                                isEndTag = false;
                                mBundle = null;
                                
                                break checkTagEvent;
                            }
                            
                            // The closing tag of the container stops the loop; with an empty tag,
                            // parsing runs to the end of the document.
                            if(!TextUtils.isEmpty(tag) && TextUtils.equals(endTagName, tag)) {
                                
                                isEndTag = true;
                                
                                break checkTagEvent;
                            }
                        }
                        
                        break;
                }
                
                // next advances one event; when a helper already moved the parser to an end tag,
                // this steps past it.
                position = mParser.next();
            }
        } catch (Exception e) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".getFeed() :: EXCEPTION:" + e.toString());
            if(mFeedItemListener != null) {
                mFeedItemListener.onFeedError();
            }
        }
    }
    
    
    /**
     * Must be set before getFeed to receive items; the listener is called on the same thread that
     * runs getFeed, while parsing is in progress.
     */
    public void setOnFeedItemListener(final OnFeedItemListener listener) {
        
        mFeedItemListener = listener;
    }
    
    
    public static String getValidUrl(String url, boolean correct) {
        
        String regex = "^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*";
        
        if(!url.matches(regex)) {
            
            if(correct) {
                
                if(url.length() < 7) {
                    
                    url = "http://" + url;
                } else if(!url.substring(0, 7).contains("http://")) {
                    
                    url = "http://" + url;
                }
                
                if(url.matches(regex)) {
                    
                    return url;
                }
            }
            
            url = null;
        }
        
        return url;
    }
    
    
    /**
     * Reads instream fully into memory, then returns count streams over the same bytes and closes
     * the source. A count below 1 returns null without touching the stream. A failure while
     * reading is logged, the source is closed quietly, and null is returned.
     */
    public static InputStream[] cloneInputStream(InputStream instream, int count) {
        
        InputStream[] clones = null;
        
        if(count >= 1) {
            
            try {
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                int length = 0;
                byte[] buffer = new byte[1024];
                
                // Read bytes for the current input stream into the buffer
                while((length = instream.read(buffer)) > 0) {
                    
                    baos.write(buffer, 0, length);
                }
                
                baos.flush();
                
                clones = new InputStream[count];
                
                // Each clone gets its own array from toByteArray, so reading one clone does not
                // move or change the others.
                for(int b = 0; b <= count - 1; b++) {
                    
                    // Convert the buffer to ByteArrayInputStream
                    clones[b] = new ByteArrayInputStream(baos.toByteArray());
                }
                
                instream.close();
                baos.close();
            } catch (Throwable e) {
                
                Util.logE(XmlUtil.class.getSimpleName() + ".cloneInputStream() :: EXCEPTION:" + e.toString());
                
                IOUtils.closeQuietly(instream);
            }
        }
        
        return clones;
    }
    
    
    /**
     * Reads the input stream as string.
     *
     * @param instream Input stream.
     * @param charset  Character set.
     *
     * @return The string representation of input stream.
     */
    public static String readInputStream(InputStream instream, String charset) {
        
        String stringRepresentation = null;
        
        // A null stream or an empty charset is only logged, and null is returned.
        if(instream == null) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".readInoutStreamAsString() :: 'is' argument can't be null");
        } else {
            
            if(TextUtils.isEmpty(charset)) {
                
                Util.logE(XmlUtil.class.getSimpleName() + ".readInoutStreamAsString() :: charset=] can't be empty");
            } else {
                
                try {
                    
                    // The "\\A" delimiter matches only at the start of input, so next returns the
                    // whole stream as one token. An empty stream has no token, so next throws and
                    // null is returned. The Scanner and the stream are left open for the caller.
                    Scanner scanner = new Scanner(instream, charset).useDelimiter("\\A");
                    
                    stringRepresentation = scanner.next();
                } catch (Exception e) {
                    
                    Util.logE(XmlUtil.class.getSimpleName() + ".readInputStreamAsString() :: EXCEPTION:" + e.toString());
                }
            }
        }
        
        return stringRepresentation;
    }
    
    
    /**
     * Percent-encodes every character outside the unescaped set, using its UTF-8 bytes.
     * Characters listed in excluded are removed from the unescaped set.
     */
    public static String encodeURIComponent(String s, String excluded) {
        
        // Stays null for null or empty s and after any exception.
        String result = null;
        
        try {
            
            if(!TextUtils.isEmpty(s)) {
                
                // These characters are copied as they are; characters named in excluded are
                // removed from this set so they get encoded too. For example, excluded "()" makes
                // "(" come out as "%28".
                String unescapedSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*()";
                
                if(!TextUtils.isEmpty(excluded)) {
                    
                    char[] chars = excluded.toCharArray();
                    
                    int len = chars.length;
                    
                    for(int a = 0; a < len; a++) {
                        
                        String temp = "" + chars[a];
                        
                        int index = unescapedSet.indexOf(temp);
                        
                        // Only the first occurrence is removed, which is enough because each
                        // character appears once in the set.
                        if(index > -1) {
                            
                            if(index < unescapedSet.length() - 1) {
                                
                                unescapedSet = unescapedSet.substring(0, index) + unescapedSet.substring(index + 1);
                            } else {
                                
                                unescapedSet = unescapedSet.substring(0, index);
                            }
                        }
                    }
                }
                
                byte[] utf8 = null;
                
                // The capacity allows three output characters per input character, as one "%XX"
                // does for a single byte.
                StringBuilder sb = new StringBuilder(s.length() * 3);
                
                int len = s.length();
                
                for(int a = 0; a < len; a++) {
                    
                    // Takes one whole code point, so a surrogate pair is encoded as a single
                    // four-byte UTF-8 sequence rather than two separate halves, and a then skips
                    // its second char.
                    String current = s.substring(a, s.offsetByCodePoints(a, 1));
                    
                    a += current.length() - 1;
                    
                    // Example: "a é" becomes "a%20%C3%A9", because the space is outside the set
                    // and é has two UTF-8 bytes.
                    if(unescapedSet.indexOf(current) == -1) {
                        
                        utf8 = current.getBytes("UTF-8");
                        
                        sb.append(encodeURIComponentGetHex(utf8));
                    } else {
                        
                        sb.append(current);
                    }
                }
                
                return sb.toString();
            }
        } catch (Exception e) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".encodeURIComponent() :: EXCEPTION:" + e.toString());
        }
        
        return result;
    }
    
    
    /**
     * Decodes a percent-encoded UTF-8 string; '+' is decoded as a space.
     */
    public static String decodeURIComponent(String s) {
        
        // sumb accumulates the bits of a multibyte UTF-8 character, and m counts the continuation
        // bytes still missing; both carry over between loop iterations. A null s, or a '%' without
        // two characters after it, throws inside the try, is logged, and the method returns null.
        int sumb = 0;
        
        int m = -1;
        
        try {
            
            StringBuffer sb = new StringBuffer();
            
            int b = 0;
            
            int len = s.length();
            
            for(int a = 0; a < len; a++) {
                
                char c = s.charAt(a);
                
                switch(c) {
                    
                    case '%':
                        
                        // For each hex digit, a decimal digit gives its value and anything else
                        // gives 10 plus its distance from 'a' after lower-casing, masked to four
                        // bits. "%C3" gives 12 and 3, so b becomes 0xC3.
                        int hb = (Character.isDigit(c = s.charAt(++a)) ? c - '0' : 10 + Character.toLowerCase(c) - 'a') & 0xF;
                        int lb = (Character.isDigit(c = s.charAt(++a)) ? c - '0' : 10 + Character.toLowerCase(c) - 'a') & 0xF;
                        
                        b = (hb << 4) | lb;
                        
                        break;
                    
                    case '+':
                        
                        b = ' ';
                        
                        break;
                    
                    default:
                        
                        b = c;
                        
                        break;
                }
                
                // Worked example "%C3%A9": 0xC3 matches 110x xxxx, so sumb = 3 and m = 1. 0xA9 is
                // a continuation byte, so sumb = (3 << 6) | 0x29 = 0xE9, m reaches 0, and U+00E9
                // is appended.
                if((b & 0xC0) == 0x80) {
                    
                    // 10xx xxxx, a continuation byte
                    sumb = (sumb << 6) | (b & 0x3F);
                    
                    if(--m == 0) {
                        
                        // append completed multibyte character
                        if(Character.isValidCodePoint(sumb)) {
                            
                            sb.appendCodePoint(sumb);
                        } else {
                            
                            sb.append((char)sumb);
                        }
                    }
                } else if((b & 0x80) == 0x00) {
                    
                    // 0xxx xxxx, a one-byte character
                    sb.append((char)b);
                } else if((b & 0xE0) == 0xC0) {
                    
                    // 110x xxxx, a two-byte character
                    sumb = b & 0x1F;
                    
                    m = 1;
                } else if((b & 0xF0) == 0xE0) {
                    
                    // 1110 xxxx, a three-byte character
                    sumb = b & 0x0F;
                    
                    m = 2;
                } else if((b & 0xF8) == 0xF0) {
                    
                    // 1111 0xxx, a four-byte character
                    sumb = b & 0x07;
                    
                    m = 3;
                } else if((b & 0xFC) == 0xF8) {
                    
                    // 1111 10xx, a five-byte character - invalid for Unicode
                    sumb = b & 0x03;
                    
                    m = 4;
                } else {
                    
                    // 1111 110x, a six-byte character - invalid for Unicode
                    sumb = b & 0x01;
                    
                    m = 5;
                }
            }
            
            return new String(sb.toString());
        } catch (Exception e) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".decodeURIComponent() :: EXCEPTION:" + e.toString());
        }
        
        return null;
    }
    
    
    /**
     * Writes every byte as "%" followed by two uppercase hex digits. The mask turns negative Java
     * bytes into 0 to 255, so -61 becomes 0xC3 and "%C3".
     */
    private static String encodeURIComponentGetHex(byte[] buf) {
        
        StringBuilder result = new StringBuilder(buf.length * 3);
        
        int len = buf.length;
        
        for(int a = 0; a < len; a++) {
            
            int n = buf[a] & 0xFF;
            
            result.append("%");
            
            // Long.toString gives one digit for values below 16, so the padding zero makes 0x0A
            // come out as "%0A".
            if(n < 0x10) {
                
                result.append("0");
            }
            
            result.append(Long.toString(n, 0x10).toUpperCase());
        }
        
        return result.toString();
    }
    
    
    /**
     * Replaces each character that has a table entry with its hex reference: "a<b" gives
     * "a&#x3C;b". Characters listed in exclusions are kept as they are. Null or empty input gives
     * "".
     */
    public String convertAsciiToHex(String s, String[] exclusions) {
        
        if(!TextUtils.isEmpty(s)) {
            
            // A new table is built on every call.
            HtmlEntities entities = new HtmlEntities();
            
            StringBuffer sb = new StringBuffer();
            
            int len = s.length();
            
            for(int a = 0; a < len; a++) {
                
                // Works one UTF-16 char at a time, so only one-char table keys can match; a
                // character without an entry is copied unchanged.
                String temp = new StringBuilder().append(s.charAt(a)).toString();
                
                if(exclusions != null && exclusions.length > 0) {
                    
                    // The exclusions list is rebuilt for each character and compared against
                    // one-char strings, so longer entries in it never match.
                    List<String> exclusionsList = Arrays.asList(exclusions);
                    
                    if(exclusionsList.contains(temp)) {
                        
                        sb.append(temp);
                        
                        continue;
                    }
                }
                
                // Example: "a&b" with exclusions {"&"} stays "a&b"; without exclusions it becomes
                // "a&#x26;b".
                String temp2 = entities.getHexFromAscii(temp);
                
                if(!TextUtils.isEmpty(temp2)) {
                    
                    sb.append(temp2);
                } else {
                    
                    sb.append(temp);
                }
            }
            
            return sb.toString();
        } else {
            
            return "";
        }
    }
    
    
    /**
     * Turns known references back into characters: "a&amp;b" gives "a&b" and "&#x3C;" gives "<".
     * Unknown references such as "&foo;" are kept, and an "&" with no later ";" is copied as is.
     */
    public String convertAnyToAscii(String s) {
        
        if(!TextUtils.isEmpty(s)) {
            
            HtmlEntities entities = new HtmlEntities();
            
            StringBuffer sb = new StringBuffer();
            
            int len = s.length();
            
            for(int a = 0; a < len; a++) {
                
                char c = s.charAt(a);
                
                if(c == '&') {
                    
                    // Another "&" before the next ";" means this "&" starts no reference. In "a &
                    // b&amp;" the first "&" is copied as it is, then "&amp;" becomes "&", which
                    // gives "a & b&".
                    int cmp = s.indexOf(";", a);
                    
                    int next = s.indexOf("&", a + 1);
                    
                    if(next != -1 && next < cmp) {
                        
                        cmp = -1;
                    }
                    
                    if(cmp == -1) {
                        
                        sb.append('&');
                    } else {
                        
                        // The candidate includes both the "&" and the ";", so it can equal table
                        // forms such as "&lt;" or "&#60;".
                        String temp = s.substring(a, cmp + 1);
                        
                        String temp2 = entities.getAsciiFromAny(temp);
                        
                        if(!TextUtils.isEmpty(temp2)) {
                            
                            sb.append(temp2);
                        } else {
                            
                            sb.append(temp);
                        }
                        
                        // Jumps to the ";"; the loop's a++ then resumes right after the reference.
                        a = cmp;
                    }
                } else {
                    
                    sb.append(c);
                }
            }
            
            return sb.toString();
        } else {
            
            return "";
        }
    }
    
    
    /**
     * Repeatedly find and extract substrings between 2 substrings on a string.
     *
     * @param string the original string.
     * @param startSubstring starting substring.
     * @param endSubstring ending substring.
     *
     * @return A String array containing all extracted substrings.
     */
    public String[] getSubstringsBetween(String string, String startSubstring, String endSubstring) {
        
        // Null or whitespace-only arguments return null before any search.
        if(string == null || string.trim().length() == 0) {
            
            return null;
        }
        
        if(startSubstring == null || startSubstring.trim().length() == 0) {
            
            return null;
        }
        
        if(endSubstring == null || endSubstring.trim().length() == 0) {
            
            return null;
        }
        
        ArrayList<String> results = new ArrayList<String>();
        
        // we'll go until the maximum number of possible cases (hardcoded to 200 here)
        for(int a = 0; a < 200; a++) {
            
            // Each round takes the text between the first start and the next end after it, then
            // continues on what follows that end. Example: "a[1]b[2]" with "[" and "]" gives "1"
            // with rest "b[2]", then "2" with rest "", and returns ["1", "2"].
            String[] temp = getSubstring(string, startSubstring, endSubstring);
            
            // if no more substrings
            if(temp == null) {
                
                break;
            }
            
            results.add(temp[0]);
            
            string = temp[1];
            
            // if no more string to iterate
            if(string.length() == 0) {
                
                break;
            }
        }
        
        // When nothing is found, null is returned rather than an empty array.
        if(results.size() <= 0) {
            
            return null;
        }
        
        return results.toArray(new String[results.size()]);
    }
    
    
    /**
     * Find and extract substrings enclosed inside an HTML tag.
     *
     * @param string the original string.
     * @param htmlTag the name of the HTML tag without '<' and '>'.
     *
     * @return An ArrayList<String> containing all extracted substrings.
     */
    public ArrayList<String> getHtmlTagSubstrings(String string, String htmlTag) {
        
        if(string == null || string.trim().length() == 0) {
            
            return null;
        }
        
        ArrayList<String> results = new ArrayList<String>();
        
        Pattern pattern = Pattern.compile("\\</*?" + htmlTag + ".+?\\>", Pattern.CASE_INSENSITIVE);
        
        Matcher matcher = pattern.matcher(string);
        
        while(matcher.find()) {
            
            results.add(matcher.group());
        }
        
        // When nothing matches, null is returned rather than an empty list.
        if(results.size() <= 0) {
            
            results = null;
        }
        
        return results;
    }
    
    
    /**
     * Find and extract the value of a property enclosed inside an HTML tag.
     *
     * @param string the original string.
     * @param htmlTag the name of the HTML tag without '<' and '>'.
     * @param property name of the property.
     *
     * @return An String array containing the property values matching the exact index resulting from getHtmlTagSubstrings().
     */
    public String[] getPropertyFromHtmlTagSubstrings(String string, String htmlTag, String property) {
        
        // property must be non-null because toLowerCase is called on it. results[a] belongs to the
        // a-th tag found, and it is null where that tag has no such property.
        ArrayList<String> substringsLeft = getHtmlTagSubstrings(string, htmlTag);
        
        if(substringsLeft != null) {
            
            int length = substringsLeft.size();
            
            String properties = property.toLowerCase();
            
            String[] results = new String[length];
            
            for(int a = 0; a < length; a++) {
                
                // Single quotes become double quotes, so one quote character marks both ends of
                // the value. The lowercased copy finds the name case-insensitively, and the index
                // found there is then applied to the original text.
                String temp = substringsLeft.get(a).trim().replaceAll("'", "\"");
                String temp2 = temp.toLowerCase();
                
                // look for occurances where there is no space before =
                String searchTerm = properties + "=";
                
                // This is a plain substring search, so an attribute whose name ends with the
                // property name, such as data-src for src, is found if it comes first.
                int index = temp2.indexOf(searchTerm);
                
                // try to check with one space before the equal symbol
                if(index == -1) {
                    
                    searchTerm = properties + " =";
                    
                    index = temp2.indexOf(searchTerm);
                    
                    // try to check with two spaces before the equal symbol
                    if(index == -1) {
                        
                        searchTerm = properties + "  =";
                        
                        index = temp2.indexOf(searchTerm);
                    }
                }
                
                if(index > -1) {
                    
                    // This equals index + searchTerm.length(). The split below uses the
                    // original-case "name=" text as a regex and keeps what follows its first
                    // occurrence.
                    int searchResult = temp.substring(index, index + searchTerm.length()).length() + index;
                    
                    String[] tempArray = temp.split(temp.substring(index, searchResult));
                    
                    if(tempArray.length > 1) {
                        
                        // Example: <img class="a" SRC='pic.png'> becomes <img class="a"
                        // SRC="pic.png">. "src=" is found, splitting on "SRC=" leaves
                        // "\"pic.png\">", the leading quote is dropped, and the text is cut at the
                        // next quote, giving "pic.png".
                        String tempValue = tempArray[1].trim();
                        
                        if(tempValue.charAt(0) == '\"') {
                            
                            tempValue = tempValue.substring(1).trim();
                        }
                        
                        int index2 = tempValue.indexOf("\"");
                        
                        if(index2 > -1) {
                            
                            tempValue = tempValue.substring(0, index2);
                        }
                        
                        results[a] = tempValue;
                    } else {
                        
                        results[a] = null;
                    }
                } else {
                    
                    results[a] = null;
                }
            }
            
            if(results.length <= 0) {
                
                results = null;
            }
            
            return results;
        }
        
        return null;
    }
    
    
    /**
     * Remove HTML tags from a given string. Attributes of tags are removed too. Operation is case insensitive.
     *
     * @param data the original string.
     * @param htmlTags comma separated string listing the HTML tag names without '<' and '>'.
     *
     * @return The given string with the HTML tags removed.
     */
    public String removeHtmlTagsFromString(String data, String htmlTags) {
        
        if(data == null) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".removeHtmlTagsFromString() :: 'data' can't be null");
            
            data = "";
        } else {
            
            if(data.trim().length() == 0) {
                
                data = "";
            } else {
                
                if(htmlTags == null || htmlTags.trim().length() == 0) {
                    
                    // Without a tag list, every "<", one or more non-">" characters and ">" are
                    // removed, so "<p>a</p>" becomes "a".
                    data = data.replaceAll("<[^>]+>", "");
                } else {
                    
                    String regex = "\\</*(?i)(";
                    
                    String[] htmlTagsArray = htmlTags.split(",");
                    
                    int length = htmlTagsArray.length;
                    
                    if(length == 1) {
                        
                        regex += htmlTagsArray[0];
                    } else {
                        
                        for(int a = 0; a < length; a++) {
                            
                            if(a < length - 1) {
                                
                                regex += htmlTagsArray[a] + "|";
                            } else {
                                
                                regex += htmlTagsArray[a];
                            }
                        }
                    }
                    
                    regex += ").+?\\>";
                    
                    data = data.replaceAll(regex, "");
                }
            }
        }
        
        return data;
    }
    
    
    /**
     * Remove all empty lines from a string.
     *
     * @param data the original string.
     *
     * @return The same string without empty lines.
     */
    public String removeEmptyLinesFromString(String data) {
        
        if(data == null) {
            
            Util.logE("Error: " + XmlUtil.class.getSimpleName() + ".removeEmptyLinesFromString() :: 'data' can't be null");
            
            // Null is logged and returned as null, while whitespace-only input gives "".
            data = null;
        } else {
            
            if(data.trim().length() == 0) {
                
                data = "";
            } else {
                
                // (?m) lets ^ match at every line start, so a line holding only spaces or tabs is
                // removed together with its "\n" or "\r\n": "a\n  \nb" becomes "a\nb". A blank
                // last line with no newline after it stays.
                data = data.replaceAll("(?m)^[ \t]*\r?\n", "");
            }
        }
        
        return data;
    }
    
    
    public String getImageUrl(String htmlString) {
        
        // Returns the first non-empty img src that contains none of these domain fragments, or
        // null. Each check is a substring test against the whole value, so a fragment matches
        // anywhere in it.
        String[] blacklist = {"feedburner.com", "googleusercontent.com/tracker", "doubleclick.net"};
        
        String[] list = getPropertyFromHtmlTagSubstrings(htmlString, "img", "src");
        
        if(list != null && list.length > 0) {
            
            int len = list.length;
            
            for(int a = 0; a < len; a++) {
                
                String temp = list[a];
                
                if(!TextUtils.isEmpty(temp)) {
                    
                    boolean isBlacklisted = false;
                    
                    // The loop does not stop at the first hit; any hit marks the value as skipped.
                    for(String domain : blacklist) {
                        
                        if(temp.contains(domain)) {
                            
                            isBlacklisted = true;
                        }
                    }
                    
                    if(!isBlacklisted) {
                        
                        return temp;
                    }
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Returns the text between the first startSubstring and the next endSubstring after it, plus
     * the text after that end, or null if either is missing. The end is searched only after the
     * whole start, so with "<<" and "<", "<<x<" yields "x" and "".
     */
    private String[] getSubstring(String string, String startSubstring, String endSubstring) {
        
        int indexStart = string.indexOf(startSubstring);
        
        if(indexStart != -1) {
            
            int indexSearchTerm = indexStart + startSubstring.length();
            
            int indexEnd = string.indexOf(endSubstring, indexSearchTerm);
            
            if(indexEnd != -1) {
                
                int indexSearchStart = indexStart + startSubstring.length();
                int indexSearchEnd = indexEnd;
                
                String resultA = string.substring(indexSearchStart, indexSearchEnd);
                String resultB = string.substring(indexEnd + endSubstring.length());
                
                return new String[]{resultA, resultB};
            }
        }
        
        return null;
    }
    
    
    /**
     * Rebuilds XML text from an already-open resource parser, starting after its current event,
     * and consumes the parser. Only start tags, end tags and text are written; other events such
     * as comments are dropped. Returns null for a null parser or on any exception.
     */
    public String convertXmlResourceParserToString(XmlResourceParser parser) {
        
        String result = null;
        
        if(parser != null) {
            
            StringBuilder sb = new StringBuilder();
            
            try {
                
            	// The first next moves off the current event, normally the start of the document,
            	// so that event is never written.
            	int eventType = parser.next();
            	
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n");
                
                while(eventType != XmlResourceParser.END_DOCUMENT) {
                    
                    if(eventType == XmlResourceParser.START_TAG) {
                        
                        // The output looks like <prefix:name a="1" >: a space follows the name and
                        // every attribute. Attributes get the element's prefix from
                        // getPrefix(parser), not their own.
                        sb.append("<" + getPrefix(parser) + parser.getName() + " ");
                        
                        int count = parser.getAttributeCount();
                        
                        if(count > 0) {
                            
                            for(int a = 0; a < count; a++) {
                                
                                // Attribute values and text go through convertAsciiToHex, so
                                // characters such as "<" and "&" are written as references like
                                // "&#x3C;".
                                sb.append(getPrefix(parser) + parser.getAttributeName(a) + "=\"" + convertAsciiToHex(parser.getAttributeValue(a), null) + "\"" + " ");
                            }
                        }
                        
                        // For an empty-element tag, the extra next consumes the matching end tag,
                        // so it is not written again as a closing tag.
                        if(parser.isEmptyElementTag()) {
                            
                            sb.append("/>");
                            
                            parser.next();
                        } else {
                            
                            sb.append(">");
                        }
                    } else if(eventType == XmlResourceParser.END_TAG) {
                        
                        sb.append("</" + getPrefix(parser) + parser.getName() + ">");
                    } else if(eventType == XmlResourceParser.TEXT) {
                        
                        sb.append(convertAsciiToHex(parser.getText(), null));
                    }
                    
                    eventType = parser.next();
                }
                
                result = sb.toString();
            } catch (Exception e) {
                
                Util.logE(XmlUtil.class.getSimpleName() + ".convertXmlResourceParserToString() :: EXCEPTION:" + e.toString());
            }
        }
        
        return result;
    }
    
    
    /**
     * Wraps the UTF-8 bytes of the rebuilt XML, matching the encoding named in its declaration.
     * Returns null when the parser is null, the text is null or empty, or encoding fails.
     */
    public InputStream convertXmlResourceParserToStream(XmlResourceParser parser) {
        
        InputStream stream = null;
        
        if(parser != null) {
            
            try {
                
                String temp = convertXmlResourceParserToString(parser);
                
                if(!TextUtils.isEmpty(temp)) {
                    
                    stream = new ByteArrayInputStream(temp.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                
                Util.logE(XmlUtil.class.getSimpleName() + ".convertXmlResourceParserToStream() :: EXCEPTION:" + e.toString());
            }
        }
        
        return stream;
    }
    
    
    /**
     * The result is the prefix followed by ":"; the empty fallback applies only when getPrefix
     * throws.
     */
    private String getPrefix(XmlResourceParser parser) {
        
        String string = "";
        
        try {
            
            string = parser.getPrefix() + ":";
        } catch (Exception e) {
            
        }
        
        return string;
    }
    
    
    /**
     * Returns a Locale constructed from the given language code. The format of string
     * for the language constants is {language}_{country}_{variant}. The following are examples:
     * 
     * en
     * en_US
     * en_US_POSIX
     * 
     * If null is provided, null is returned. If 'default' is provided, the default locale is returned.
     *
     * @param language Language constant or null.
     *
     * @return The locale based on the language constant.
     */
    public Locale getLocaleFromString(String language) {
        
        Locale locale = null;
        
        if(language == null) {
            
            locale = null;
        } else {
            
            // The input is trimmed and then compared case-insensitively, so " DEFAULT " also gives
            // the default locale.
            language = language.trim();
            
            if(language.toLowerCase().equals("default")) {
                
                locale = Locale.getDefault();
            } else {
                
                String language_ = language;
                
                String country = "";
                
                String variant = "";
                
                // Only the first two underscores split the string: "en_US_POSIX" gives language
                // "en", country "US" and variant "POSIX", while "a_b_c_d" keeps "c_d" as the
                // variant.
                int indexA = language_.indexOf('_');
                
                if(indexA == -1) {
                    
                    locale = new Locale(language_, "");
                } else {
                    
                    language_ = language.substring(0, indexA);
                    
                    int indexB = language.indexOf('_', indexA + 1);
                    
                    if(indexB == -1) {
                        
                        country = language.substring(indexA + 1);
                        
                        locale = new Locale(language_, country);
                    } else {
                        
                        country = language.substring(indexA + 1, indexB);
                        
                        variant = language.substring(indexB + 1);
                        
                        locale = new Locale(language_, country, variant);
                    }
                }
            }
        }
        
        return locale;
    }
    
    
    /**
     * Return respective items from the FeedItemData enumerated.
     * 
     * @param data Data item.
     * @param string Node name the item has to start with.
     * 
     * @return String array with items. If no matches are found return null.
     */
    private String[] getFeedItemItemAsArray(FeedItemData data, String string) {
        
        // Stays null when no candidate fits this tag. The attribute test passes a null namespace,
        // so it finds an attribute by its plain name only.
        String[] result = null;
        
        // find the first occurrence
        String[] dataArray = data.getItems();
        
        int len = dataArray.length;
        
        for(int a = 0; a < len; a++) {
            
            // Only the first path whose text begins with the tag name, and whose attribute (if it
            // names one) the element carries, is used. For authors, tag "author" gives ["author",
            // "name"]. For thumbnails, tag "content" gives ["content@url"]. The length check keeps
            // substring in range.
            if(dataArray[a].length() >= string.length()) {
                
                if(dataArray[a].substring(0, string.length()).equals(string) && (dataArray[a].indexOf("@") == -1 || mParser.getAttributeValue(null, dataArray[a].substring(dataArray[a].indexOf("@") + 1)) != null)) {
                    
                    result = dataArray[a].split("//");
                    
                    break;
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Insert the item values into the bundle.
     */
    private void setFeedItemItemsToBundle() {
        
        // The name is read once. A key that calls nextText moves the parser to the end tag, where
        // getName gives the same name and getDepth the same depth, so later keys still compare the
        // same element.
        String currentName = mParser.getName();
        
        Set<String> keys = mFeedItemItems.keySet();
        
        for(String key : keys) {
            
            String[] value = mFeedItemItems.getStringArray(key);
            
            if(value != null) {
                
                // Relative depth: with an item at parser depth 3, a title child is at 4 - 3 = 1,
                // and a name inside author is at 2. A path with fewer segments than the depth is
                // skipped by the check below.
                int depth = mParser.getDepth() - mDepth;
                
                if(value.length >= depth) {
                    
                    boolean[] visited = mFeedItemItemsLevelsVisited.getBooleanArray(key);
                    
                    // At depth 1, a one-segment path stores its value now, while a longer path
                    // only records that its first segment matched.
                    if(depth == 1) {
                        
                        // getProperName strips "[..." or "@...", so "pos[0]" compares as "pos" and
                        // "link@href" as "link".
                        if(getProperName(value[0]).equals(currentName)) {
                            
                            if(value.length == 1) {
                                
                                setNodeOrAttribute(key, value[0]);
                            } else {
                                
                                mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[]{true, false, false});
                            }
                        } else if(value.length > 1) {
                            
                            // a sibling of the parent (e.g. "contributor" after "author") clears its flags
                            mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[3]);
                        }
                    } else if(depth == 2) {
                        
                        // Example "author//name": the author element at depth 1 sets the flags to
                        // {true, false, false}. A name element at depth 2 then sees visited[0],
                        // value[1] equals "name", and because the path has two segments, its text
                        // is stored under "author".
                        if(value.length > 1 && visited[0]) {
                            
                            if(getProperName(value[1]).equals(currentName)) {
                                
                                if(value.length == 2) {
                                    
                                    setNodeOrAttribute(key, value[1]);
                                } else {
                                    
                                    mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[]{true, true, false});
                                }
                            } else if(value.length > 2) {
                                
                                // A different element at level 2 of a path with three or four
                                // segments resets the flags to the state after level 1, so its
                                // children cannot match the third segment.
                                mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[]{true, false, false});
                            }
                        }
                    } else if(depth == 3) {
                        
                        // Depths 3 and 4 need the previous level's flag, which stays set only
                        // while the chain of parents matched. Depth 4 is the deepest level
                        // handled, so segments after the fourth are never consulted.
                        if(value.length > 2 && visited[1]) {
                            
                            if(getProperName(value[2]).equals(currentName)) {
                                
                                if(value.length == 3) {
                                    
                                    setNodeOrAttribute(key, value[2]);
                                } else {
                                    
                                    mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[]{true, true, true});
                                }
                            }
                        }
                    } else if(depth == 4) {
                        
                        if(value.length > 3 && visited[2]) {
                            
                            if(getProperName(value[3]).equals(currentName)) {
                                
                                setNodeOrAttribute(key, value[3]);
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    private void setNodeOrAttribute(String key, String value) {
        
        if(!TextUtils.isEmpty(key)) {
            
            if(value == null) {
                
                value = "";
            }
            
            // A path containing "[" is treated as an expression even if it also contains "@", as
            // in "x[]@y".
            if(value.indexOf("[") > -1) {
                
                // if an expression is found
                evaluateExpression(key, value);
            } else if(value.indexOf("@") > -1) {
                
                // if an attribute is requested instead of a node
                int count = mParser.getAttributeCount();
                
                if(count > 0) {
                    
                    for(int b = 0; b < count; b++) {
                        
                        if(mParser.getAttributeName(b) != null) {
                            
                            // Only the text after "@" is compared, and with namespace awareness
                            // the attribute's local name is used.
                            if(mParser.getAttributeName(b).equals(value.substring(value.indexOf("@") + 1))) {
                                
                                mBundle.putString(key, mParser.getAttributeValue(b));
                            }
                        }
                    }
                }
            } else {
                
                // check if key exists
                String temp = mBundle.getString(key);
                
                if(TextUtils.isEmpty(temp)) {
                    
                    String text = null;
                    
                    try {
                        
                        // A parse failure inside the element leaves text null, and null is stored;
                        // an IO failure is logged and stores null as well.
                        text = nextText();
                    } catch (XmlPullParserException e) {
                        
                    } catch (IOException e) {
                        
                        Util.logE(XmlUtil.class.getSimpleName() + ".setNodeOrAttribute() :: EXCEPTION:" + e.toString());
                    }
                    
                    mBundle.putString(key, text);
                }
            }
        }
    }
    
    
    private void evaluateExpression(String key, String value) {
        
        try {
            
            String temp = ""; // temporal value to fill with the respective item
            
            // On first use in an item, the key starts as an empty string with a count of 0.
            if(!mBundle.containsKey(key)) {
                
                mBundle.putString(key, temp);
                
                mFeedItemItemsRepetitions.putInt(key, 0);
            }
            
            // the number of matches for this item
            int repetitions = mFeedItemItemsRepetitions.getInt(key);
            
            int size = mParser.getAttributeCount();
            
            // For "link[@rel='alternate']@href", the inner value is "@rel='alternate'" and
            // externalKey is "href". For "category[]", the inner value is empty and externalKey is
            // null.
            int indexLeft = value.indexOf("[");
            
            int indexRight = value.lastIndexOf("]");
            
            if(indexLeft >= 0 && indexRight >= 0 && indexLeft <= indexRight) {
                
                // extract any needed index avoiding the symbols and any blank space
                String internalValue = value.substring(indexLeft + 1, indexRight).trim();
                
                // take care of using "@"
                int externalKeyIndex = value.indexOf("]@");
                
                // a key to check inside the internalValue
                String externalKey = (externalKeyIndex > -1 && (externalKeyIndex + 2 < value.length())) ? value.substring(externalKeyIndex + 2) : null;
                
                if(internalValue != null && internalValue.length() == 0) { // meaning that the whole items are requested (x[])
                    
                    // get current value
                    temp = mBundle.getString(key);
                    
                    // if there is no a key requested
                    if(TextUtils.isEmpty(externalKey)) {
                        
                        // if it's the first occurrence
                        if(TextUtils.isEmpty(temp)) {
                            
                            // Without externalKey, each element's text is appended with "||"
                            // between values; with it, the value of the first attribute of that
                            // name is appended. The count rises in both cases.
                            temp += nextText();
                        } else {
                            
                            temp += "||" + nextText();
                        }
                    }
                    // if an attribute with a key value is requested
                    else if(size > 0) {
                        
                        for(int b = 0; b < size; b++) {
                            
                            if(TextUtils.equals(externalKey, mParser.getAttributeName(b))) {
                                
                                // if it's the first occurrence
                                if(TextUtils.isEmpty(temp)) {
                                    
                                    temp += mParser.getAttributeValue(b);
                                } else {
                                    
                                    temp += "||" + mParser.getAttributeValue(b);
                                }
                                
                                // stop the loop if a match was found
                                break;
                            }
                        }
                    }
                    
                    mBundle.putString(key, temp);
                    
                    mFeedItemItemsRepetitions.putInt(key, ++repetitions);
                    
                    // meaning that one instance of the whole items is requested (x[0])
                } else if(internalValue != null && internalValue.length() < 3 && internalValue.indexOf("@") == -1 && internalValue.indexOf("=") == -1) {
                    
                    // extract the index from the internal value
                    int internalValueInteger = Util.parseInteger(internalValue);
                    
                    // check if the requested value match the indexed item
                    if(repetitions == internalValueInteger) {
                        
                        // get current value
                        temp = mBundle.getString(key);
                        
                        // if there is no a key requested
                        if(TextUtils.isEmpty(externalKey)) {
                            
                            // if it's the first occurrence
                            if(TextUtils.isEmpty(temp)) {
                                
                                temp += nextText();
                            } else {
                                
                                temp += "," + nextText();
                            }
                            
                            // if an attribute with a key value is requested
                        } else if(size > 0) {
                            
                            for(int b = 0; b < size; b++) {
                                
                                if(TextUtils.equals(externalKey, mParser.getAttributeName(b))) {
                                    
                                    // if it's the first occurrence
                                    if(TextUtils.isEmpty(temp)) {
                                        
                                        temp += mParser.getAttributeValue(b);
                                    } else {
                                        
                                        temp += "," + mParser.getAttributeValue(b);
                                    }
                                    
                                    // stop the loop if a match was found
                                    break;
                                }
                            }
                        }
                        
                        mBundle.putString(key, temp);
                    }
                    
                    // increase the reference
                    mFeedItemItemsRepetitions.putInt(key, ++repetitions);
                    
                    // if it's a conditional like "x[@d='1']"
                } else if(internalValue != null && internalValue.length() > 3) {
                    
                    // get list of keys and values
                    ArrayList<String> keys = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    
                    // Conditions are separated by commas; each is an attribute name with an
                    // optional quoted value. A condition without "=" only needs the attribute to
                    // exist, single quotes are dropped from values, and conditions of one
                    // character are skipped.
                    ArrayList<String> internalValues = new ArrayList<String>(Arrays.asList(internalValue.split(",")));
                    
                    int len = internalValues.size();
                    
                    if(internalValues != null && internalValues.size() > 0) {
                        
                        // Store all the keys and values
                        for(int c = 0; c < len; c++) {
                            
                            String internalValueTemp = internalValues.get(c).trim();
                            
                            if(!TextUtils.isEmpty(internalValueTemp) && internalValueTemp.length() > 1) {
                                
                                // filter the @ if needed
                                if(internalValueTemp.charAt(0) == '@') {
                                    
                                    internalValueTemp = internalValueTemp.substring(1).trim();
                                }
                                
                                // get 2 strings (the key and the value)
                                String[] internalValueTemp_ = internalValueTemp.split("=");
                                
                                if(internalValueTemp_ != null && internalValueTemp_.length > 0) {
                                    
                                    // get internal value
                                    String internalKeyTemp = internalValueTemp_[0].trim();
                                    
                                    String internalValueTemp__ = (internalValueTemp_.length > 1) ? internalValueTemp_[1].trim().replaceAll("'", "") : null;
                                    
                                    keys.add(internalKeyTemp);
                                    values.add(internalValueTemp__);
                                }
                            }
                        }
                        
                        int keysSize = keys.size();
                        
                        // if no keys available, return
                        if(keysSize == 0) {
                            
                            // but increase the reference first
                            mFeedItemItemsRepetitions.putInt(key, ++repetitions);
                            
                            return;
                        }
                        
                        // check if there is a match
                        Boolean[] keysExist_ = new Boolean[keysSize];
                        
                        Arrays.fill(keysExist_, false);
                        
                        ArrayList<Boolean> keysExist = new ArrayList<Boolean>(Arrays.asList(keysExist_));
                        
                        // get current value
                        temp = mBundle.getString(key);
                        
                        // Every condition must be met by some attribute of this element. size is
                        // -1 when the parser is off a start tag, which leaves every condition
                        // unmet.
                        for(int d = 0; d < size; d++) {
                            
                            for(int e = 0; e < keysSize; e++) {
                                
                                if(values.get(e) == null) {
                                    
                                    if(TextUtils.equals(mParser.getAttributeName(d), keys.get(e))) {
                                        
                                        // if there is a match, maked as so using the array of status again
                                        keysExist.set(e, true);
                                    }
                                } else {
                                    
                                    if(TextUtils.equals(mParser.getAttributeName(d), keys.get(e)) && TextUtils.equals(mParser.getAttributeValue(d), values.get(e))) {
                                        
                                        // if there is a match, maked as so using the array of status again
                                        keysExist.set(e, true);
                                    }
                                }
                            }
                        }
                        
                        // if there is no item with false value meaning that all items exist and have the exact value
                        if(keysExist.contains(false) == false) {
                            
                            // if the external key doesn't exist in the expression
                            if(TextUtils.isEmpty(externalKey)) {
                                
                                // if it's the first occurrence
                                if(TextUtils.isEmpty(temp)) {
                                    
                                    temp += nextText();
                                } else {
                                    
                                    temp += "," + nextText();
                                }
                            } else {
                                
                                // if the external key does exist in the expression
                                if(TextUtils.isEmpty(temp)) {
                                    
                                    // Passing a null namespace finds the attribute by its plain
                                    // name.
                                    temp += mParser.getAttributeValue(null, externalKey);
                                } else {
                                    
                                    temp += "," + mParser.getAttributeValue(null, externalKey);
                                }
                            }
                            
                            mBundle.putString(key, temp);
                        }
                    }
                    
                    // increase the reference
                    mFeedItemItemsRepetitions.putInt(key, ++repetitions);
                }
            } else {
                
                // if something's wrong with the brackets
                Util.logE(XmlUtil.class.getSimpleName() + ".evaluateExpression() :: Missed '[' or ']' symbols");
            }
        } catch (Exception e) {
            
            Util.logE(XmlUtil.class.getSimpleName() + ".evaluateExpression() :: EXCEPTION:" + e.toString());
        }
    }
    
    
    /**
     * Reads the current element's text. A further key on the same element finds the parser already
     * on the end tag and gets the same text.
     */
    private String nextText() throws XmlPullParserException, IOException {
        
        // On a start tag, XmlPullParser.nextText reads the element's text and leaves the parser on
        // its end tag; it throws when the element contains child elements.
        if(mParser.getEventType() != XmlPullParser.END_TAG) {
            
            mText = mParser.nextText();
        }
        
        return mText;
    }
    
    
    private String getProperName(String value) {
        
        String result = value;
        
        if(value.indexOf("[") > -1) {
            
            result = value.substring(0, value.indexOf("["));
        } else if(value.indexOf("@") > -1) {
            
            result = value.substring(0, value.indexOf("@"));
        }
        
        return result;
    }
    
    
    /**
     * Called at each item end. Only flags and counts are cleared; the paths chosen in
     * mFeedItemItems stay for later items.
     */
    private void resetFeedItemItems() {
        
        Set<String> keys = mFeedItemItemsLevelsVisited.keySet();
        
        for(String key : keys) {
            
            mFeedItemItemsLevelsVisited.putBooleanArray(key, new boolean[3]);
        }
        
        keys = mFeedItemItemsRepetitions.keySet();
        
        for(String key : keys) {
            
            mFeedItemItemsRepetitions.putInt(key, 0);
        }
    }
    
    
    /**
     * Callbacks used by getFeed. onFeedItem receives this instance and the finished item's Bundle,
     * and onFeedError has an empty default, so an implementer may override only onFeedItem.
     */
    public interface OnFeedItemListener extends EventListener {
        
        public abstract void onFeedItem(XmlUtil xmlUtil, Bundle bundle);
        
        /**
         * Called when getFeed stops on a failure.
         */
        public default void onFeedError() {}
    }
}
