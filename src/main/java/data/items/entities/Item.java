package data.items.entities;

/** Carries no state. */
public class Item {
}
