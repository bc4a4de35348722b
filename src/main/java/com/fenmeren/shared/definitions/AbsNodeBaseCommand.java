package com.fenmeren.shared.definitions;

public abstract class AbsNodeBaseCommand extends AbsNodeBase {
    private static final String ATTR_COMMANDSTRING = "commandString";
    public static final String REPL_ACCESSCODE = "{code}";

    public AbsNodeBaseCommand(Abs abs) {
        super(abs);
    }

    /**
     * Null when the node has no commandString attribute.
     */
    public final String commandString() {
        return get_attr(ATTR_COMMANDSTRING, null);
    }
    /**
     * Gera command pronto da string {@link #commandString()} e passando o AccessCode
     * @param accessCode AccessCode para ser aplicado.
     * @return String pronta para ser enviada, dependendo se {@link #commandString()} tem o tag de access code.
     */
    public final String applyAccessCode(String accessCode) {
        return applyAccessCode(commandString(), accessCode);
    }
    /**
     * Replaces every "{code}" in the string, so "A{code}B{code}" with "12" gives "A12B12". A null
     * string or a null code returns the string unchanged.
     */
    public static final String applyAccessCode(String commandString, String accessCode) {
        if (commandString == null || accessCode == null){
            return commandString;
        }
        return commandString.replace(REPL_ACCESSCODE, accessCode);
    }

    @Override
    protected AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_COMMANDSTRING);
        return allow;
    }

}
