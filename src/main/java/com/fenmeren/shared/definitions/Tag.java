/*
 * Tag node in the tag group. Picker parameters either nest it directly or reference it by uid.
 * customizable defaults to false and customMode to ignore when the attributes are absent. Device
 * and Global split their tag lists on the customizable flag.
 */
package com.fenmeren.shared.definitions;

public final class Tag extends AbsNodeBaseArray {
    private static final String ATTR_CUSTOMIZABLE = "customizable";
    private static final String ATTR_CUSTOMMODE = "customMode";
    static final String TAG_NAME = "tag";
    static final String GRP_NAME = "tag";

    public Tag(Abs abs) {
        super(abs);
    }

    @Override
    protected final String getListGroup() { return GRP_NAME; }

    public final boolean customizable() { return get_attr(ATTR_CUSTOMIZABLE, false); }
    public final Mode customMode() { return get_attr(ATTR_CUSTOMMODE, Mode.ignore); }

    public enum Mode { ignore, customAsValue, lowercaseCustomAsValue, uppercaseCustomAsValue }
    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_CUSTOMIZABLE);
        allow.add(ATTR_CUSTOMMODE);
        return allow;
    }

    protected final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Tag.class);
        allow.put(TAG_NAME, Tag.class);
    }
}
