/*
 * Checks the runtime's plain-Java pieces one per test: package rules, host lists from JSON, the
 * signing-block comment, atomic codecs, filtered sequences, a shared counter, masked copies, file
 * locks, a latch-released task, the key-dispatch hook and reflective shadow calls. APK fixtures
 * come from LibraryExample.apkWithComment, and the static states list with onState is the target
 * the shadow-call test reaches by class name.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.sequence.FilteredSequence;
import app.shadow.call.ShadowCall;
import app.shadow.input.DispatchKeyEventHook;

import archive.ApkCommentReader;
import archive.ArchiveIdentity;

import codec.atomic.AtomicCodec;
import codec.error.syntax.ValueSyntaxException;
import codec.stream.input.ValueReader;

import com.lark.shadow.black.BlackShadow;

import counter.Counter;

import example.LibraryExample;

import hosts.HostParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import locking.LockedOutput;

import org.junit.Test;

import output.ValueWriter;

import predicate.common.nulls.NullPredicate;

import rules.trie.PackageRuleTree;

import runner.ActionTask;

import shadow.runtime.errors.ShadowException;

import state.pluginstate.lifecycle.PluginState;

/** The plugin runtime calls that need no Android runtime. */
public class LibraryRulesTest {

    @Test
    public void packageRulesMatchStarOnLastSegmentAndDoubleStarOnAllRest() {
        // "*" matches exactly one more segment, "**" one or more, and a plain rule only itself:
        // com.foo.bar matches but com.foo.bar.baz does not, and org.a.b.c matches but org does
        // not.
        PackageRuleTree tree = new PackageRuleTree();
        tree.addPackageRule("com.foo.*");
        tree.addPackageRule("org.**");
        tree.addPackageRule("net.exact");
        assertTrue(tree.matches("com.foo.bar"));
        assertFalse(tree.matches("com.foo.bar.baz"));
        assertFalse(tree.matches("com.foo"));
        assertTrue(tree.matches("org.a"));
        assertTrue(tree.matches("org.a.b.c"));
        assertFalse(tree.matches("org"));
        assertTrue(tree.matches("net.exact"));
        assertFalse(tree.matches("net"));
        assertFalse(tree.matches("net.exact.more"));
    }

    @Test
    public void hostListsComeFromTheirKeysAndBadInputGivesEmpty() {
        // A key whose value is not an array, or a missing key, gives an empty array; numbers in an
        // array come back as strings.
        String json = "{\"directHost\":[\"a.example\",\"b.example\"],\"dnsHost\":\"not-a-list\",\"cfIps\":[1,2]}";
        assertArrayEquals(new String[]{"a.example", "b.example"}, HostParser.parseDirectHosts(json));
        assertArrayEquals(new String[]{"1", "2"}, HostParser.parseCfIps(json));
        assertEquals(0, HostParser.parseDnsHosts(json).length);
        assertEquals(0, HostParser.parseCfHosts(json).length);
        // Broken or null JSON gives an empty array rather than an exception.
        assertEquals(0, HostParser.parseDirectHosts("{broken").length);
        assertEquals(0, HostParser.parseDirectHosts(null).length);
        assertArrayEquals(new String[]{"x", "y"}, HostParser.parseStringArray("[\"x\",\"y\"]"));
        assertEquals(0, HostParser.parseStringArray("not json").length);
    }

    @Test
    public void apkCommentIsReadFromTheSigningBlockOnly() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File apk = LibraryExample.apkWithComment(dir, "渠道-7");
        // A multi-byte UTF-8 value comes back intact.
        assertEquals("渠道-7", ApkCommentReader.readApkComment(apk.getPath()));

