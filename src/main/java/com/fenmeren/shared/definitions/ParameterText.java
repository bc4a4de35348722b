/*
 * Free-text parameter with an input mode, chosen from the Mode values, and length limits read from
 * attributes.
 */
package com.fenmeren.shared.definitions;

public final class ParameterText extends Parameter {
    static final String TAG_NAME = "text-parameter";
    public enum Mode { generic, numeric, uppercase, phone_people, phone_normal, phone_prefix };
    private static final String ATTR_MODE = "mode";
    private static final String ATTR_MINLENGTH = "minLength";
    private static final String ATTR_MAXLENGTH = "maxLength";

    public ParameterText(Abs abs) { super(abs); }

    public final Mode mode() { return get_attr(ATTR_MODE, Mode.generic); }
    /**
     * Without the attributes, minLength gives 1 and maxLength gives Integer.MAX_VALUE. Mode falls
     * back to generic when none is set.
     */
    public final int minLength() { return get_attr(ATTR_MINLENGTH, 1); }
    public final int maxLength() { return get_attr(ATTR_MAXLENGTH, Integer.MAX_VALUE); }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_MINLENGTH);
        allow.add(ATTR_MAXLENGTH);
        allow.add(ATTR_MODE);
        return allow;
    }
}
