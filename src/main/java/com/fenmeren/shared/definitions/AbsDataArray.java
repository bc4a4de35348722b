package com.fenmeren.shared.definitions;

import java.util.IllegalFormatException;

import org.xmlpull.v1.XmlPullParserException;

public final class AbsDataArray extends AbsData
{
 private static final int    FPOS_INDEX = 1;

 private static final String ATTR_INDEX = "index";

 public AbsDataArray(final Abs holder)
 {
  super(holder);
 }

 public final String toString(final int index)
 {
  // Callers pass a zero-based position. With minIndex 1, position 0 reads the entries with
  // index="1".
  final int adjust_index = index + (parent() instanceof AbsNodeBaseArray ? ((AbsNodeBaseArray) parent()).minIndex() : 0);
  final String lang = sysLang();
  // Lookup order is language plus index, then language only, then index only, then the bare value.
  String value = get(lang, adjust_index);
  if (value == null) value = get(lang);
  if (value == null) value = get(adjust_index);
  if (value == null) value = get();
  // The value is a format string with the adjusted index as argument, so "Channel %d" at index 3
  // gives "Channel 3". A value that is no valid format, such as "100%", is shown as written.
  String formatted;
  try {
   formatted = String.format(value == null ? "" : value, adjust_index);
  } catch (final IllegalFormatException e) {
   formatted = value;
  }
  return formatted == null ? "" : processTokens(formatted);
 }

 protected final String get(final int index)
 {
  return map.get(key(null, String.valueOf(index)));
 }

 protected final String get(final String lang, final int index)
 {
  return map.get(key(lang, String.valueOf(index)));
 }

 @Override
 protected final int processAttribute(final String att, final String value) throws Exception
 {
  if (ATTR_INDEX.equals(att)) {
   try {
    // The index is only validated here. Its raw text becomes the key part, so index="01" never
    // matches lookups, which use String.valueOf.
    Integer.parseInt(value);
   } catch (final Throwable t) {
    throw new XmlPullParserException("Attribute 'index' must be a valid integer value.");
   }
   return FPOS_INDEX;
  }
  return super.processAttribute(att, value);
 }
}
