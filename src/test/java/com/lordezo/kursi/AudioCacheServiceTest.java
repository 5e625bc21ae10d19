/*
 * AudioCacheService runs under Robolectric through ServiceHost, which the tests use to start
 * intents and to wait for broadcasts named like DOWNLOADED or SAVED. Downloads go to a real local
 * HttpServer, so FileDownloader's threads do real HTTP. java.io.tmpdir points at a temporary
 * folder, so the cache directory and downloaded files stay inside it. Many tests await an ERROR
 * right after switching to a never-saved cache name, so that result does not mix with the ones
 * they check.
 */
package com.lordezo.kursi;

import static com.lordezo.kursi.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Held closed so that /slow downloads stay blocked halfway until tearDown counts it down or 10
     * s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String tmpdir;
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    /**
     * Serves /missing* as 404, /page* as text/html and the rest as audio made from the path; /slow*
     * sends half its body and waits for release.
     */
    @Before
    public void setUp() throws IOException {
        tmpdir = System.getProperty("java.io.tmpdir");
        // Set before ServiceHost creates the service, because AudioCacheMap reads java.io.tmpdir
        // when a map is constructed.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Port 0 lets the system choose a free port, which url() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = audio(path);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // Passing the body length sets Content-Length, so FileDownloader knows the total and
            // sends TOTAL_BYTES.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // The flush gets the first half to the client before a /slow handler blocks, so
                // progress is seen while the download is still open.
                out.flush();

                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }

                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // Reached when the client disconnects, as a cancelled download does, or when the
                // wait is interrupted.
                exchange.close();
            }
        });
        server.start();
        host = new ServiceHost();
        service = host.service;
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting, so stopping the server is not held up by it.
        release.countDown();
        host.close();
        server.stop(0);
        // Restored so the temporary folder does not leak into other test classes in the same JVM.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static byte[] audio(String path) {
        // For /a.mp3, 6 characters repeated 5000 times make 30000 bytes, which takes several
        // 8192-byte reads, so each download has more than one chunk.
        return path.repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) throws InterruptedException {
        host.app.startService(host.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // Returns only after the DOWNLOADED broadcast, so the item is persisted when the caller
        // goes on.
        return host.await("DOWNLOADED");
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startAndBindGiveTheServiceAsApi() {
        // onBind must hand back a LocalBinder holding this very service, and the notification
        // channel must exist by then.
        assertSame(service, ((LocalBinder<?>) service.onBind(host.intent("START"))).getService());
        assertNotNull(notifications().getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID));
    }

    @Test
    public void downloadFetchesThePersistsItAndAutoplays() throws Exception {
        service.switchToCache("lesson1", false);
        // lesson1 was never saved, so the switch ends in ERROR; awaiting it keeps that broadcast
        // out of the ones checked next.
        host.await("ERROR");
        String url = url("/a.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(host.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(url, host.await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        // TO_PATH in the broadcast must equal the map's path for the URL: the cache directory plus
        // the generated file name.
        assertEquals(service.getItemPath(url), host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio("/a.mp3"), Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.isItemDownloaded(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).getStatus());
        // The autoplay PendingIntent fires as the first broadcast sent through the app context
        // once the file is in place.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The last download's end saves the current cache file and leaves the foreground.
        assertEquals("lesson1", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoForegroundNotification() throws Exception {
        String url = url("/b.mp3");
        download(url);
        // An empty URL is refused; a URL already downloaded is accepted but answered with
        // ALREADY_IN_CACHE instead of a new download.
        assertFalse(service.requestDownload(""));
        assertTrue(service.requestDownload(url));
        assertEquals(service.getItemPath(url), host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void httpErrorOrHtmlAnswerGivesErrorWithItsMessage() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            assertTrue(service.requestDownload(url));
            Intent error = host.await("ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            // The 404 message comes from the status check in FileDownloader.fetch and the
            // text/html one from its content-type check; neither leaves a file, because run()
            // deletes it on failure.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.startsWith("/missing") ? "404" : "text/html"));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).getStatus());
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        String url = url("/slow.mp3");
        service.requestDownload(url);
        host.await("DOWNLOADING");

        Notification notification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);

        // Polls up to 1000 times at 10 ms, calling host.deliver between checks, until the
        // notification shows progress from the first half of the body.
        for (int i = 0; i < 1000 && 0 == notification.extras.getInt(Notification.EXTRA_PROGRESS); i++) {
            Thread.sleep(10);
            host.deliver();
            notification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
        }

        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // Cleared so that the STATUS_CHANGE awaited next is the one caused by destroying the
        // downloader.
        host.broadcasts.clear();
        // Destroying the downloader cancels each running Download: disconnect breaks the blocked
        // read, so run() deletes the partial file and reports CANCELLED.
        host.started.get(0).destroy();
        assertEquals("CANCELLED", host.await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = url("/c.mp3");
        download(url);
        String path = service.getItemPath(url);
        host.app.startService(host.intent("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertEquals(path, host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemDownloaded(url));
    }

    @Test
    public void itemsAreAskedAboutByUrl() throws Exception {
        // The query is dropped before the extension is taken, so the name still ends in .mp3.
        String url = url("/d.mp3?lesson=1");
        download(url);
        String name = service.getItemFileName(url);

        assertTrue(name, name.endsWith(".mp3"));
        assertEquals(service.getCacheDirectory() + "/" + name, service.getItemPath(url));
        assertTrue(service.isItemCached(url));
        String unknown = url("/unknown.mp3");
        assertFalse(service.isItemCached(unknown));
        assertFalse(service.isItemDownloaded(unknown));
        // An unknown URL reads as CacheItem.empty(), without being added: no file name, so an
        // empty path, and status READY.
        assertEquals("", service.getItemPath(unknown));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(unknown).getStatus());
    }

    @Test
    public void settingItemsBroadcastsEachStatusChange() throws Exception {
        String url = url("/e.mp3");
        // Changes to persisted and priority send no broadcast; only status changes do.
        service.setItemPersisted(url, true);
        service.setItemPriority(url, 2);
        service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        // The repeated QUEUED changes nothing, so only two STATUS_CHANGE broadcasts follow:
        // QUEUED, then ERROR.
        service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        service.setItemPriorityAndStatus(url, 5, CacheItem.ItemStatus.ERROR);

        Intent change = host.await("STATUS_CHANGE");
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR", host.await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(host.broadcasts.isEmpty());
        assertTrue(service.isItemDownloaded(url));
        assertEquals(5, service.cacheMap.getItem(url).priority);
    }

    @Test
    public void theEldestItemAndItsFileGoPastTheMapSize() throws Exception {
        String url = url("/f.mp3");
        download(url);
        String path = service.getItemPath(url);

        // With N as the default size, the last put gives the map the downloaded item plus N new
        // ones, N+1 in all, so the first item is evicted. The new items are not persisted, so only
        // its file is deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemPersisted(url("/" + i), false);
        }

        Intent deleted = host.await("DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void saveCacheWritesTheCurrentFileOnlyIfChangedAndOnDestroy() throws Exception {
        service.switchToCache("lesson8", false);
        host.await("ERROR");
        String url = url("/g.mp3");
        service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        // ONLY_IF_CHANGED makes the service write only when the map changed since the last save.
        Intent save = host.intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.app.startService(save);

        assertEquals("lesson8", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemStatus.QUEUED, AudioCacheMap.read(host.app, "lesson8").getItem(url).getStatus());
        host.broadcasts.clear();
        host.app.startService(save);
        // settle lets pending work run; no SAVED follows because nothing changed after the first
        // save.
        host.settle();
        assertTrue(host.broadcasts.toString(), host.broadcasts.isEmpty());

        service.setItemStatus(url, CacheItem.ItemStatus.ERROR);
        // A change left unsaved at destroy starts AudioCacheSaver for the current file; the test
        // checks the start intent rather than running the saver.
        host.controller.destroy();
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("lesson8", saver.getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * Saves a new cache file holding url, CANCELLED at priority 4, then drops its map from the
     * registry as a new process would not have it.
     */
    private void saveCacheFile(String name, String url) throws InterruptedException {
        service.switchToCache(name, false);
        host.await("ERROR");
        service.setItemPriorityAndStatus(url, 4, CacheItem.ItemStatus.CANCELLED);
        service.saveFile(name);
        host.await("SAVED");
        AudioCacheService.putCacheMap(name, null);
    }

    @Test
    public void switchingToASavedCacheFileBringsItsItemsBack() throws Exception {
        // lesson9 has no file yet, so this first load is answered with ERROR.
        host.app.startService(host.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "lesson9"));
        host.await("ERROR");
        String url = url("/h.mp3");
        saveCacheFile("lesson9", url);

        service.switchToCache("lesson9", false);
        // Loading runs in AudioCacheLoader, so right after the switch the new map is still empty.
        assertFalse(service.isItemCached(url));
        assertEquals("lesson9", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(url).getStatus());
        assertEquals(4, service.cacheMap.getItem(url).priority);
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFileAndDeletesIt() throws Exception {
        String url = url("/i.mp3");
        saveCacheFile("old10", url);
        service.switchToCache("new10", false);
        host.await("ERROR");
        // Started directly, so old10 is merged into new10's current map and then deleted.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old10").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old10", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(url).getStatus());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old10"));
        File file = host.app.getFileStreamPath("old10");

        // The file is deleted asynchronously, so this waits up to 500 times 10 ms for it to
        // disappear.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }

        assertFalse(file.exists());
    }

    @Test
    public void aDownloadForAFormerCacheFileIsWrittenIntoThatFile() throws Exception {
        service.switchToCache("former11", false);
        host.await("ERROR");
        String url = url("/j.mp3");
        service.requestDownload(url);
        // The switch happens while the download runs, so its end goes to AudioCacheUpdater, which
        // writes the result into former11's file.
        service.switchToCache("current11", false);

        assertEquals(url, host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap former = AudioCacheMap.read(host.app, "former11");
        assertTrue(former.isDownloaded(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, former.getItem(url).getStatus());
        // The current map never saw the URL.
        assertFalse(service.isItemCached(url));
    }
}
