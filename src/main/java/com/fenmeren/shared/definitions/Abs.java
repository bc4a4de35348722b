package com.fenmeren.shared.definitions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class represents the low level definitions for dynamic data parsing and type reflection
 * tools.
 */
public abstract class Abs
{
 /**
  * Tokens in text take the form "{* attr *}" or "{* [class::uid].attr *}". The spaces inside the
  * braces are part of the delimiters.
  */
 private static final String                                    TOKEN_A             = "{* ";

 private static final String                                    TOKEN_B             = " *}";

 /**
  * This is a regex for String.split, so a class name or uid containing a dot yields too many parts
  * and the token is ignored.
  */
 private static final String                                    TOKEN_DIV           = "\\.";

 private static final String                                    SUID_A              = "[";

 private static final String                                    SUID_B              = "]";

 private static final String                                    SUID_DIV            = "::";

 /**
  * Maps the class name used inside a token to the class searched for. A name not listed here makes
  * the token ignored.
  */
 private static final HashMap<String, Class<? extends Abs>>     TABLE               = new HashMap<String, Class<? extends Abs>>();

 static {
  TABLE.put("category", Category.class);
  TABLE.put("command", Command.class);
  TABLE.put("device", Device.class);
  TABLE.put("favorite", Favorite.class);
  TABLE.put("global", Global.class);
  TABLE.put("tag", Tag.class);
  TABLE.put("datetime-parameter", ParameterDatetime.class);
  TABLE.put("picker-parameter", ParameterPicker.class);
  TABLE.put("switch-parameter", ParameterSwitch.class);
  TABLE.put("text-parameter", ParameterText.class);
 }

 private final Abs                                              pnode;

 /**
  * Parsed tokens keyed by their full raw text. Only tokens that parsed are stored.
  */
 private final HashMap<String, Token>                           cache               = new HashMap<String, Token>();

 public Abs(final Abs parent)
 {
  pnode = parent;
 }

 public final Abs parent()
 {
  return pnode;
 }

 /**
  * This function parses this object from the XML data.
  * 
  * @param parser
  *          An {@link XmlPullParser} instance to parse the XML data.
  * 
  * @param tagstart
  *          The tag root which is being parsed.
  */
 protected abstract void parse(final XmlPullParser parser, final String tagstart) throws Exception;

 /**
  * Called after the parse to perform optional actions like copy data or class instances.
  */
 protected void apply()
 {}

 /**
  * Replaces each resolvable token with the string form of a public no-argument method result. In
  * an AbsNode attribute, "Id {* uid *}" becomes "Id tv1" when uid() returns "tv1". Unresolvable
  * tokens, null results and failing calls leave the token text as written.
  */
 protected final String processTokens(String text)
 {
  final HashMap<String, Token> tokens = new HashMap<String, Token>();
  int index = 0;

  // Searching for tokens and caching them into a map.
  while (true) {
   final int istart = text.indexOf(TOKEN_A, index);
   // An opening delimiter without a closing one stops the scan, and the rest of the text stays as
   // is.
   if (istart == -1) break;

   final int iend = text.indexOf(TOKEN_B, istart + TOKEN_A.length());
   if (iend == -1) break;

   // Scanning resumes after the closing delimiter, so tokens cannot nest.
   index = iend + TOKEN_B.length();
   final String k = text.substring(istart, index);
   final Token t = parseToken(k);
   // The map drops duplicates, and replace() below substitutes every occurrence of the same token
   // at once.
   if (t != null) tokens.put(k, t);
  }

  // Process the value for each token.
  for (final Map.Entry<String, Token> entry : tokens.entrySet()) {
   final Token token = entry.getValue();
   // A token without a class refers to this instance. Otherwise the match is searched here and up
   // the parent chain.
   final Abs context = token.clazz == null ? this : searchInstance(token.uid, token.clazz, true);
   if (context != null) try {
    // getMethod only finds public methods, so only public no-argument accessors can be rendered.
    final Method method = context.getClass().getMethod(token.attr);
    method.setAccessible(true);
    final Object value = method.invoke(context);
    if (value != null) text = text.replace(entry.getKey(), value.toString());
   } catch (final Throwable t) {}
  }

  return text;
 }

 /**
  * This function search for an {@link Abs} instance in the current data tree using an UID and a class
  * of reference.
  * 
  * @param uid
  *          the instance identification in order to refer the right instance.
  * 
  * @param clazz
  *          a class used by reflection validation to cast the {@link Abs} object in a subclass
  *          hierarchy.
  * 
  * @param recursive
  *          indicates if the method performs a recursive search on this instance parent.
  */
 protected Abs searchInstance(final String uid, final Class<? extends Abs> clazz, final boolean recursive)
 {
  // Without a uid, the match is the nearest instance of clazz, starting with this object. With a
  // uid this level never matches, and the search moves on to the parent.
  if (uid == null && clazz != null && clazz.isInstance(this)) return this;
  // Returns null at the root or when recursive is false.
  return recursive && pnode != null ? pnode.searchInstance(uid, clazz, recursive) : null;
 }