        File plain = new File(dir, "plain.apk");
        byte[] zip = Files.readAllBytes(apk.toPath());
        // A plain zip with no signing block gives null; the 10 bytes written are only entry
        // content.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(plain))) {
            out.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            out.write(zip, 0, 10);
        }
        assertNull(ApkCommentReader.readApkComment(plain.getPath()));
        // A missing file, an empty path and an empty stored value each give null, not an
        // exception.
        assertNull(ApkCommentReader.readApkComment(new File(dir, "missing.apk").getPath()));
        assertNull(ApkCommentReader.readApkComment(""));
        assertNull(ApkCommentReader.readApkComment(LibraryExample.apkWithComment(dir, "").getPath()));
    }

    @Test
    public void atomicCodecsRoundTripAndRejectBadNumbers() throws Exception {
        StringBuilder text = new StringBuilder();
        // Both codecs write to one writer, which puts a comma between values, and one reader then
        // reads them back in the same order.
        ValueWriter writer = new ValueWriter(text);
        new AtomicCodec(0).store(writer, new AtomicBoolean(true));
        new AtomicCodec(1).store(writer, new AtomicInteger(42));
        assertEquals("true,42", text.toString());
        ValueReader reader = new ValueReader(text.toString());
        // Codec 0 handles AtomicBoolean and codec 1 AtomicInteger; "4x" is not a number, so
        // reading it throws ValueSyntaxException.
        assertTrue(((AtomicBoolean) new AtomicCodec(0).read(reader)).get());
        assertEquals(42, ((AtomicInteger) new AtomicCodec(1).read(reader)).get());
        assertThrows(ValueSyntaxException.class, () -> new AtomicCodec(1).read(new ValueReader("4x")));
    }

    @Test
    public void filteredSequenceDropsNullsEveryTimeItIsIterated() {
        List<String> items = Arrays.asList("a", null, "b", null);
        // The source supplies a fresh iterator on each pass, so both passes filter the whole list;
        // false drops items the predicate matches, and true keeps only those.
        FilteredSequence<String> notNull = new FilteredSequence<>(items::iterator, false, NullPredicate.INSTANCE);
        for (int pass = 0; pass < 2; pass++) {
            List<String> seen = new ArrayList<>();
            notNull.iterator().forEachRemaining(seen::add);
            assertEquals(Arrays.asList("a", "b"), seen);
        }
        List<String> nulls = new ArrayList<>();
        new FilteredSequence<String>(items::iterator, true, NullPredicate.INSTANCE).iterator().forEachRemaining(nulls::add);
        assertEquals(2, nulls.size());
        List<String> bs = new ArrayList<>();
        new FilteredSequence<String>(items::iterator, true, x -> "b".equals(x)).iterator().forEachRemaining(bs::add);
        assertEquals(Arrays.asList("b"), bs);
        // A null predicate is rejected at construction.
        assertThrows(NullPointerException.class, () -> new FilteredSequence<String>(items::iterator, true, null));
    }

    @Test
    public void counterCountsUpAcrossInstances() {
        // The count is shared by all instances, so a second Counter continues from the first; this
        // holds only if nothing else increments in between.
        int first = new Counter(null).increment();
        assertEquals(first + 1, new Counter(null).increment());
    }

    @Test
    public void archiveIdentityCopiesOnlyTheFieldsNotMasked() {
        ArchiveIdentity identity = new ArchiveIdentity(new File("/a.apk"), 10, 20, "d1");
        // copy$default keeps the original field wherever the mask bit is set: bits 1 and 4 keep
        // the file and the third field (20), while 99 and "d2" are used; mask 15 keeps all four.
        ArchiveIdentity copy = ArchiveIdentity.copy$default(identity, null, 99, 0, "d2", 1 | 4, null);
        assertEquals(new ArchiveIdentity(new File("/a.apk"), 99, 20, "d2"), copy);
        assertEquals(identity, ArchiveIdentity.copy$default(identity, null, 0, 0, null, 15, null));
        assertEquals(identity.hashCode(), new ArchiveIdentity(new File("/a.apk"), 10, 20, "d1").hashCode());
        assertNotEquals(identity, copy);
        // copy rejects a null file with NullPointerException.
        assertThrows(NullPointerException.class, () -> identity.copy(null, 1, 2, "d"));
    }

    @Test
    public void lockedOutputReleasesLockAndClosesStream() throws Exception {
        FileOutputStream out = new FileOutputStream(File.createTempFile("lock", ".bin"));
        FileChannel channel = out.getChannel();
        // Closing releases the lock and closes the stream, which also closes its channel.
        LockedOutput locked = new LockedOutput(channel.lock(), out);
        locked.close();
        assertFalse(locked.lock.isValid());
        assertFalse(channel.isOpen());
    }

    @Test
    public void actionTaskStoresResultBeforeReleasingTheWaiter() throws Exception {
        Object[] result = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        // The task fills result[0] before counting down, so the value is there once await returns.
        new Thread(new ActionTask(result, () -> "done", latch)).start();
        latch.await();
        assertEquals("done", result[0]);
    }

    @Test
    public void keyDispatchMovesToHostOnlyAfterItsCastFailure() {
        DispatchKeyEventHook hook = new DispatchKeyEventHook();
        ClassCastException castFailure = new ClassCastException("a.B cannot be cast to android.view.Window$Callback");
        // Only the method dispatchKeyEvent with a cast to android.view.Window$Callback counts; a
        // different method, another message or no message returns false and leaves dispatch
        // unchanged.
        assertFalse(hook.onCastFailure("onKeyDown", castFailure));
        assertFalse(hook.onCastFailure("dispatchKeyEvent", new ClassCastException("other")));
        assertFalse(hook.onCastFailure("dispatchKeyEvent", new ClassCastException()));
        assertFalse(hook.isHostDispatch("dispatchKeyEvent"));
        // After a matching failure, only dispatchKeyEvent switches to host dispatch.
        assertTrue(hook.onCastFailure("dispatchKeyEvent", castFailure));
        assertTrue(hook.isHostDispatch("dispatchKeyEvent"));
        assertFalse(hook.isHostDispatch("onKeyDown"));
    }

    /**
     * A BlackShadow subclass with a named method for ShadowCall to find.
     */
    public static class Host extends BlackShadow {
        public String version() {
            return "1.0";
        }
    }

    /**
     * Static so that a call dispatched by class name can reach it; it keeps entries across tests
     * in the same JVM.
     */
    static final List<PluginState> states = new ArrayList<>();

    public static void onState(PluginState state) {
        states.add(state);
    }

    @Test
    public void shadowCallsReachTheNamedMethods() {
        // A call by name runs the method on the given instance; dispatch by class name passes the
        // state to the static onState; an unknown name throws ShadowException.
        assertEquals("1.0", new ShadowCall(new Host(), "version").run());
        PluginState state = new PluginState();
        new ShadowCall("onState", LibraryRulesTest.class.getName()).dispatch(state);
        assertEquals(Arrays.asList(state), states);
        assertThrows(ShadowException.class, () -> new ShadowCall(new Host(), "missing").run());
    }
}
