/*
 * Checks the plugin runtime's Android-facing pieces under Robolectric with core.App as the
 * application: framework resource lookups, a compiled XML extras block, attribute forwarding, a
 * content provider registered here, broadcast delivery, a surface activity's callbacks and the
 * app's own APK. Each test builds its own fixtures; extrasXml runs aapt2, and the receiver and
 * archive tests drive the main looper by hand before checking results.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlBlock;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.InputQueue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.asset.AssetArchiveFinder;
import app.provider.call.ContentProviderHelper;
import app.provider.call.ProviderCaller;
import app.resolver.android.AndroidResourceResolver;
import app.resources.ShadowResources;
import app.resources.color.ColorResource;
import app.resources.config.ResourcesToConfiguration;
import app.resources.dimen.DimensionPixelOffsetProvider;
import app.resources.layout.LayoutNames;
import app.resources.text.TextArrayResource;
import app.shadow.receiver.ReceiverRegistrar;

import archive.ArchivePackageInfoLoader;
import archive.api.model.ArchiveInfo;

import com.lark.shadow.core.runtime.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import plugin.loader.ApkClassLoader;

import pluginactivity.ShadowSurfaceActivity;

import receivers.pluginside.PluginBroadcastReceiver;

import resolved.ResolvedResource;

import resource.naming.ResourceNameResolver;

import resources.bundle.ResourceBundleParser;

import resourcevalue.ResourceValueLambda;

import shadowactivity.ShadowActivityHost;

import styling.attributes.AttributeResolver;

import ui.text.plurals.QuantityText;

import xml.attrs.XmlAttribute;
import xml.attrs.forward.AttributeForwarder;
import xml.attrs.forward.ChainedHandler;

/** The plugin runtime calls on Android's resources, providers, receivers, activities and archives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = core.App.class)
public class LibraryResourcesTest {
    /**
     * Every resolver and function object here reads these application resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void resolverAndFunctionObjectsReadTheResourcesTheyAreGiven() throws Exception {
        // Resolving android.R.string.ok yields its package, type, entry name and string value; an
        // id with no resource behind it resolves to null.
        ResolvedResource ok = new AndroidResourceResolver(res).resolve(android.R.string.ok);
        assertEquals(Arrays.asList("android", "string", "ok", "OK"),
                Arrays.asList(ok.name.packageName, ok.name.type, ok.name.entry, ok.value.string));
        assertEquals(TypedValue.TYPE_STRING, ok.value.type);
        assertNull(new AndroidResourceResolver(res).resolve(0x7f7f7f7f));

        // Each function object holds only an id and reads it from whichever Resources it is
        // invoked with.
        assertEquals(0xFF000000, (int) new ColorResource(android.R.color.black).invoke(res));
        assertEquals("Home", new TextArrayResource(android.R.array.phoneTypes).invoke(res)[0].toString());
        assertEquals(48, (int) new DimensionPixelOffsetProvider(android.R.dimen.app_icon_size).invoke(res));
        int plurals = com.android.internal.R.plurals.pinpuk_attempts;
        // Quantities 1 and 3 fall into different plural categories in the default English locale,
        // so the texts must differ.
        assertNotEquals(new QuantityText(plurals, 1).invoke(res).toString(), new QuantityText(plurals, 3).invoke(res).toString());
        // The same Configuration instance comes back, not a copy.
        assertSame(res.getConfiguration(), ResourcesToConfiguration.INSTANCE.invoke(res));
        assertEquals("ok", new ResourceNameResolver(android.R.string.ok).invoke(res));
        // The raw Function1 cast shows the resolver can be called through Kotlin's function
        // interface as well.
        assertEquals("ok", ((kotlin.jvm.functions.Function1) new ResourceNameResolver(android.R.string.ok)).invoke(res));
        assertEquals("hi", new AttributeResolver(Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "hi").build(),
                new int[]{android.R.attr.text}).invoke(res).getString(0));
        TypedValue value = new TypedValue();
        // The given TypedValue is filled in place, not returned.
        new ResourceValueLambda("android:string/ok", value, true).invoke(res);
        assertEquals("OK", value.string.toString());

        Bundle extras = new Bundle();
        // Each <extra> child's name and value land in the Bundle; getInt can return 3 only if the
        // value was stored as an integer.
        new ResourceBundleParser(extrasXml(), extras).invoke(res);
        assertEquals("fast", extras.getString("mode"));
        assertEquals(3, extras.getInt("n"));
    }

    /** A compiled XML resource with two extras, built by aapt2 as for any APK, at its root tag. */
    private static android.content.res.XmlResourceParser extrasXml() throws Exception {
        // Needs aapt2 on the PATH and framework-res.apk at a fixed system path; a nonzero exit
        // from either step fails the test.
        File dir = Files.createTempDirectory("xml").toFile();
        new File(dir, "res/xml").mkdirs();
        Files.writeString(new File(dir, "res/xml/extras.xml").toPath(), "<extras xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<extra android:name=\"mode\" android:value=\"fast\"/><extra android:name=\"n\" android:value=\"3\"/></extras>");
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest package=\"x.y\"/>");
        for (String[] command : new String[][]{{"aapt2", "compile", "--dir", dir + "/res", "-o", dir + "/res.zip"},
                {"aapt2", "link", "--min-sdk-version", "24", "--manifest", dir + "/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                        "-R", dir + "/res.zip", "-o", dir + "/x.apk"}}) {
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        try (ZipFile zip = new ZipFile(dir + "/x.apk")) {
            // XmlBlock parses the compiled binary XML from an in-memory byte array, so the parser
            // still works after the zip is closed.
            android.content.res.XmlResourceParser parser =
                    new XmlBlock(zip.getInputStream(zip.getEntry("res/xml/extras.xml")).readAllBytes()).newParser();
            // Stops at the first START_TAG, <extras>, leaving its children for
            // ResourceBundleParser.
            while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
                // up to <extras>, whose children are read
            }
            return parser;
        }
    }

    @Test
    public void attributesGoUpTheChainWithTheirIdsAndStringsReachListeners() {
        List<String> seen = new ArrayList<>();
        // The end of the chain records each attribute it gets: its name, its id in hex, its type
        // and its value.
        ChainedHandler end = new ChainedHandler() {
            @Override
            public void addAttribute(String namespace, String name, int resourceId, int type, Object value) {
                seen.add("end " + name + " " + Integer.toHexString(resourceId) + " " + type + " " + value);
            }
        };
        AttributeForwarder parent = new AttributeForwarder(end, v -> seen.add("parent " + v), null);
        // child carries "btn" and forwards to parent, which forwards to end.
        AttributeForwarder child = new AttributeForwarder(parent, v -> seen.add("child " + v), "btn");
        XmlAttribute enabled = new XmlAttribute("enabled", true);
        child.addAttribute(enabled.getNamespace(), enabled.getName(), enabled.getResourceId(), enabled.getType(), enabled.getValue());
        // Expected order: parent's listener gets "btn", end then gets it as the framework name
        // attribute (0x1010003, type 3 = TYPE_STRING), then enabled arrives with 0x101000e and
        // type 18 = TYPE_INT_BOOLEAN; child's own listener records nothing.
        assertEquals(Arrays.asList("parent btn", "end name 1010003 3 btn", "end enabled 101000e 18 true"), seen);
        // An attribute name with no framework id gives -1.
        assertEquals(-1, new XmlAttribute("noSuchAttribute", "x").getResourceId());
    }

    @Test
    public void layoutRootNameIsItsFirstTag() {
        // The name is the layout's root tag; an id that is not a layout throws InflateException.
        assertEquals("TextView", LayoutNames.getLayoutRootName(res, android.R.layout.simple_list_item_1));
        assertThrows(InflateException.class, () -> LayoutNames.getLayoutRootName(res, android.R.string.ok));
    }

    /**
     * call echoes "method:arg" under "echo", so the test can see which call arrived; all other
     * operations are empty.
     */
    public static class EchoProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putString("echo", method + ":" + arg);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void providerCallsReachTheProviderAndAMissingOneGivesNull() throws Exception {
        Robolectric.setupContentProvider(EchoProvider.class, "demo.echo");
        assertEquals("get:1", ProviderCaller.callAuthority("demo.echo", "get", "1", null).getString("echo"));
        // The two helpers differ on a missing authority: callAuthority returns null, while
        // ContentProviderHelper.call throws IllegalAccessException.
        assertNull(ProviderCaller.callAuthority("demo.none", "get", "1", null));
        assertThrows(IllegalAccessException.class,
                () -> ContentProviderHelper.call(context, Uri.parse("content://demo.none"), "get", null, null, 0));
    }

    @Test
    public void registeredReceiversGetBroadcasts() {
        List<String> got = new ArrayList<>();
        PluginBroadcastReceiver receiver = new PluginBroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getAction());
            }
        };
        // One receiver is registered twice, through the application and through a
        // ShadowApplication, each for its own action.
        ReceiverRegistrar.registerPluginReceiver((android.app.Application) context, receiver, new IntentFilter("demo.PLUGIN"));
        ShadowApplication shadowApp = new ShadowApplication() {
            {
                // The instance initializer gives the ShadowApplication the test context as its
                // base before it is used.
                attachBaseContext(context);
            }
        };
        ReceiverRegistrar.registerShadowReceiver(shadowApp, receiver, new IntentFilter("demo.SHADOW"));
        context.sendBroadcast(new Intent("demo.PLUGIN"));
        context.sendBroadcast(new Intent("demo.SHADOW"));
        // Robolectric delivers broadcasts through the main looper, so nothing arrives until it is
        // idled; both then arrive in send order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("demo.PLUGIN", "demo.SHADOW"), got);
    }

    /**
     * Records each forwarded callback by name, so the forwarding order can be compared.
     */
    public static class SurfacePlugin extends ShadowActivityHost {
        final List<String> calls = new ArrayList<>();

        SurfacePlugin(Context base) {
            attachBaseContext(base);
        }

        @Override public void onInputQueueCreated(InputQueue q) { calls.add("queueCreated"); }
        @Override public void onInputQueueDestroyed(InputQueue q) { calls.add("queueDestroyed"); }
        @Override public void surfaceCreated(SurfaceHolder h) { calls.add("created"); }
        @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { calls.add("changed " + w + "x" + ht); }
        @Override public void surfaceDestroyed(SurfaceHolder h) { calls.add("destroyed"); }
        @Override public void surfaceRedrawNeeded(SurfaceHolder h) { calls.add("redraw"); }
        @Override public void onGlobalLayout() { calls.add("layout"); }
    }

    @Test
    public void surfaceActivityHandsEveryCallbackToItsPlugin() throws Exception {
        // The message callback ignores everything; pluginActivity and hostContext are assigned
        // directly before any callback is sent.
        ShadowSurfaceActivity activity = new ShadowSurfaceActivity((source, message) -> { });
        SurfacePlugin plugin = new SurfacePlugin(context);
        activity.pluginActivity = plugin;
        activity.hostContext = context;
        SurfaceHolder holder = new SurfaceView(context).getHolder();
        InputQueue queue = new InputQueue();
        activity.onInputQueueCreated(queue);
        activity.onSurfaceCreated(holder);
        activity.onSurfaceChanged(holder, 1, 20, 10);
        activity.onSurfaceRedrawNeeded(holder);
        activity.onSurfaceDestroyed(holder);
        activity.onInputQueueDestroyed(queue);
        activity.onHostDetached();
        // Each surface and input-queue callback reaches the plugin in call order with its sizes,
        // and onHostDetached ends up in onGlobalLayout.
        assertEquals(Arrays.asList("queueCreated", "created", "changed 20x10", "redraw", "destroyed", "queueDestroyed", "layout"),
                plugin.calls);
        assertEquals("yy.pak1314", activity.getHostPackageManager().getPackageInfo("yy.pak1314", 0).packageName);
    }

    @Test
    public void archivesAreReadFromTheirFiles() throws Exception {
        String apk = context.getApplicationInfo().sourceDir;
        // The app's own APK yields its package name; an empty temp file makes the loader throw
        // IOException.
        assertEquals("yy.pak1314", new ArchivePackageInfoLoader(context.getPackageManager(), apk).invoke().packageName);
        File notApk = File.createTempFile("broken", ".apk");
        assertThrows(IOException.class, () -> new ArchivePackageInfoLoader(context.getPackageManager(), notApk.getPath()).invoke());

        // The filter keeps only entries ending in public.xml; without a filter, all entries are
        // listed, resources.arsc among them.
        assertEquals(Arrays.asList("assets/public.xml"), ShadowResources.INSTANCE.openArchive(apk, name -> name.endsWith("public.xml")).entryNames());
        assertTrue(ShadowResources.INSTANCE.openArchive(apk).entryNames().contains("resources.arsc"));

        Object[] loaded = new Object[1];
        // Loading runs on a second thread while this thread, which owns the main looper, idles
        // that looper between 5 ms joins, so any work the loader posts there can run; an exception
        // is stored in its place, and the cast below then fails.
        Thread loader = new Thread(() -> {
            try {
                loaded[0] = ShadowResources.INSTANCE.loadArchiveResources(apk, context);
            } catch (Exception e) {
                loaded[0] = e;
            }
        });
        loader.start();
        while (loader.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            loader.join(5);
        }
        assertEquals("OK", ((Resources) loaded[0]).getString(android.R.string.ok));

        // No matching entry gives null.
        assertNull(new AssetArchiveFinder(context.getAssets()).findArchive(Arrays.asList("no/such/entry"), new ArchiveInfo(0, 0, 0, 0)));
        // The loader reports the APK path it was built with and resolves java.lang.String to the
        // same class the test uses.
        ApkClassLoader classLoader = new ApkClassLoader(apk, null, null, getClass().getClassLoader());
        assertEquals(apk, ApkClassLoader.getApkPath(classLoader));
        assertSame(String.class, classLoader.loadClass("java.lang.String"));
    }
}
