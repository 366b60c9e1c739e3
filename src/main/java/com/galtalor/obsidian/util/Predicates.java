/*
 * Filters CopyOnWriteArrayLists with a caller-supplied test. Word is such a test: it matches items
 * whose title has a word starting with a given prefix.
 */
package com.galtalor.obsidian.util;

import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public class Predicates {

    public static interface Predicate<T> { public boolean apply(T type); }

    public static <T> CopyOnWriteArrayList<T> filter(CopyOnWriteArrayList<T> target, Predicate<T> predicate) {
        // Builds a new list and leaves target unchanged; iteration walks the list's snapshot, so
        // concurrent edits neither throw nor show up.
        CopyOnWriteArrayList<T> result = new CopyOnWriteArrayList<T>();
        for (T element: target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static class Word implements Predicate<ClayObject> {
        private String mTextPattern;

        public Word(String pattern) {
            mTextPattern = pattern;
        }

        @Override
        public boolean apply(ClayObject object) {
            try{
                ClayIntent i = (ClayIntent)object;
                if( (i != null) && (mTextPattern != null)) {
                    // Splits the title on spaces and lowercases each token, while the pattern is
                    // compared as given. For the title "Street Maps" and the pattern "ma", the
                    // token "maps" matches. An object that is not a ClayIntent, or a null title,
                    // throws into the catch and yields false.
                    StringTokenizer st = new StringTokenizer(i.title()," ");
                    while(st.hasMoreTokens() == true) {
                        String name = st.nextToken().toLowerCase();
                        if(name.startsWith(mTextPattern) == true)
                            return true;
                    }
                }
            } catch (Throwable t) {
                Util.logE("Predicates.Name.apply :: Exception " + t.getMessage());
            }
            return false;
        }
    }

}
