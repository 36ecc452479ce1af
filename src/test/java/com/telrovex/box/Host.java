package com.telrovex.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/**
 * The host's part that Robolectric leaves to its caller, and the app's start command
 * (README: mvn test -Dtest=Host -Dkeys=...). It starts the backend stand-in on a free loopback port
 * over a copy of stubs/data, points the app at it through Store's host as BoxApp reads it at start,
 * and launches the manifest's launcher activity. Then it plays the system's part: a started activity
 * is created and put in front, a finished one is removed and its result handed to the one below, a
 * started service is created and given its intent, a device's media decoder and package manager
 * answer. Between steps it runs the main looper and waits for the app's worker threads.
 * Tests drive the app through it too; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Host {
    public Backend stub;
    public Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (the installer), which this host does not run. */
    public final List<Intent> outside = new ArrayList<>();
    private Set<Thread> base;
    private int shots = 0, toasts = 0;

    @Test public void start() throws Exception {
        boot();
        launch();
        show("start");
        for (String k : System.getProperty("keys", "").split(",")) {
            if (k.trim().isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + k.trim());   // MENU, BACK, 5 ...
            key(code != KeyEvent.KEYCODE_UNKNOWN ? code : KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + k.trim()));
            show(k.trim());
        }
        stub.stop();
    }

    /** Stand-in up over a copy of stubs/data, the app pointed at it, as at a fresh start. */
    public Host boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path from = Paths.get("stubs/data"), data = Files.createTempDirectory(Paths.get("target"), "stub");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator)
                Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        stub = new Backend(data.toFile(), 0).start();
        new Store(app).setHost(stub.url());
        app.onCreate();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // a TV is driven by keys
        // a device decodes any audio file it is given
        ShadowMediaPlayer.setMediaInfoProvider(src -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        device();
        base = new HashSet<>(Thread.getAllStackTraces().keySet());
        return this;
    }

    /**
     * What a device's package manager knows: the installed app is signed with the build's key, and
     * the file at the update path is read as a package with the signers of the APK the stand-in serves.
     */
    private void device() throws Exception {
        PackageManager pm = app.getPackageManager();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/release.p12")) { ks.load(in, "release".toCharArray()); }
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(ks.getCertificate("release").getEncoded())};
        File apk = new File("target/update.apk");
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(apk)) {
            JarEntry e = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(e)) { in.readAllBytes(); }
            for (Certificate c : e.getCertificates()) signers.add(new Signature(c.getEncoded()));
        }
        info.signatures = signers.toArray(new Signature[0]);
        shadowOf(pm).setPackageArchiveInfo(Update.apkFile(app).getPath(), info);
    }

    /** Opens the manifest's launcher activity, as the TV's home screen does. */
    public Activity launch() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        return top();
    }

    public Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

    /** A remote key pressed and released on the screen in front. */
    public void key(int code) throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** Runs the main looper and the system's part until nothing moves and no worker thread is left. */
    public void settle() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            ShadowActivity.IntentForResult a;
            while ((a = shadowOf(app).getNextStartedActivityForResult()) != null) { open(a.intent, a.requestCode); moved = true; }
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null) { serve(s); moved = true; }
            if (top() != null && top().isFinishing()) { close(); moved = true; }
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.isAlive() && !t.isDaemon() && !base.contains(t);
            if (busy) Thread.sleep(20);
            quiet = moved || busy ? 0 : quiet + 1;
        }
    }

    private void open(Intent i, int code) throws Exception {
        if (i.getComponent() == null) { System.out.println("-> system: " + i); outside.add(i); return; }
        if (top() != null) stack.get(stack.size() - 1).pause();
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(c, i).setup());
        codes.add(code);
    }

    private void close() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        int code = codes.remove(codes.size() - 1);
        done.pause().stop().destroy();
        if (top() == null) return;
        ShadowActivity result = shadowOf(done.get());
        if (code >= 0) shadowOf(top()).callOnActivityResult(code, result.getResultCode(), result.getResultIntent());
        stack.get(stack.size() - 1).resume();
    }

    private void serve(Intent i) throws Exception {
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            services.put(name, c);
        }
        c.withIntent(i).startCommand(0, services.size());
    }

    public Service service(Class<? extends Service> c) { return services.get(c.getName()).get(); }

    /** The texts that the screen in front shows. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Prints the screen in front and writes its picture under target/screens. */
    private void show(String step) throws Exception {
        Activity a = top();
        boolean toast = ShadowToast.shownToastCount() > toasts;
        toasts = ShadowToast.shownToastCount();
        System.out.println("[" + step + "] " + a.getClass().getSimpleName() + ": " + texts()
                + (toast ? " toast: " + ShadowToast.getTextOfLatestToast() : ""));
        Bitmap b = picture(a.getWindow().getDecorView());
        File f = new File("target/screens/" + (++shots) + "-" + step + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** A view drawn as the screen shows it. */
    public static Bitmap picture(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
