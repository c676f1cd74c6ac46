/*
 * Names the photo sources, each with a bracketed label. matches accepts either the label or the
 * constant name: for s_me, "<me>" and "s_me" both match. A string like "me" makes valueOf throw
 * and yields false, and so does null.
 */
package kr.dratelio.load;

public enum PhotoSource {
    s_explore("<explore>"), s_activity("<activity>"), s_nearmyplace("<nearmyplace>"), s_recent("<recent>"), s_me(
            "<me>"), s_panda("<panda>"), s_contacts("<contacts>"), s_favorites("<favorites>"), s_popular("<popular>"), s_user(
                    "<user>"), s_userFavorites("<userFavorites>"), s_userPhotoOf("<userPhotoOf>"), s_group("<group>"), s_set(
                            "<set>"), s_gallery("<gallery>"), s_device("<device>"), s_dropbox("<dropbox>"), s_search(
                                    "<search>"), s_photo("<photo>"), s_lastResult("<lastResult>");

    private String label;

    PhotoSource(String label) {
        this.label = label;
    }

    public boolean matches(String name) {
        try {
            if (label.equals(name))
                return true;
            return valueOf(name) == this;
        } catch (Exception e) {
            return false;
        }

    }
}
