/*
 * Describes an indexed range, set either by count (indices 0 to count-1) or by minIndex and
 * maxIndex, with label, image and value data per index. Parsing rejects count used together with
 * either bound.
 */
package com.fenmeren.shared.definitions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbsNodeBaseArray extends AbsNodeBase
{
 private static final String ATTR_MINIDX  = "minIndex";
 private static final String ATTR_MAXIDX  = "maxIndex";
 private static final String ATTR_COUNT   = "count";
 private static final String BOTH_LABEL   = "label";
 private static final String BOTH_IMAGE   = "image";
 private static final String BOTH_VALUE   = "value";

 public AbsNodeBaseArray(final Abs parent)
 {
  super(parent);
 }

 /**
  * With minIndex 2 and maxIndex 5 this gives 4. With no range attributes the defaults 0 and -1
  * give 0.
  */
 public final int count()
 {
  if (attr.containsKey(ATTR_COUNT)) return get_attr(ATTR_COUNT, 0);
  else return maxIndex() - minIndex() + 1;
 }

 public final int minIndex()
 {
  if (attr.containsKey(ATTR_COUNT)) return 0;
  else return get_attr(ATTR_MINIDX, 0);
 }

 /**
  * count() reads the attribute directly when count is present, so this never loops back here.
  */
 public final int maxIndex()
 {
  if (attr.containsKey(ATTR_COUNT)) return count() - 1;
  else return get_attr(ATTR_MAXIDX, -1);
 }

 public final AbsDataArray label()
 {
  return get_data(BOTH_LABEL, AbsDataArray.class);
 }

 public final AbsDataArray image()
 {
  return get_data(BOTH_IMAGE, AbsDataArray.class);
 }

 public final AbsDataArray value()
 {
  return get_data(BOTH_VALUE, AbsDataArray.class);
 }

 /**
  * Returns a zero-based position, not the adjusted index. With minIndex 2 and a value of "%d",
  * toString(0) gives "2", so indexOf("2") returns 0.
  */
 public final int indexOf(final String value)
 {
  if (value != null) for (int i = 0; i < count(); ++i)
   if (value.equals(value().toString(i))) return i;
  return -1;
 }

 @Override
 protected final void parse(final XmlPullParser p, final String tname) throws Exception
 {
  // Runs after super.parse has loaded every attribute, so the check sees the final set.
  super.parse(p, tname);

  // Checking the rules here:
  // If count has been defined, then minIndex and maxIndex cannot be used together.
  if (attr.containsKey(ATTR_COUNT) && (attr.containsKey(ATTR_MINIDX) || attr.containsKey(ATTR_MAXIDX)))
   throw new XmlPullParserException("'" + ATTR_COUNT + "' and '" + ATTR_MINIDX + "'/'" + ATTR_MAXIDX
                                    + "' cannot be used together.");
 }

 @Override
 protected AllowedAttr getAllowedAttr()
 {
  final AllowedAttr attribs = super.getAllowedAttr();
  attribs.add(ATTR_MINIDX);
  attribs.add(ATTR_MAXIDX);
  attribs.add(ATTR_COUNT);
  return attribs;
 }

 @Override
 protected final AllowedTags getAllowedTags()
 {
  AllowedTags allowes = super.getAllowedTags();
  allowes.put(BOTH_LABEL, AbsDataArray.class);
  allowes.put(BOTH_IMAGE, AbsDataArray.class);
  allowes.put(BOTH_VALUE, AbsDataArray.class);
  return allowes;
 }
}
