/*
 * Category node that registers both its group name and its tag name, so commands can point at one
 * through categoryUid and Device can gather them by uid.
 */
package com.fenmeren.shared.definitions;

public final class Category extends AbsNodeBase {
    static final String TAG_NAME = "category";
    static final String GRP_NAME = "category";

    public Category(Abs abs) { super(abs); }

    @Override
    protected final String getListGroup() { return GRP_NAME; }

    protected final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Category.class);
        allow.put(TAG_NAME, Category.class);
    }
}
