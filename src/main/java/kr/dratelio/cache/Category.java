package kr.dratelio.cache;

/**
 * Sorts by name, with null names first. Two null names compare by label.
 */
public class Category implements Comparable {
    @Override
    public int compareTo(final Object another) {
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
     * key uses n, the name, as its last part. The label comes only from the type. An unknown type
     * leaves label null.
     */
    Category(final String t, final String uid, final String i, final String n, final int c) {
        this.name = n;
        this.type = t;
        this.userId = uid;
        this.id = i;
        this.count = c;
        key = PhotoDbHelper.categoryKey(
                t,
                i,
                uid,
                n);
        String l = null;
        if ("s_explore".equals(t)) {
            l = "Interestingness";
        } else if ("s_recent".equals(t)) {
            l = "Recent";
        } else if ("s_me".equals(t)) {
            l = "My photostream";
        } else if ("s_contacts".equals(t)) {
            l = "My contacts uploads";
        } else if ("s_user".equals(t)) {
            l = "User's photostream";
        } else if ("s_favorites".equals(t)) {
            l = "My favorites";
        } else if ("s_group".equals(t)) {
            l = "My groups";
        } else if ("s_set".equals(t)) {
            l = "My sets";
        }
        this.label = l;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }

    /**
     * When both names are null, this throws NullPointerException if this.label is null.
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