 /**
  * Returns d for null or non-numeric text.
  */
 protected static final Integer parseInt(final String v, final Integer d)
 {
  try {
   return Integer.valueOf(v);
  } catch (final Throwable t) {}
  return d;
 }

 /**
  * Word values are case-insensitive, while "1" and "0" must match exactly. Null or any other text
  * yields d.
  */
 protected static final Boolean parseBool(final String v, final Boolean d)
 {
  if ("true".equalsIgnoreCase(v)) return true;
  else if ("false".equalsIgnoreCase(v)) return false;
  else if ("on".equalsIgnoreCase(v)) return true;
  else if ("off".equalsIgnoreCase(v)) return false;
  else if ("yes".equalsIgnoreCase(v)) return true;
  else if ("no".equalsIgnoreCase(v)) return false;
  else if ("1".equals(v)) return true;
  else if ("0".equals(v)) return false;
  return d;
 }

 /**
  * Null-tolerant equality in which two nulls are equal.
  */
 protected static final boolean equals(final Object a, final Object b)
 {
  if (a == b) return true;
  if (a == null || b == null) return false;
  return a.equals(b);
 }

 /**
  * Every class built this way needs a public constructor taking a single Abs, the parent.
  */
 protected static final <T extends Abs> T newInstance(final Abs holder, final Class<T> c) throws Exception
 {
  return c.getConstructor(Abs.class).newInstance(holder);
 }

 /**
  * Any failure, including a missing constructor, yields null.
  */
 protected static final <T extends Abs> T newInstanceSafe(final Abs holder, final Class<T> c)
 {
  try {
   return newInstance(holder, c);
  } catch (final Throwable t) {
   return null;
  }
 }

 /**
  * Invalid tokens are not cached, so they are parsed again on every call.
  */
 private final Token parseToken(final String t)
 {
  if (!cache.containsKey(t)) {
   final String[] parts = splitToken(t, TOKEN_A, TOKEN_B, TOKEN_DIV);
   if (parts == null || parts.length < 1 || parts.length > 2) return null;

   final String attr = parts[parts.length - 1].trim();
   if (attr.isEmpty()) return null;
   // A single part is an attribute of this instance. Two parts are the class selector followed by
   // the attribute.
   final String suid = parts.length == 2 ? parts[0].trim() : null;

   Token token = null;
   if (suid == null) token = new Token(null, null, attr);
   else {
    final String[] sparts = splitToken(suid, SUID_A, SUID_B, SUID_DIV);
    if (sparts == null || sparts.length < 1 || sparts.length > 2) return null;

    final String clazz = sparts[0].trim();
    final String uid = sparts.length == 2 ? sparts[1].trim() : null;
    if (!TABLE.containsKey(clazz)) return null;
    // An explicit but blank uid rejects the token. A missing uid means the nearest instance of the
    // class.
    if (uid != null && uid.isEmpty()) return null;

    token = new Token(TABLE.get(clazz), uid, attr);
   }

   cache.put(t, token);
   return token;
  }
  return cache.get(t);
 }

 private static final String[] splitToken(final String text, final String tA, final String tB, final String tDiv)
 {
  // Check if the text is correct.
  if (text == null || tA == null || tB == null) return null;
  // The delimiters must sit exactly at both ends, spaces included.
  if (!text.startsWith(tA) || !text.endsWith(tB)) return null;

  // Remove the tokens. And check if the string is still defined.
  final String inner = text.substring(tA.length(), text.length() - tB.length()).trim();
  // The inner text must be longer than the divider string itself, so with "\\." an attribute name
  // of one or two characters is rejected.
  if (tDiv == null || inner.length() <= tDiv.length()) return null;

  // Split the string and return the values.
  return inner.split(tDiv);
 }

 /**
  * A token object is used to cache informations about a command line of the format {* *}. It simply
  * store the {@link Abs} class type used as reference, the UID of the {@link AbsNode} where the
  * token will be found and the attribute name to be rendered in the final text.
  */
 private static final class Token
 {
  public final Class<? extends Abs> clazz;

  /**
   * Null means the nearest instance of clazz. A null clazz means this instance.
   */
  public final String               uid;

  public final String               attr;

  public Token(final Class<? extends Abs> cls, final String uid, final String att)
  {
   clazz = cls;
   this.uid = uid;
   attr = att;
  }
 }
}
