package com.fenmeren.shared.definitions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents an Abstraction for generic data parsed by Fenmeren application using the API
 * principles.
 */
public abstract class AbsNode extends Abs
{
 static final String                           ATTR_UID          = "uid";

 static final String                           ATTR_GRV          = "grv";

 /**
  * Names the existing node that an inherit-, rewrite- or destroy- tag refers to.
  */
 static final String                           FROM_UID          = "fromUid";

 private static final String                   INHERIT           = "inherit-";

 private static final String                   REWRITE           = "rewrite-";

 private static final String                   DESTROY           = "destroy-";

 private static final String                   RESET             = "reset-";

 protected final HashMap<String, String>       attr              = new HashMap<String, String>();

 protected final HashMap<String, AbsData>      data              = new HashMap<String, AbsData>();

 /**
  * Child nodes grouped by each node's getListGroup().
  */
 protected final HashMap<String, AbsList>      list              = new HashMap<String, AbsList>();

 public AbsNode(final Abs parent)
 {
  super(parent);
 }

 /**
  * This function returns the UID of this object. An UID is a unique identifier that represents this
  * object inside Fenmeren structure.
  */
 public final String uid()
 {
  return attr.get(ATTR_UID);
 }

 /**
  * This function returns the GRV attribute of this object.
  */
 public final String grv()
 {
  return attr.get(ATTR_GRV);
 }

 /**
  * This function returns the group name of the sublist containing all currently parsed list objects
  * of class T.
  */
 protected abstract String getListGroup();

 /**
  * Returns a table of allowed Attributes found in an XML tag.
  */
 protected AllowedAttr getAllowedAttr()
 {
  final AllowedAttr attribs = new AllowedAttr();
  attribs.add(ATTR_UID);
  attribs.add(ATTR_GRV);
  return attribs;
 }

 /**
  * Returns a table of allowed tags (subnodes and data nodes).
  */
 protected AllowedTags getAllowedTags()
 {
  return new AllowedTags();
 }

 @Override
 protected void parse(final XmlPullParser parser, final String tagstart) throws Exception
 {
  // Makes sure that parser is at <tagstart ...> element.
  parser.require(XmlPullParser.START_TAG, null, tagstart);

  // Loading the allowed attributes and tags.
  final AllowedAttr allowed_attr = getAllowedAttr();
  final AllowedTags allowed_tags = getAllowedTags();

  // Loading the attributes.
  for (int i = 0; i < parser.getAttributeCount(); ++i) {
   final String att = parser.getAttributeName(i);

   // The fromUid attribute of an inherit, rewrite or destroy tag is handled
   // elsewhere, so ignore it here.
   if (FROM_UID.equals(att) && isSpecialTag(tagstart)) continue;

   // If the attribute is the name of a data tag then check if it is a data,
   // and the add itself to the list of data to be handled. It is a shortcut
   // for data tags.
   if (allowed_tags.containsKey(att) && AbsData.class.isAssignableFrom(allowed_tags.get(att))) {
    final AbsData d = createDataInstance(att, (Class<AbsData>) allowed_tags.get(att));
    d.set(parser.getAttributeValue(i));
    continue;
   }

   // If the attribute is present in the allowed_attr list of attributes then load
   // its value.
   if (allowed_attr.contains(att)) attr.put(att, parser.getAttributeValue(i));
   else throw new XmlPullParserException("Unsupported attribute '" + att + "' found in this node tag.");
  }

  // Parsing the tag data.
  while (parser.nextTag() != XmlPullParser.END_TAG) {
   // Retrieving the tag name.
   final String tag = parser.getName();

   // Check if the tag name is valid.
   if (parser.getEventType() != XmlPullParser.START_TAG || tag == null)
    throw new XmlPullParserException("Not a valid start_tag found inside this node tag.");

   // If the data has to be cleared then empty its values and continue the loading.
   if (tag.length() > RESET.length() && tag.startsWith(RESET)) {
    final String data_tag = tag.substring(RESET.length());
    if (!allowed_tags.containsKey(data_tag) || !AbsData.class.isAssignableFrom(allowed_tags.get(data_tag)))
     throw new XmlPullParserException("Not a valid data tag requested by '" + tag + "'.");

    final AbsData data = this.data.get(data_tag);
    if (data != null) data.map.clear();

    // Skipping the END_TAG element and continuing.
    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, null, tag);
    continue;
   }

   // Makes sure that the tag is present inside the allowed_tags.
   if (!allowed_tags.containsKey(tag)) throw new XmlPullParserException("Unsupported tag '" + tag
                                                                         + "' found inside this node tag.");

   // Discovering which type of action has to be created for the current tag.
   Abs action = null;
   // Prefixed tags act on an existing node named by fromUid, with classes registered by
   // AllowedTags.all().
   if (tag.startsWith(INHERIT)) action = inheritInstance(parser, allowed_tags.get(tag));
   else if (tag.startsWith(REWRITE)) action = rewriteInstance(parser, allowed_tags.get(tag));
   else if (tag.startsWith(DESTROY)) action = destroyInstance(parser, allowed_tags.get(tag));
   else action = createInstance(tag, allowed_tags.get(tag));

   // Parse the Data described in the new instance.
   action.parse(parser, tag);
  }

