/*
 * Runs the plugin runtime under Robolectric with core.App as the application and prints what it
 * returns: package-rule matches, running-plugin slots read from preferences while a real process
 * carries a plugin process name, a value read from an APK Signing Block, and a framework resource
 * and attribute id. The three public static helpers build those fixtures, and LibraryRulesTest
 * reuses apkWithComment.
 */
package example;

import android.content.res.Resources;

import app.plugin.process.ProcessSlotRegistry;
import app.plugin.registry.PluginRegistry;
import app.resolver.android.AndroidResourceResolver;

import archive.ApkCommentReader;

import config.naming.processnames.PluginProcessNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import model.plugins.running.PluginRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import resolved.ResolvedResource;

import rules.trie.PackageRuleTree;

import xml.attrs.XmlAttribute;

/** The plugin runtime library at work, with core.App as the application that calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = core.App.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        PackageRuleTree rules = new PackageRuleTree();
        rules.addPackageRule("com.foo.*");
        rules.addPackageRule("org.**");
        // net.x falls under neither rule; the other three names are decided by "com.foo.*" and
        // "org.**".
        for (String name : new String[]{"com.foo.bar", "com.foo.bar.baz", "org.a.b.c", "net.x"}) {
            System.out.println("rule match " + name + ": " + rules.matches(name));
        }

        // A live process whose command line starts with the slot-0 plugin process name stays up
        // while the slots are read.
        Process plugin = startProcessNamed(PluginProcessNames.pluginProcessName(0));
        try {
            setSlot(0, plugin.pid() + ":com.demo.plugin");
            // Slot 1 names a pid near Integer.MAX_VALUE, above Linux's pid limit, so no process
            // can match it; the later print shows what loadRunningPlugins left in that slot.
            setSlot(1, "2147483646:com.demo.gone");
            for (PluginRecord record : ProcessSlotRegistry.loadRunningPlugins()) {
                System.out.println("running plugin: " + record.pluginKey + " pid " + record.pid);
            }
            System.out.println("slot 1 after reaping: " + PluginRegistry.getRunningValue(1));
        } finally {
            // Destroying in finally keeps the sleep 60 child from outliving the run, even when a
            // read throws.
            plugin.destroy();
        }

        File apk = apkWithComment(Files.createTempDirectory("apk").toFile(), "channel-42");
        System.out.println("apk channel: " + ApkCommentReader.readApkComment(apk.getPath()));

        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ResolvedResource ok = new AndroidResourceResolver(resources).resolve(android.R.string.ok);
        System.out.println("resource " + ok.name.packageName + ":" + ok.name.type + "/" + ok.name.entry
                + " = " + ok.value.string);
        System.out.println("attribute android:name id: "
                + String.format("0x%08x", new XmlAttribute("name", "demo").getResourceId()));
    }

    /** Writes a slot as the host program does: "pid:pluginKey" under running_N in its preferences. */
    public static void setSlot(int index, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("plugin_registry", 0)
                .edit().putString("running_" + index, value).commit();
    }

    /** Starts a process whose command line begins with name, as a plugin process's does. */
    public static Process startProcessNamed(String name) throws Exception {
        // exec -a sets argv[0] to "$0", which bash takes from the argument after the script, so
        // /proc/<pid>/cmdline starts with name followed by a NUL.
        Process process = new ProcessBuilder("bash", "-c", "exec -a \"$0\" sleep 60", name).start();
        File cmdline = new File("/proc/" + process.pid() + "/cmdline");
        // Waits at most about 2 s (200 tries of 10 ms) for the exec to show; if it never does, the
        // process is returned anyway.
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(cmdline.toPath())).startsWith(name + "\0"); i++) {
            Thread.sleep(10);
        }
        return process;
    }

    /** A zip file with an APK Signing Block, holding value under the channel id, before its central directory. */
    public static File apkWithComment(File dir, String value) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        byte[] bytes = zip.toByteArray();
        // The zip has no archive comment, so its end-of-central-directory record is exactly the
        // last 22 bytes, and offset 16 in it holds where the central directory starts.
        int eocd = bytes.length - 22;
        int cd = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // Layout: an 8-byte block size, one pair made of an 8-byte length, a 4-byte id and the
        // value, the size again, then the 16-byte magic; for "channel-42" (10 bytes) the capacity
        // is 54, the size fields hold 46 and the pair length is 14.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + text.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(block.capacity() - 8).putLong(4 + text.length).putInt(ApkCommentReader.CUSTOM_ID).put(text)
                .putLong(block.capacity() - 8).put(ApkCommentReader.APK_SIG_BLOCK_MAGIC);
        ByteBuffer apk = ByteBuffer.allocate(bytes.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The signing block goes directly before the central directory, where the APK format
        // places it.
        apk.put(bytes, 0, cd).put(block.array()).put(bytes, cd, bytes.length - cd);
        // The central directory moved forward by the block size, so the record's offset field,
        // itself now block.capacity() further in, is patched to cd plus that size.
        apk.putInt(eocd + block.capacity() + 16, cd + block.capacity());
        File file = new File(dir, "plugin.apk");
        Files.write(file.toPath(), apk.array());
        return file;
    }
}
