/*
 * Models one command: its command string, an optional warn data child, a category reference and
 * nested parameters. During apply() it writes an MD5 hex digest of the command string into the uid
 * attribute and resolves categoryUid into a Category through searchInstance. category() therefore
 * stays null until apply has run, and also stays null when no categoryUid is set.
 */
package com.fenmeren.shared.definitions;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class Command extends AbsNodeBaseCommand {
    static final String TAG_NAME = "command";
    static final String GRP_NAME = "command";
    private static final String BOTH_WARN = "warn";
    private static final String ATTR_CATEGORYUID = "categoryUid";
    private static final String ATTR_GROUPNUMBER = "groupNumber";

    public Command(Abs abs) {
        super(abs);
    }

    @Override
    protected final String getListGroup() {
        return GRP_NAME;
    }

    public AbsData warn() {
        return get_data(BOTH_WARN, AbsData.class);
    }

    private Category category;
    public final Category category() { return category; }
    public final String categoryUid() { return get_attr(ATTR_CATEGORYUID, null); }
    /**
     * Passes -1 as the fallback when the groupNumber attribute is absent.
     */
    public final int groupNumber() {
        return get_attr(ATTR_GROUPNUMBER, -1);
    }

    public final AbsList<Parameter> parameters() { return get_list(Parameter.GRP_NAME); }

    @Override
    protected final void apply() {
        super.apply();

        //Gerar UID
        this.attr.put("uid", md5(commandString()));

        //Aplicar categoria
        final String cUid = categoryUid();
        // Because the uid comes from the digest, two commands with the same string get the same
        // uid. The category lookup is skipped entirely when categoryUid is missing.
        if (cUid != null) {
            this.category = (Category) searchInstance(cUid, Category.class, true);
        }
    }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_CATEGORYUID);
        allow.add(ATTR_GROUPNUMBER);
        return allow;
    }

    @Override
    protected final AllowedTags getAllowedTags() {
        AllowedTags allow = super.getAllowedTags();
        allow.put(BOTH_WARN, AbsData.class);
        Parameter.allow(allow);
        return allow;
    }

    protected final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Command.class);
        allow.put(TAG_NAME, Command.class);
    }

    /**
     * Returns the lowercase hex MD5 of the platform-default bytes of data, zero-padded to twice
     * the digest length, so 16 bytes give 32 characters. Any failure, including a null input,
     * returns an empty string.
     */
    private static final String md5(String data) {
        String out = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(data.getBytes());
            byte[] md = m.digest();
            BigInteger bi = new BigInteger(1, md);
            out = String.format("%0" + (md.length << 1) + "x", bi);
        }
        catch (Throwable t) { }
        return out;
    }

}
