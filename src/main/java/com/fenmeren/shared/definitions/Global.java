/*
 * Loads the root definitions tree from XML and exposes its devices along with shared parameters,
 * categories, favorites, commands and tags. Each loadXML overload positions a pull parser and
 * hands it to process. process parses under the global tag and then calls recursiveApply, so uid
 * lookups such as categoryUid and tagUid run only after the whole tree exists.
 * filterAvailableDevices can afterwards narrow and rename the device list in place.
 */
package com.fenmeren.shared.definitions;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Global extends AbsNode {
    static final String TAG_NAME = "global";

    private Global() { super(null); }

    /**
     * Keeps only the devices named in availableDevices, in that array's order, and replaces the
     * stored device list with them. A null or empty array, or an empty device list, leaves
     * everything unchanged. An entry such as "tv|Living room" looks up "tv" and renames it "Living
     * room". An entry with more than one bar is looked up whole. Names that match no device are
     * dropped, and a repeated name adds the same device twice.
     */
    public final void filterAvailableDevices(String[] availableDevices) {
        //Validar
        if (availableDevices == null || availableDevices.length <= 0) return;

        //Recuperar dispositivos
        AbsList<Device> allDevices = list.get(Device.GRP_NAME); if (allDevices == null || allDevices.isEmpty()) return;
        //Criar lista que irá filtrar os dispositivos disponíveis
        AbsList<Device> finalDevices = new AbsList<Device>();

        //Para cada disponível
        for (String d : availableDevices) {
            if (d == null || d.isEmpty()) continue;
            //Verificar se tem substituição de nome
            String rename = null; {
                // A trailing bar with no name, as in "tv|", splits into a single part because
                // split drops trailing empty strings. The whole text, bar included, then becomes
                // the lookup key.
                final String[] splits = d.split("\\|");
                if (splits != null && splits.length == 2) {
                    d = splits[0]; rename = splits[1];
                }
            }
            //Recuperar da lista de dispositivos
            final Device dev = allDevices.get(d); if (dev == null) continue;
            //Aplicar novo nome (caso exista)
            if (rename != null) dev.rename(rename);
            //Adicionar na lista filtrada
            finalDevices.add(dev);
        }

        //Aplicar lista filtrada
        list.put(Device.GRP_NAME, finalDevices);
    }

    protected final AbsList<Parameter> parameters() { return get_list(Parameter.GRP_NAME); }
    protected final AbsList<Category> categories() { return get_list(Category.GRP_NAME); }
    protected final AbsList<Favorite> favorites() { return get_list(Favorite.GRP_NAME); }
    protected final AbsList<Command> commands() { return get_list(Command.GRP_NAME); }
    protected final AbsList<Tag> tags() { return get_list(Tag.GRP_NAME); }
    /**
     * Applies the same customizable filter as Device.tags(boolean), here to the global tag list.
     */
    protected final AbsList<Tag> tags(boolean customizable) {//Retornar tags filtradas por customizáveis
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
    public final AbsList<Device> devices() { return get_list(Device.GRP_NAME); }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        // The root accepts no attributes, so it starts from a new empty AllowedAttr instead of the
        // inherited set.
        return new AllowedAttr();
    }

    @Override
    protected final AllowedTags getAllowedTags() {
        AllowedTags allow = super.getAllowedTags();
        Parameter.allow(allow);
        Category.allow(allow);
        Favorite.allow(allow);
        Command.allow(allow);
        Tag.allow(allow);
        Device.allow(allow);
        return allow;
    }

    /**
     * Passing null as the encoding lets the pull parser detect it. nextTag moves to the root start
     * tag before process reads it.
     */
    public static final Global loadXML(InputStream is) throws Exception {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        XmlPullParser myparser = xmlFactoryObject.newPullParser();
        myparser.setInput(is, null);
        myparser.nextTag();
        return process(myparser);
    }
    public static final Global loadXML(Reader reader) throws Exception {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        XmlPullParser myparser = xmlFactoryObject.newPullParser();
        myparser.setInput(reader);
        myparser.nextTag();
        return process(myparser);
    }
    /**
     * The parser is advanced twice with next before process reads it. It is closed in finally
     * whether parsing succeeds or throws.
     */
    public static final Global loadXML(Context cnt, int resID) throws Exception {
        XmlResourceParser myparser = null;
        try {
            myparser = cnt.getResources().getXml(resID);
            myparser.next();
            myparser.next();
            return process(myparser);
        }
        finally {
            if (myparser != null) myparser.close();
        }
    }
    /**
     * Parsing must finish before recursiveApply, since apply steps such as the Command and
     * ParameterPicker lookups search other nodes by uid.
     */
    private static final Global process(XmlPullParser myparser) throws Exception {
        Global result = new Global(); result.parse(myparser, TAG_NAME);
        result.recursiveApply();
        return result;
    }

    @Override
    protected final String getListGroup() { return null; }

}
