/*
 * Reads the plugin running slots kept by PluginRegistry and keeps only entries whose process still
 * exists under the expected name. Each slot value is parsed by parseEntry. Its pid is then checked
 * under /proc by isPidAlive, and its cmdline is compared by matchesProcessName with the process
 * name that the slot index maps to. readLiveEntry clears any slot that fails these checks, so
 * reading also changes the registry. loadRunningPlugins turns the surviving entries into
 * PluginRecord objects.
 */
package app.plugin.process;

import android.util.Log;

import config.naming.processnames.PluginProcessNames;

import entry.RunningEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import model.plugins.running.PluginRecord;

import app.plugin.registry.PluginRegistry;

import kotlin.jvm.internal.Intrinsics;

/**
 * 插件槽位运行条目的读取与进程校验。槽位值按「pid:pluginKey」解析，
 * 首个冒号之后整体为 pluginKey（可含冒号）。
 */
public final class ProcessSlotRegistry {
    public static final String TAG = "RunningPlugins";

    private ProcessSlotRegistry() {
    }

    /** 结构化解析「pid:pluginKey」；冒号之后整体就是 pluginKey。 */
    public static RunningEntry parseEntry(String value) {
        if (value == null) return null;
        // The value is split at the first colon only, so "1234:com.a:b" gives pid 1234 and key
        // "com.a:b".
        int colon = value.indexOf(':');
        if (colon < 0) return null;
        String pidStr = value.substring(0, colon);
        String pkg = value.substring(colon + 1);
        if (pkg.isEmpty()) return null;
        int pid;
        try {
            // An empty or non-numeric pid part, as in ":x", throws here and gives null. A negative
            // pid such as "-5:x" parses, but isPidAlive later rejects it.
            pid = Integer.parseInt(pidStr);
        } catch (NumberFormatException e) {
            return null;
        }
        return new RunningEntry(pid, pkg);
    }

    /** 读取 /proc/<pid>/cmdline 的首行；读取失败返回 null。 */
    private static String readCmdline(int pid) {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            // The arguments in cmdline are separated by NUL bytes, so readLine returns everything
            // up to the first newline with the NULs still in it.
            return r.readLine();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** cmdline 首段（NUL 之前）去空白后与 expected 相等才算吻合。 */
    public static boolean matchesProcessName(String cmdline, String expected) {
        if (cmdline == null || expected == null) return false;
        int nul = cmdline.indexOf('\0');
        String head = nul >= 0 ? cmdline.substring(0, nul) : cmdline;
        return expected.equals(head.trim());
    }

    /** /proc/<pid> 是否仍存在。 */
    public static boolean isPidAlive(int pid) {
        if (pid <= 0) return false;
        return new File(Intrinsics.stringPlus("/proc/", pid)).exists();
    }

    /**
     * 返回槽位上真实存活的运行条目；pid 已不存在或被其他进程复用时清槽并返回 null。
     * 读不到 cmdline 时视为存活。
     */
    public static RunningEntry readLiveEntry(int index) {
        String value = PluginRegistry.getRunningValue(index);
        RunningEntry entry = parseEntry(value);
        if (entry == null) return null;
        // The existence check runs first, so a missing pid clears the slot before any cmdline
        // read.
        if (!isPidAlive(entry.pid)) {
            Log.d(TAG, "readLiveEntry: reaping zombie slot=" + index + " value=" + value);
            PluginRegistry.clearRunningSlot(index);
            return null;
        }
        // cmdline 与本槽位预期的进程名不符，说明该 PID 已被其他进程复用。
        String cmdline = readCmdline(entry.pid);
        String expectedProcess = PluginProcessNames.pluginProcessName(index);
        // When cmdline is null because it could not be read, the name check is skipped and the
        // entry is kept.
        if (cmdline != null && !matchesProcessName(cmdline, expectedProcess)) {
            Log.d(TAG, "readLiveEntry: reaping pid-reused slot=" + index + " pid=" + entry.pid
                    + " expectedProcess=" + expectedProcess);
            PluginRegistry.clearRunningSlot(index);
            return null;
        }
        return entry;
    }

    /** 当前真实运行中的插件槽位信息（死 PID 不算，并清槽）。 */
    public static List<PluginRecord> loadRunningPlugins() {
        List<PluginRecord> plugins = new ArrayList<>();
        // 共 10 个槽位
        for (int index = 0; index < 10; index++) {
            // Each call may clear a stale slot, so listing the plugins also cleans the registry.
            RunningEntry entry = readLiveEntry(index);
            if (entry == null) continue;
            plugins.add(new PluginRecord(entry.pluginKey, entry.pid));
        }
        return plugins;
    }
}
