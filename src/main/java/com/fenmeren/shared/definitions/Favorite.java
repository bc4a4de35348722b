/*
 * Favorite node holding a command string whose {code} placeholder can be filled through
 * applyAccessCode. It is registered under the favorite group and tag name.
 */
package com.fenmeren.shared.definitions;

public final class Favorite extends AbsNodeBaseCommand {
    static final String TAG_NAME = "favorite";
    static final String GRP_NAME = "favorite";

    public Favorite(Abs abs) {
        super(abs);
    }
    @Override
    protected final String getListGroup() { return GRP_NAME; }

    protected final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Favorite.class);
        allow.put(TAG_NAME, Favorite.class);
    }

}
