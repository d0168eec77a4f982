package app.slot.util;

/**
 * SlotUtils provides helper functions for slot allocation and management.
 */
public final class SlotUtils {
    private SlotUtils() {
        // Prevent instantiation
    }

    /**
     * Finds the key associated with a given slot value.
     */
    public static String findKeyByValue(java.util.Map<String, Integer> map, int value) {
        if (map == null) return null;
        for (java.util.Map.Entry<String, Integer> e : map.entrySet()) {
            if (e.getValue() != null && e.getValue() == value) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Allocates a slot for a given pluginKey and returns the slot index.
     */
    public static int allocateSlot(String pluginKey, java.util.Map<String, Integer> slotAssign, int maxSlots) {
        // If the pluginKey is already assigned to a slot, return it
        Integer current = slotAssign.get(pluginKey);
        if (current != null && current >= 0 && current < maxSlots) {
            return current;
        }
        // Collect used slots
        java.util.Set<Integer> used = new java.util.HashSet<>(slotAssign.values());
        // Find the first free slot
        for (int i = 0; i < maxSlots; i++) {
            if (!used.contains(i)) {
                return i;
            }
        }
        // No slot available
        return -1;
    }

    /**
     * Removes keys from slotAssign that are not present in validKeys.
     */
    public static void retainKeys(java.util.Map<String, Integer> slotAssign, java.util.Set<String> validKeys) {
        java.util.Iterator<java.util.Map.Entry<String, Integer>> it = slotAssign.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Integer> e = it.next();
            if (!validKeys.contains(e.getKey())) {
                it.remove();
            }
        }
    }
}
