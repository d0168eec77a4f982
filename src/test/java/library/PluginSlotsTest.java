/*
 * Checks the plugin slot bookkeeping under Robolectric. It covers parsing "pid:key" slot values,
 * matching a process command line against an expected name, reaping slots whose process is gone or
 * runs under another name, and the helpers that keep a key-to-slot map. The reaping test starts a
 * real child process and writes slot values through LibraryExample before loading; the other tests
 * call static helpers directly.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.plugin.process.ProcessSlotRegistry;
import app.plugin.registry.PluginRegistry;
import app.slot.util.SlotUtils;

import config.naming.processnames.PluginProcessNames;

import entry.RunningEntry;

import example.LibraryExample;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import model.plugins.running.PluginRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = core.App.class)
public class PluginSlotsTest {

    @Test
    public void slotValuesSplitAtTheFirstColonOnly() {
        // Only the first colon separates pid from key, so the rest of "com.a:b" stays in the key.
        RunningEntry entry = ProcessSlotRegistry.parseEntry("123:com.a:b");
        assertEquals(123, entry.pid);
        assertEquals("com.a:b", entry.pluginKey);
        // A leading minus sign is accepted by the parser.
        assertEquals(-4, ProcessSlotRegistry.parseEntry("-4:k").pid);
        // Each of these must give null: null input, no colon, empty key, empty pid, a non-digit
        // pid and a leading space. The input doubles as the assertion message.
        for (String bad : new String[]{null, "123", "123:", ":k", "x1:k", " 1:k"}) {
            assertNull(bad, ProcessSlotRegistry.parseEntry(bad));
        }
    }

    @Test
    public void processNameIsTheCommandLineUpToItsFirstNul() {
        // Only the text before the first NUL is compared, so trailing arguments are ignored.
        assertTrue(ProcessSlotRegistry.matchesProcessName("p:plugin1\0--flag\0", "p:plugin1"));
        // Surrounding whitespace is trimmed before comparing.
        assertTrue(ProcessSlotRegistry.matchesProcessName(" p:plugin1 ", "p:plugin1"));
        // The match is exact, not a prefix match, so plugin10 must not pass for plugin1.
        assertFalse(ProcessSlotRegistry.matchesProcessName("p:plugin10", "p:plugin1"));
        assertFalse(ProcessSlotRegistry.matchesProcessName(null, "p"));
        // Pid 0 and pid -1 are both reported as not alive.
        assertFalse(ProcessSlotRegistry.isPidAlive(0));
        assertFalse(ProcessSlotRegistry.isPidAlive(-1));
    }

    @Test
    public void liveSlotsStayAndDeadOrReusedOnesAreReaped() throws Exception {
        // A real child process carrying slot 2's expected process name, so slot 2 holds a live
        // entry.
        Process plugin = LibraryExample.startProcessNamed(PluginProcessNames.pluginProcessName(2));
        try {
            LibraryExample.setSlot(2, plugin.pid() + ":live");
            // 2147483646 is Integer.MAX_VALUE - 1, used here as a pid with no running process.
            LibraryExample.setSlot(3, "2147483646:dead");
            // The test JVM's own pid is alive, but its command line is not slot 4's process name.
            LibraryExample.setSlot(4, ProcessHandle.current().pid() + ":reused");
            LibraryExample.setSlot(5, "garbage");
            List<PluginRecord> running = ProcessSlotRegistry.loadRunningPlugins();
            assertEquals(1, running.size());
            assertEquals("live", running.get(0).pluginKey);
            assertEquals((int) plugin.pid(), running.get(0).pid);
            // The dead and reused slots are cleared, while the unparseable value is left
            // untouched.
            assertEquals(plugin.pid() + ":live", PluginRegistry.getRunningValue(2));
            assertNull(PluginRegistry.getRunningValue(3));
            assertNull(PluginRegistry.getRunningValue(4));
            assertEquals("garbage", PluginRegistry.getRunningValue(5));
        } finally {
            // The child is killed even when an assertion fails.
            plugin.destroy();
        }
    }

    @Test
    public void slotsAreKeptFoundAndFreedByKey() {
        Map<String, Integer> slots = new HashMap<>();
        slots.put("a", 0);
        slots.put("b", 2);
        slots.put("c", 7);
        // A key already holding a slot below the limit of 3 keeps it.
        assertEquals(0, SlotUtils.allocateSlot("a", slots, 3));
        // With 0 and 2 taken, the lowest free slot below 3 is 1.
        assertEquals(1, SlotUtils.allocateSlot("new", slots, 3));
        // Slot 1 is offered again, so allocation does not record its result in the map; c's stored
        // 7 lies outside 0..2, so c gets a new slot.
        assertEquals(1, SlotUtils.allocateSlot("c", slots, 3));
        slots.put("d", 1);
        // With 0, 1 and 2 all held, a new key gets -1.
        assertEquals(-1, SlotUtils.allocateSlot("e", slots, 3));
        assertEquals("b", SlotUtils.findKeyByValue(slots, 2));
        assertNull(SlotUtils.findKeyByValue(slots, 5));
        // Removes every entry whose key is not in the given set.
        SlotUtils.retainKeys(slots, new HashSet<>(List.of("a", "d")));
        assertEquals(Map.of("a", 0, "d", 1), slots);
    }
}
