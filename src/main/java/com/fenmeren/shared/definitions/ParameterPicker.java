/*
 * Picker parameter bound to a Tag. The tag comes either from a nested tag element or from the
 * tagUid attribute, which is resolved during apply. Its text, hint and icon fall back to the tag's
 * values when its own are missing or null. With only a tagUid, those fallbacks work only after
 * apply has run.
 */
package com.fenmeren.shared.definitions;

public final class ParameterPicker extends Parameter {
    static final String TAG_NAME = "picker-parameter";
    private static final String ATTR_TAGUID = "tagUid";
    private static final String ATTR_SELECTEDINDEX = "selectedIndex";
    public ParameterPicker(Abs abs) { super(abs); }

    @Override
    public final AbsData text() {
        AbsData at = super.text();
        if (at == null || at.isNull()) {
            final Tag t = tag(); if (t != null) at = t.text();
        }
        return at;
    }
    @Override
    public final AbsData hint() {
        AbsData at = super.hint();
        if (at == null || at.isNull()) {
            final Tag t = tag(); if (t != null) at = t.hint();
        }
        return at;

    }
    @Override
    public final AbsData icon() {
        AbsData at = super.icon();
        if (at == null || at.isNull()) {
            final Tag t = tag(); if (t != null) at = t.icon();
        }
        return at;
    }

    private Tag tag;
    /**
     * A nested tag child takes priority: the first entry of the tag list is returned. The tag
     * resolved from tagUid is used only when no nested tag exists.
     */
    public final Tag tag() {
        Tag t = null;
        final AbsList<Tag> tags = list.get(Tag.GRP_NAME);
        if (tags != null && !tags.isEmpty()) t = tags.get(0);
        return t == null ? tag : t;
    }
    public final String tagUid() { return get_attr(ATTR_TAGUID, null); }
    /**
     * Passes -1 as the default when no selectedIndex attribute is given.
     */
    public final int selectedIndex() { return get_attr(ATTR_SELECTEDINDEX, -1); }
    @Override
    protected final void apply() {
        super.apply();
        final String tUid = tagUid();
        if (tUid != null) {
            this.tag = (Tag) searchInstance(tUid, Tag.class, true);
        }
    }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_SELECTEDINDEX);
        allow.add(ATTR_TAGUID);
        return allow;
    }

    @Override
    protected final AllowedTags getAllowedTags() {
        AllowedTags allow = super.getAllowedTags();
        Tag.allow(allow);
        return allow;
    }
}
