/*
 * Holds two replaceable Item references together with an integer index that is fixed at
 * construction.
 */
package pairs.indexed;

import data.items.entities.Item;

public final class IndexedPair {
    public Item primary;
    public Item secondary;
    public final int index;

    public IndexedPair(Item primary, Item secondary, int index) {
        this.primary = primary;
        this.secondary = secondary;
        this.index = index;
    }
}