  // Makes sure that parser is at </tagstart>
  parser.require(XmlPullParser.END_TAG, null, tagstart);
 }

 /**
  * This function performs a recursive deep copy of the given node into this node: attributes, data
  * elements and every sublist of nodes.
  */
 protected final void copyFrom(final AbsNode copy) throws Exception
 {
  // If the copy informed is an NULL element then do nothing.
  if (copy == null) return;

  // Copying all the attributes.
  attr.putAll(copy.attr);

  // Starting to copy all the data elements.
  for (final Map.Entry<String, AbsData> entry : copy.data.entrySet())
   this.data.put(entry.getKey(), AbsData.copyFrom(this, entry.getValue()));

  // Now copying all the AbsNode entries using a deep copy layer.
  for (final Map.Entry<String, AbsList> entry : copy.list.entrySet()) {
   // Copied nodes get this node as their parent. A list under the same key replaces the existing
   // one, and a null list stays null.
   final AbsList copylist = entry.getValue();
   AbsList newlist = null;
   if (copylist != null) {
    newlist = new AbsList<AbsNode>();
    for (final Object obj : copylist) {
     final AbsNode copynod = (AbsNode) obj;
     // The copy keeps the source's runtime class, and its uid comes with the copied attributes.
     final AbsNode newnode = newInstance(this, copynod.getClass());
     newnode.copyFrom(copynod);
     newlist.add(newnode);
    }
   }
   this.list.put(entry.getKey(), newlist);
  }
 }

 /**
  * Returns the value of an attribute.
  */
 protected final <T> T get_attr(final String attName, final T def)
 {
  // Retrieve the value for the mapped attribute with result of attributeName.
  final String value = attr.get(attName);
  // Tokens are expanded before the value is converted.
  if (value == null) return def;
  String valprocess = processTokens(value);

  // Returning the attribute value as its proper type.
  if (def != null) {
   // The type of def selects the conversion, and a failed conversion returns def. With a null def,
   // the expanded text is returned unchecked as T.
   try {
    if (def instanceof String) return (T) valprocess;

    if (def instanceof Integer) return (T) parseInt(valprocess, (Integer) def);

    if (def instanceof Boolean) return (T) parseBool(valprocess, (Boolean) def);

    // The name must match a constant exactly, as Enum.valueOf requires.
    if (def instanceof Enum<?>) return (T) Enum.valueOf((Class) def.getClass(), valprocess);
   } catch (final Throwable t) {}
   // Default return, or type not found.
   return def;
  }

  return (T) valprocess;
 }

 /**
  * This method retrieve a data list inside the data Map in a position referred by the attName
  * argument.
  */
 protected final <T extends AbsData> T get_data(final String attName, final Class<T> c)
 {
  // Retrieve a data object using the name attName.
  final AbsData data = this.data.get(attName);

  // A missing entry yields a new empty instance that is not stored, so changes to it are lost.
  // Returns null if it cannot be created.
  if (data == null) return (T) newInstanceSafe(this, c);
  else return (T) data;
 }

 protected final <T extends AbsNode> AbsList<T> get_list(final String attName)
 {
  // Returns a copy, so adding or removing elements does not change this node.
  return new AbsList<T>(list.get(attName));
 }

 /**
  * Calls the apply() method recursively through every layer of this structure.
  */
 protected final void recursiveApply()
 {
  // Calling the recursive apply for every element.
  for (AbsData data : this.data.values()) {
   if (data == null) continue;
   data.apply();
  }
  // Children are applied depth-first before this node's own apply() runs last, so apply() can rely
  // on them.
  for (AbsList list : this.list.values()) {
   if (list == null) continue;
   for (Object list_obj : list) {
    AbsNode node = (AbsNode) list_obj;
    if (node == null) continue;
    node.recursiveApply();
   }
  }

  // Calling the apply method for this node.
  apply();
 }

 /**
  * Searches this node's direct children in every list, then this node itself (only when uid is
  * null), then moves up the ancestors. If several lists hold a matching uid, HashMap iteration
  * order decides.
  */
 @Override
 protected final Abs searchInstance(final String uid, final Class<? extends Abs> clazz, final boolean recursive)
 {
  if (uid != null && clazz != null) {
   for (AbsList list : this.list.values())
    if (list != null) {
     // get returns the first element with the uid, so an earlier duplicate shadows later ones.
     final AbsNode node = list.get(uid);
     if (node != null && clazz.isAssignableFrom(node.getClass())) return node;
    }
  }
  return super.searchInstance(uid, clazz, recursive);
 }

 /**
  * Copies the node named by fromUid, found here or among any ancestor's children, into a new node
  * appended to this node's list. The copy then parses the inherit- element, whose uid attribute
  * can replace the copied one.
  */
 private final AbsNode inheritInstance(final XmlPullParser parser, final Class<? extends Abs> clazz) throws Exception
 {
  // Verify if a fromUid attribute has been used inside the XML structure.
  String fromUID = getFromUID(parser);
  if (fromUID == null) throw new XmlPullParserException("[inherit] Unable to find 'fromUid' attribute.");

  // Searching for an AbsNode instance using the fromUID string value.
  final AbsNode parent = (AbsNode) searchInstance(fromUID, clazz, true);
  if (parent == null) throw new XmlPullParserException("[inherit] Unable to find a parent instance with UID equal to '"
                                                       + fromUID + "'.");

  // Creating a new node to contain the inherited data.
  final AbsNode node = newInstance(this, parent.getClass());

  // Deep recursive copying elements from the original node.
  node.copyFrom(parent);

  // Put it inside its dedicated list.
  return put_list(node);
 }

 /**
  * The search does not recurse, so only direct children of this node can be rewritten. The node is
  * changed in place.
  */
 private final AbsNode rewriteInstance(final XmlPullParser parser, final Class<? extends Abs> clazz) throws Exception
 {
  // Verify if a fromUid attribute has been used inside the XML structure.
  final String fromUID = getFromUID(parser);
  if (fromUID == null) throw new XmlPullParserException("[rewrite] Unable to find 'fromUid' attribute.");

  // Searching for an AbsNode instance with UID equals to fromUID.
  final AbsNode node = (AbsNode) searchInstance(fromUID, clazz, false);
  if (node == null) throw new XmlPullParserException("[rewrite] Unable to find an instance with UID equal to '"
                                                     + fromUID + "'.");

  // Return the found instance back to the parser.
  return node;
 }

 /**
  * Same scope as rewrite. The node is removed from the first list holding it and still returned,
  * so its element gets parsed.
  */
 private final AbsNode destroyInstance(final XmlPullParser parser, final Class<? extends Abs> clazz) throws Exception
 {
  // Validation of the UID rule.
  final String fromUID = getFromUID(parser);
  if (fromUID == null) throw new XmlPullParserException("[destroy] Unable to find 'fromUid' attribute.");

  // Searching for the instance bearing the fromUID.
  final AbsNode node = (AbsNode) searchInstance(fromUID, clazz, false);
  if (node == null) throw new XmlPullParserException("[destroy] Unable to find an instance with UID equal to '"
                                                     + fromUID + "'.");

  // Removal from the inner list.
  for (final AbsList list : this.list.values()) {
   if (list == null) continue;
   if (list.remove(node)) break;
  }

  // Return the node.
  return node;
 }

 private final Abs createInstance(final String tag, final Class<? extends Abs> clazz) throws Exception
 {
  if (AbsData.class.isAssignableFrom(clazz)) return createDataInstance(tag, (Class<AbsData>) clazz);
  else if (AbsNode.class.isAssignableFrom(clazz)) return createNodeInstance(tag, (Class<AbsNode>) clazz);
  // Returns null for any other class.
  return null;
 }

 private final AbsData createDataInstance(final String tag, final Class<? extends AbsData> clazz) throws Exception
 {
  // Repeated data tags, such as one per language, add to the same object.
  AbsData data = this.data.get(tag);
  if (data == null) {
   data = newInstance(this, clazz);
   this.data.put(tag, data);
  }

  return data;
 }

 private final AbsNode createNodeInstance(final String tag, final Class<? extends AbsNode> clazz) throws Exception
 {
  final AbsNode node = newInstance(this, clazz);
  return put_list(node);
 }

 /**
  * A list is created on first use under the node's group name.
  */
 private final AbsNode put_list(final AbsNode node)
 {
  if (node != null) {
   // Searching for the list in order to add the created node element.
   AbsList list = this.list.get(node.getListGroup());
   if (list == null) {
    list = new AbsList<AbsNode>();
    this.list.put(node.getListGroup(), list);
   }

   // Adding the node to its list of definition.
   list.add(node);
  }
  return node;
 }

 /**
  * Returns the first fromUid attribute, or null.
  */
 private static final String getFromUID(final XmlPullParser parser)
 {
  if (parser != null) for (int i = 0; i < parser.getAttributeCount(); ++i)
   if (FROM_UID.equals(parser.getAttributeName(i))) return parser.getAttributeValue(i);
  return null;
 }

 private static final boolean isSpecialTag(final String tag)
 {
  if (tag == null) return false;
  return tag.startsWith(INHERIT) || tag.startsWith(REWRITE) || tag.startsWith(DESTROY);
 }

 /**
  * This is a small table class used to store allowed attributes found inside a special XML node_attr
  * field.
  */
 protected static final class AllowedAttr extends HashSet<String>
 {
  private static final long serialVersionUID = -401554657120771818L;
 }

 /**
  * This is a small table class used to store allowed tags found inside a special XML node_tag field.
  */
 protected static final class AllowedTags extends HashMap<String, Class<? extends Abs>>
 {
  private static final long serialVersionUID = -9191019620672116664L;

  /**
   * Registers only the prefixed variants; the plain tag must be added separately.
   */
  public final void all(final String tag, final Class<? extends Abs> clazz)
  {
   this.put(INHERIT + tag, clazz);
   this.put(REWRITE + tag, clazz);
   this.put(DESTROY + tag, clazz);
  }
 }
}
