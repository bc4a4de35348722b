package com.fenmeren.shared.main.file_stuff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sortable {@link ArrayList} of {@link Item}s.
 */
final class Items extends ArrayList<Item> implements Comparator<Item> {
	
	/** specifies the object serial ID */
	private static final long serialVersionUID = -501559603670267889L;

	/**
	 * Class Constructor. Creates an empty list.
	 */
    public Items() { super(); }

	/**
	 * Class Constructor. Creates the list from a collection of Items.
	 * @param items		the collection of items to insert.
	 */
    public Items(Collection<? extends Item> items) { super(items); }

	/**
	 * Sorts the current list in an ordered way.
	 * In order: null items, folders, files, untyped items.
	 * @return				the same list sorted.
	 */
    public final Items sort() { Collections.sort(this, this); return this; }
    
	@Override
	public final int compare(Item lhs, Item rhs) {
		if (lhs==rhs) return 0;
		if (lhs==null || lhs.name==null) return -1;
		if (rhs==null || rhs.name==null) return 1;
		if (lhs.type!=rhs.type) return getTypeAsInt(lhs).compareTo(getTypeAsInt(rhs));
		return lhs.name.compareToIgnoreCase(rhs.name);
	}
    
	/**
	 * Retrieves the sorting position of an Item according to its type.
	 * @param i	the {@link Item} to get the position for.
	 * @return	the item position (int).
	 */
	private static final Integer getTypeAsInt(Item i) {
		return (i.type==null ? 3 : (i.type ? 1 : 2));
	}
    
}
