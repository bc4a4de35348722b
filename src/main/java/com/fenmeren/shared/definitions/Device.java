/*
 * Models a device holding parameters, categories, favorites, commands and tags as child lists,
 * plus the needPrefix and codeLength attributes. The filtering helpers walk the stored commands or
 * tags, skip null entries and build new AbsList results, leaving the stored lists untouched.
 * rename replaces the text data child, which Global calls when an available-device entry carries a
 * new name.
 */
package com.fenmeren.shared.definitions;

import java.util.LinkedHashMap;

public final class Device extends AbsNodeBase {
    static final String TAG_NAME = "device";
    static final String GRP_NAME = "device";
    private static final String ATTR_NEEDPREFIX = "needPrefix";
    private static final String ATTR_CODELENGTH = "codeLength";

    public Device(Abs abs) { super(abs);}

    @Override
    protected final String getListGroup() { return GRP_NAME; }

    /**
     * Ignores a null or empty name. Otherwise a fresh AbsData bound to this device replaces any
     * existing text entry before its value is set.
     */
    public final void rename(String newName) {
        if (newName == null || newName.isEmpty()) return;
        AbsData text = new AbsData(this);
        this.data.put("text", text);
        text.set(newName);
    }

    public final boolean needPrefix() { return get_attr(ATTR_NEEDPREFIX, false); }
    /**
     * Passes 6 as the fallback when codeLength is not given.
     */
    public final int codeLength() { return get_attr(ATTR_CODELENGTH, 6); }

    protected final AbsList<Parameter> parameters() { return get_list(Parameter.GRP_NAME); }
    protected final AbsList<Category> categories() { return get_list(Category.GRP_NAME); }
    public final AbsList<Favorite> favorites() { return get_list(Favorite.GRP_NAME); }
    public final AbsList<Command> commands() { return get_list(Command.GRP_NAME); }
    public final AbsList<Command> commands(Category category) {//Retornar comandos filtrados por categoria
        return commands(category == null ? null : category.uid());
    }
    /**
     * Compares each command's categoryUid to the argument with equals. The Category overload turns
     * a null category into a null uid here.
     */
    public final AbsList<Command> commands(String categoryUid) {//Retornar comandos filtrados por categoria
        AbsList<Command> result = new AbsList<Command>();
        final AbsList<Command> cmds = commands();
        //Para cada comando
        for (Command c : cmds) {
            if (c == null) continue;
            //Verificar se UID é igual
            if (equals(categoryUid, c.categoryUid()))
                result.add(c);
        }
        return result;
    }
    /**
     * Puts each command's resolved category into a LinkedHashMap keyed by category uid, so repeats
     * collapse into one entry kept in first-seen order. Commands without a category all share the
     * null key, which adds a single null element to the result.
     */
    public final AbsList<Category> commandCategories() {//Retornar todas as categorias dos comandos
        LinkedHashMap<String, Category> temp = new LinkedHashMap<String, Category>();
        final AbsList<Command> cmds = commands();
        //Para cada comando
        for (Command c : cmds) {
            if (c == null) continue;
            final Category ct = c.category();
            temp.put(ct == null ? null : ct.uid(), ct);
        }
        AbsList<Category> result = new AbsList<Category>();
        result.addAll(temp.values());
        return result;
    }
    public final AbsList<Tag> tags() { return get_list(Tag.GRP_NAME); }
    /**
     * Keeps only tags whose customizable flag equals the argument. Tag passes false as that flag's
     * default, so tags without the attribute show up only for tags(false).
     */
    public final AbsList<Tag> tags(boolean customizable) {//Retornar tags filtradas por customizáveis
        AbsList<Tag> result = new AbsList<Tag>();
        final AbsList<Tag> tags = get_list(Tag.GRP_NAME);
        //Para cada tag
        for (Tag t : tags) {
            if (t == null) continue;
            //Verificar se customizável
            if (t.customizable() == customizable)
                result.add(t);
        }
        return result;
    }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_NEEDPREFIX);
        allow.add(ATTR_CODELENGTH);
        return allow;
    }

    /**
     * Extends the inherited allowed tags with each child node type's allow entries, so a device
     * can contain parameter, category, favorite, command and tag elements.
     */
    @Override
    protected final AllowedTags getAllowedTags() {
        AllowedTags allow = super.getAllowedTags();
        Parameter.allow(allow);
        Category.allow(allow);
        Favorite.allow(allow);
        Command.allow(allow);
        Tag.allow(allow);
        return allow;
    }

    protected final static void allow(AllowedTags allow) {
        allow.all(GRP_NAME, Device.class);
        allow.put(TAG_NAME, Device.class);
    }
}
