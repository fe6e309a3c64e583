/*
 * Drives AudioCacheService with start intents and watches its broadcasts. Real downloads run
 * against WebServer or a one-shot local socket server, with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader started by hand from the shadow application's queue. Each test creates its own
 * cache service in setUp, and await polls the main looper until the broadcast it waits for has
 * been sent. Together the tests check the file on disk, the cache entry's type and the order and
 * count of the broadcasts.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.WebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, cancels, deletes, saves and loads through AudioCacheService; the services it starts
 * are started here as the system would, with their intents parcelled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name below.
     */
    private static final String P = "com.mivorio.dev137436.app344417.";
    /**
     * Served by WebServer, whose bytes the first test compares with stubs/web/audio/episode1.wav.
     */
    private static final String EPISODE = "http://localhost:8137/audio/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        WebServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created but not started. Each send below delivers a start command to it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private static void send(ServiceController<AudioCacheService> c, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        // Every command uses start id 1, whatever was sent before.
        c.withIntent(intent).startCommand(0, 1);
    }

    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Takes the oldest queued start request. If no service was started, intent is null and the
        // next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A separate instance built from a parcelled copy of the intent, as the system would
        // deliver it.
        ServiceController<T> c = Robolectric.buildService(type, Intent.CREATOR.createFromParcel(parcel)).create();
        parcel.recycle();
        c.startCommand(0, 1);
        return c;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the application has sent so far, oldest first, so index count-1 is the
        // count-th one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Lets the workers run and delivers broadcasts until the count-th one of action is sent. */
    private Intent await(String action, int count) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, so roughly ten seconds before the assertion fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = broadcasts(action);
            if (sent.size() >= count) {
                // A second idle lets receivers of the found broadcast run before the test looks at
                // the service's state.
                shadowOf(Looper.getMainLooper()).idle();
                return sent.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private File download(ServiceController<AudioCacheService> c, String uri) throws InterruptedException {
        send(c, "DOWNLOAD", "FROM_URI", uri);
        startNext(FileDownloader.class);
        // Waits for the first DOWNLOADED only, so call it once per test or the path may belong to
        // an earlier download.
        return new File(await(P + "AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH"));
    }

    /** Serves 4096 bytes: 1000 at once, then the rest once release opens, or nothing more if cut. */
    private static String serveSlowly(final CountDownLatch release, final boolean cut) throws IOException {
        // Port 0 takes a free port on loopback. The server accepts one connection and closes with
        // the try block.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Skips the request line and headers up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // The full 4096 is announced up front, so the downloader knows the total while
                // only 1000 bytes have arrived.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4096\r\n"
                        + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
                out.write(new byte[1000]);
                out.flush();
                // cut is tested first, so release may be null when cut is true. When cut, the
                // socket closes after 1000 bytes, short of the announced length.
                if (!cut && release.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[3096]);
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }).start();
        // The URL says localhost while the socket listens on the loopback address, so the name has
        // to resolve there.
        return "http://localhost:" + server.getLocalPort() + "/episode.mp3";
    }

    @Test
    public void downloadsServedEpisodeOnceThenFindsItInCache() throws Exception {
        File file = download(controller, EPISODE);

        // First occurrence of each action, in the order sent. Repeated PROGRESS broadcasts count
        // once.
        List<String> order = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction().replace(P, "");
            if (action.matches("(FileDownloader|AudioCache).broadcast.(DOWNLOADING|PROGRESS|DOWNLOADED)")
                    && !order.contains(action)) {
                order.add(action);
            }
        }
        // The relayed DOWNLOADING must only come before DOWNLOADED. Its place among
        // FileDownloader's broadcasts isn't fixed, so it is removed before the exact comparison.
        int relayed = order.indexOf("AudioCache.broadcast.DOWNLOADING");
        assertTrue(relayed >= 0 && relayed < order.indexOf("AudioCache.broadcast.DOWNLOADED"));
        order.remove(relayed);
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), order);
        byte[] served = Files.readAllBytes(new File("stubs/web/audio/episode1.wav").toPath());
        // Waits for the latest PROGRESS sent so far, which must report the whole file, both done
        // and total.
        Intent progress = await(P + "FileDownloader.broadcast.PROGRESS", broadcasts(P + "FileDownloader.broadcast.PROGRESS").size());
        assertEquals(served.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(served.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The cached file sits directly in the directory path that service.getName returns.
        assertEquals(service.getName(), file.getParent());
        assertEquals(CacheItem.Type.DOWNLOADED, service.getType(EPISODE));
        assertTrue(service.isDownloaded(EPISODE));
        assertEquals(file.getPath(), service.getFilePath(EPISODE));

        send(controller, "DOWNLOAD", "FROM_URI", EPISODE);
        Intent again = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE", 1);
        assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));
        // A cached episode starts no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownloadAndSaysCancelledOnce() throws Exception {
        // The server stalls after 1000 bytes until this latch opens, which keeps the download
        // running while it is cancelled.
        CountDownLatch release = new CountDownLatch(1);
        String uri = serveSlowly(release, false);
        send(controller, "DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        Intent progress = await(P + "FileDownloader.broadcast.PROGRESS", 1);
        assertEquals(4096, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Fewer bytes than the total shows that the download is still in progress.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) < 4096);
        assertEquals(CacheItem.Type.DOWNLOADING, service.getType(uri));

        service.cancelDownload(uri);
        // cancelDownload queues a start of FileDownloader, delivered here to the running instance
        // with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is released only after the cancel request has been delivered.
        release.countDown();
        await(P + "AudioCache.broadcast.CANCELLED", 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Drains the downloader's worker looper so any late second CANCELLED or ERROR would be
            // caught by the counts below.
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts(P + "FileDownloader.broadcast.CANCELLED").size());
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.CANCELLED").size());
        assertEquals(uri, broadcasts(P + "AudioCache.broadcast.CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(broadcasts(P + "FileDownloader.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.Type.CANCELLED, service.getType(uri));
        assertFalse(service.isDownloaded(uri));
        // The partly written file is gone as well.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        File file = download(controller, EPISODE);
        send(controller, "DELETE", "FROM_URI", EPISODE);
        Intent deleted = await(P + "AudioCache.broadcast.DELETED", 1);
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(EPISODE));
        // Deleting returns the entry to READY, not to CANCELLED or ERROR.
        assertEquals(CacheItem.Type.READY, service.getType(EPISODE));
    }

    @Test
    public void savedCacheIsKnownToNextStartOfService() throws Exception {
        File file = download(controller, EPISODE);
        send(controller, "SAVE_CACHE", "FILENAME", "Podcast8004_cache.dat");
        startNext(AudioCacheSaver.class);
        await(P + "AudioCache.broadcast.SAVED", 1);
        // The old instance is destroyed, so the next service can know the download only through
        // the saved file.
        controller.destroy();

        ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
        send(next, "LOAD_CACHE", "FILENAME", "Podcast8004_cache.dat");
        startNext(AudioCacheLoader.class);
        assertEquals("Podcast8004_cache.dat",
                await(P + "AudioCache.broadcast.LOADED", 1).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Type.DOWNLOADED, next.get().getType(EPISODE));
        assertEquals(file.getPath(), next.get().getFilePath(EPISODE));

        send(next, "DOWNLOAD", "FROM_URI", EPISODE);
        // After loading, the restored entry is enough to answer a new download from the cache.
        await(P + "AudioCache.broadcast.ALREADY_IN_CACHE", 1);
    }

    @Test
    public void failedDownloadsSayErrorAndKeepNoFile() throws Exception {
        // A missing path, an .html resource and a body cut after 1000 of its announced 4096 bytes.
        String[] uris = {"http://localhost:8137/audio/missing.wav", "http://localhost:8137/audio/episode3.html",
                serveSlowly(null, true)};
        for (int i = 0; i < uris.length; i++) {
            send(controller, "DOWNLOAD", "FROM_URI", uris[i]);
            startNext(FileDownloader.class);
            // ERROR broadcasts pile up across the loop, so the i-th failure is the (i + 1)-th one.
            Intent error = await(P + "AudioCache.broadcast.ERROR", i + 1);
            assertEquals(uris[i], error.getStringExtra(P + "extra.FROM_URI"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Type.ERROR, service.getType(uris[i]));
            assertFalse(service.isDownloaded(uris[i]));
            // getFilePath still gives a path for a failed URI, and nothing may exist there.
            assertFalse(new File(service.getFilePath(uris[i])).exists());
        }
        // None of the three failures may be reported as a finished download.
        assertTrue(broadcasts(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
    }
}
