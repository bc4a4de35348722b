/*
 * Adds text, hint and icon data tags to a node; each accessor returns the parsed data, or a new
 * empty instance that is not stored when the tag was absent.
 */
package com.fenmeren.shared.definitions;

public abstract class AbsNodeBase extends AbsNode
{
 protected static final String BOTH_TEXT  = "text";
 protected static final String BOTH_HINT  = "hint";
 protected static final String BOTH_ICON  = "icon";

 public AbsNodeBase(final Abs parent)
 {
  super(parent);
 }

 public AbsData text()
 {
  return get_data(BOTH_TEXT, AbsData.class);
 }

 public AbsData hint()
 {
  return get_data(BOTH_HINT, AbsData.class);
 }
 
 public AbsData icon()
 {
  return get_data(BOTH_ICON, AbsData.class);
 }

 /**
  * Falls back from the language-resolved text to the uid, then to the object's default string,
  * when each is empty or missing.
  */
 @Override
 public final String toString()
 {
  String str = text().toString();
  if (str.isEmpty()) str = uid();
  if (str == null || str.isEmpty()) str = super.toString();
  return str;
 }

 @Override
 protected AllowedTags getAllowedTags()
 {
  AllowedTags allowes = super.getAllowedTags();
  allowes.put(BOTH_TEXT, AbsData.class);
  allowes.put(BOTH_HINT, AbsData.class);
  allowes.put(BOTH_ICON, AbsData.class);
  return allowes;
 }

}
