package com.telrovex.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class SyncTest extends BoxTest {

    @Test public void periodicCheckRefreshesOnlyWhatChanged() throws Exception {
        bind();
        long synced = store.lastSync();
        File qr = new File(Media.remoteDir(app), "qr.png");
        assertTrue(qr.delete());
        app.sendBroadcast(new Intent(app, SyncReceiver.class));
        host.settle();
        assertEquals(synced, store.lastSync());   // same signature, fresh sync: media only
        assertTrue(qr.exists());

        Files.write(new File(host.stub.data, "announcements.tsv").toPath(),
                "9\t1\t2099-01-01 08:00\t\t开斋饭安排\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        app.sendBroadcast(new Intent(app, SyncReceiver.class));
        host.settle();
        assertTrue(store.mosqueAnnText().startsWith("开斋饭安排"));
        assertTrue(store.lastSync() > synced);
        assertEquals(1, alarms(SyncReceiver.class).size());
        long next = alarms(SyncReceiver.class).get(0).triggerAtTime - System.currentTimeMillis();
        assertTrue(next > 50_000 && next <= 60_000);
    }

    @Test public void mediaFollowTheirVersions() throws Exception {
        File mine = Media.remoteDir(app), theirs = new File(host.stub.data, "media");
        assertTrue(Media.sync(app, 1));
        for (String f : theirs.list()) assertArrayEquals(f, bytes(new File(theirs, f)), bytes(new File(mine, f)));
        String qrVer = store.assetVer("qr"), bannerSig = store.assetVer("banner");
        assertFalse(qrVer.isEmpty());
        assertFalse(Media.sync(app, 1));

        Files.copy(new File(theirs, "banner1.png").toPath(), new File(theirs, "qr.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(new File(theirs, "banner2.jpg").delete());
        assertTrue(Media.sync(app, 1));
        assertArrayEquals(bytes(new File(theirs, "qr.png")), bytes(new File(mine, "qr.png")));
        assertNotEquals(qrVer, store.assetVer("qr"));
        assertNotEquals(bannerSig, store.assetVer("banner"));
        assertFalse(new File(mine, "banner2.jpg").exists());

        byte[] bg = bytes(new File(mine, "bg.jpg"));
        String bgVer = store.assetVer("bg");
        Files.write(new File(theirs, "bg.jpg").toPath(), new byte[0]);   // its download now comes back empty
        assertFalse(Media.sync(app, 1));
        assertArrayEquals(bg, bytes(new File(mine, "bg.jpg")));
        assertEquals(bgVer, store.assetVer("bg"));
    }

    @Test public void failsOverToTheNextHostButNotOn4xx() throws Exception {
        int[] status = {503};
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> { ex.sendResponseHeaders(status[0], -1); ex.close(); });
        down.start();
        String bad = "http://127.0.0.1:" + down.getAddress().getPort();
        try {
            store.setHost(bad);
            store.setHostList(host.stub.url());
            app.onCreate();
            assertEquals(bad, Api.BASE);
            assertEquals(Arrays.asList(bad, host.stub.url()),   // the built-in fallbacks are all HTTPS
                    Api.hosts().stream().filter(h -> !h.startsWith("https://")).collect(Collectors.toList()));
            assertEquals(2, Api.provinces().size());
            assertEquals(host.stub.url(), store.host());
            Api.BASE = bad;
            app.onCreate();   // the next start
            assertEquals(host.stub.url(), Api.BASE);

            status[0] = 404;
            Api.BASE = bad;
            try {
                Api.provinces();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().startsWith("HTTP 404"));
            }
            assertEquals(bad, Api.BASE);
        } finally {
            down.stop(0);
        }
    }

    static byte[] bytes(File f) throws IOException { return Files.readAllBytes(f.toPath()); }
}
