/*
 * Holds nodes and finds the first non-null one whose uid matches; a null uid or no match gives
 * null.
 */
package com.fenmeren.shared.definitions;

import java.util.ArrayList;

public final class AbsList<T extends AbsNode> extends ArrayList<T>
{
 private static final long serialVersionUID = 2357782630562052659L;

 public AbsList()
 {
  super();
 }

 public AbsList(final AbsList<T> c)
 {
  // A null source gives an empty list.
  super(c == null ? new AbsList<T>() : c);
 }

 public final T get(final String uid)
 {
  if (uid != null) for (T obj : this)
   if (obj != null) if (uid.equals(obj.uid())) return obj;
  return null;
 }
}
