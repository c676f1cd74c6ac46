/*
 * Describes one photo list known to the cache, built from a categories row or a default entry. The
 * constructor derives a colon-joined key through PhotoDbHelper.categoryKey and a display label
 * from the type. Instances sort by name, with null names first.
 */
package kr.dratelio.cache;

public class Category implements Comparable {
    @Override
    public int compareTo(final Object another) {
        // The cast is unchecked, so comparing with any object that is not a Category throws
        // ClassCastException.
        return compareCategories((Category) another);
    }

    public final String name;
    public final String type;
    public final String id;
    public final String userId;
    public final int count;
    public final String label;
    public final String key;

    /**
     * key uses the name as its last part. The label comes only from the type. An unknown type
     * leaves label null.
     */
    Category(final String type, final String userId, final String id, final String name, final int count) {
        this.name = name;
        this.type = type;
        this.userId = userId;
        this.id = id;
        this.count = count;
        // A null part becomes the text "null", e.g. type s_me with no id, owner or name gives
        // "s_me:null:null:null". This matches the key loadCategories stores in categoryIds, since
        // it passes list_name both here as the name and there as the last part.
        key = PhotoDbHelper.categoryKey(
                type,
                id,
                userId,
                name);
        String label = null;
        if ("s_explore".equals(type)) {
            label = "Interestingness";
        } else if ("s_recent".equals(type)) {
            label = "Recent";
        } else if ("s_me".equals(type)) {
            label = "My photostream";
        } else if ("s_contacts".equals(type)) {
            label = "My contacts uploads";
        } else if ("s_user".equals(type)) {
            label = "User's photostream";
        } else if ("s_favorites".equals(type)) {
            label = "My favorites";
        } else if ("s_group".equals(type)) {
            label = "My groups";
        } else if ("s_set".equals(type)) {
            label = "My sets";
        }
        this.label = label;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }

    /**
     * A null name sorts first, e.g. a null-named s_me comes before "Holidays". Only when both
     * names are null does the order fall to the labels.
     */
    public int compareCategories(final Category that) {
        int returnValue;
        if ((this.name == null) && (that.name == null)) {
            returnValue = this.label.compareTo(that.label);
        } else if (this.name == null) {
            returnValue = -1;
        } else if (that.name == null) {
            returnValue = 1;
        } else {
            returnValue = this.name.compareTo(that.name);
        }
        return returnValue;
    }

}
