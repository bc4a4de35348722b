package com.fenmeren.shared.definitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a simple key-value data tree.
 */
public class AbsData extends Abs
{
 /**
  * Position of the language in the map key. Subclasses add further positions, which key() joins.
  */
 private static final int      FPOS_LANG   = 0;

 private static final String   ATTR_LANG   = "lang";

 /**
  * Values keyed by key(lang, ...). The value given without attributes is stored under "".
  */
 protected final HashMap<String, String> map = new HashMap<String, String>();

 public AbsData(final Abs holder)
 {
  super(holder);
 }

 /**
  * This function returns the system language ({@link Locale#getDefault()}). The value returned is
  * the ISO2 format.
  */
 public static final String sysLang()
 {
  // getLanguage returns an empty string when no language is set, hence the "en" fallback.
  final String lang = Locale.getDefault().getLanguage();
  if (lang == null || lang.isEmpty()) return "en";
  return lang;
 }

 /**
  * An empty tag still stores a null value, so such data does not count as null.
  */
 public final boolean isNull()
 {
  return map.isEmpty();
 }

 @Override()
 public final String toString()
 {
  // Tries the value for the current language first, then the value stored without attributes, and
  // expands tokens in the result.
  String text = get(sysLang());
  if (text == null) text = get();
  return text == null ? "" : processTokens(text);
 }

 protected final String get()
 {
  return map.get(key());
 }

 protected final String get(final String lang)
 {
  return map.get(key(lang));
 }

 /**
  * Returns the key position for the attribute, or -1 to reject it.
  */
 protected int processAttribute(final String att, final String value) throws Exception
 {
  if (ATTR_LANG.equals(att)) return FPOS_LANG;
  return -1;
 }

 @Override
 protected final void parse(final XmlPullParser p, final String tname) throws Exception
 {
  // Makes sure that p is at <tname> element.
  p.require(XmlPullParser.START_TAG, null, tname);
  final ArrayList<String> key = new ArrayList<String>();

  // Retrieve all the attributes and store the keys inside a List<String>
  for (int i = 0; i < p.getAttributeCount(); ++i) {
   final String att = p.getAttributeName(i);
   final String val = p.getAttributeValue(i);
   final int pos = processAttribute(att, val);
   if (pos == -1) throw new XmlPullParserException("Attribute '" + att
                                                   + "' is not supported by this data tag.");

   // Pads with nulls so positions can arrive in any order. Unset positions become empty parts of
   // the key.
   while (key.size() <= pos)
    key.add(null);
   key.set(pos, val);
  }

  // Skip the tag and search for the inner text stored.
  String text = null;
  // Only plain text may sit inside the tag; a child element makes the END_TAG check below fail.
  if (p.next() == XmlPullParser.TEXT) {
   text = p.getText();
   p.next();
  }

  // Makes sure that p is at </tname> element.
  p.require(XmlPullParser.END_TAG, null, tname);

  // Set the value for the key.
  set(text, key.toArray(new String[0]));
 }

 /**
  * A later tag with the same attributes replaces the value, which is returned.
  */
 protected final String set(final String val, final String... key)
 {
  return map.put(key(key), val);
 }

 /**
  * The copy gets holder as its parent, so its tokens resolve from the new place in the tree.
  */
 protected static final <T extends AbsData> T copyFrom(final Abs holder, final T copy) throws Exception
 {
  if (copy == null) return null;
  @SuppressWarnings("unchecked")
  final T obj = (T) newInstance(holder, copy.getClass());
  obj.map.putAll(copy.map);
  return obj;
 }

 /**
  * Trailing empty parts are dropped, while inner and leading ones keep their separator. key("en")
  * is "en", key("en","3") is "en|3", key(null,"3") is "|3" and key() is "".
  */
 protected static final String key(final String... parts)
 {
  final StringBuilder sb = new StringBuilder();
  if (parts == null || parts.length <= 0) return sb.toString();

  for (int i = parts.length - 1; i >= 0; --i) {
   String key = parts[i];
   if (key == null) key = "";
   if (!key.isEmpty()) sb.insert(0, key);
   if (i > 0 && sb.length() > 0) sb.insert(0, '|');
  }
  return sb.toString();
 }
}
