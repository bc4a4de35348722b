/*
 * On/off parameter that holds a text value for each position and an initial state. state() passes
 * true as its default, so a switch without the attribute starts on. valueOn and valueOff default
 * to null.
 */
package com.fenmeren.shared.definitions;

public final class ParameterSwitch extends Parameter {
    static final String TAG_NAME = "switch-parameter";
    private static final String ATTR_VALUEOFF = "valueOff";
    private static final String ATTR_VALUEON = "valueOn";
    private static final String ATTR_STATE = "state";

    public ParameterSwitch(Abs abs) {
        super(abs);
    }

    public final boolean state() { return get_attr(ATTR_STATE, true); }
    public final String valueOn() { return get_attr(ATTR_VALUEON, null); }
    public final String valueOff() { return get_attr(ATTR_VALUEOFF, null); }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_VALUEOFF);
        allow.add(ATTR_VALUEON);
        allow.add(ATTR_STATE);
        return allow;
    }

}
