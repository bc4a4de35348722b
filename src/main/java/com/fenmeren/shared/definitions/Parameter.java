/*
 * Abstract base for the four parameter kinds, all stored in the shared parameter group. allow
 * registers that group plus each concrete subclass's tag name, so any node that calls it accepts
 * text, switch, picker and datetime parameter elements.
 */
package com.fenmeren.shared.definitions;

public abstract class Parameter extends AbsNodeBase {
    static final String ABS_NAME = "parameter";
    static final String GRP_NAME = "parameter";

    public Parameter(Abs abs) {
        super(abs);
    }

    @Override
    protected final String getListGroup() { return GRP_NAME; }

    public final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Parameter.class);
        allow.put(ParameterText.TAG_NAME, ParameterText.class);
        allow.put(ParameterSwitch.TAG_NAME, ParameterSwitch.class);
        allow.put(ParameterPicker.TAG_NAME, ParameterPicker.class);
        allow.put(ParameterDatetime.TAG_NAME, ParameterDatetime.class);
    }
}
