/*
 * Tests DownloadService against a local HttpServer that serves zips built in memory. Archives are
 * fetched from a comma-separated list of URLs and unpacked into the folder named by the urlpath
 * extra, and their temporary copies under tmp are removed. A checkFile.txt starting with inFront
 * skips the download, and a cancel action stops the downloads sent after it. An entry whose path
 * climbs out of the folder aborts its own archive without stopping the next one. fetched counts
 * served requests, so tests can prove nothing was downloaded.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Keyed by request path, such as /a.zip. serve fills it before any download asks for that
     * path.
     */
    private final Map<String, byte[]> zips = new HashMap<>();
    private int fetched;
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 on loopback picks a free port, which serve reads back to build its URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched++;
            byte[] zip = zips.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        // The unpack target, created under the Robolectric app's files folder.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves a zip of the given entries (name, content; a name ending in '/' is a folder) and gives its URL. */
    private String serve(String name, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name-content pairs, so i steps by two. A folder entry is written
            // with empty content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        zips.put("/" + name, bytes.toByteArray());
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent work(String urls, String action) {
        // The extras DownloadService reads: urlpath is the target folder, path is the URL list,
        // and action is download or cancel.
        return new Intent().putExtra("urlpath", dir.getPath()).putExtra("path", urls).putExtra("action", action);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gameStartsDownloadThatUnpacksEachArchiveAndRemovesIt() throws Exception {
        // The gold activity is created before the game asks for the download. The URLs are joined
        // with spaces around the comma, and the reads below show these are tolerated.
        Robolectric.buildActivity(gold.class).setup();
        String a = serve("a.zip", "cards/", "", "cards/ace.txt", "ace", "top.txt", "top");
        String b = serve("b.zip", "sound.txt", "drums", "music/deep/theme.txt", "theme");
        gold.downloadAssets(dir.getPath(), a + " , " + b, "download");

        // downloadAssets enqueues a job intent. ShadowJobWork.take hands that intent back so
        // onHandleWork runs synchronously here.
        Robolectric.buildService(DownloadService.class).create().get()
                .onHandleWork(ShadowJobWork.take(DownloadService.class).get(0));
        assertEquals("ace", read("cards/ace.txt"));
        assertEquals("top", read("top.txt"));
        assertEquals("drums", read("sound.txt"));
        assertEquals("theme", read("music/deep/theme.txt"));
        // Each archive's temporary copy under tmp is deleted after unpacking.
        assertFalse(new File(dir, "tmp/a.zip").exists() || new File(dir, "tmp/b.zip").exists());
        // fileRename from a missing source returns false and leaves the existing target untouched.
        assertFalse(FileUtil.fileRename(new File(dir, "gone.txt").getPath(), new File(dir, "top.txt").getPath()));
        assertEquals("top", read("top.txt"));
    }

    @Test
    public void checkFileInFrontSkipsAndCancelStopsTheItemsAfterIt() throws Exception {
        String a = serve("a.zip", "top.txt", "top");
        // With a first line of inFront, the download is skipped before any fetch.
        Files.write(new File(dir, "checkFile.txt").toPath(), "inFront\nmore".getBytes(StandardCharsets.UTF_8));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onHandleWork(work(a, "download"));
        assertEquals(0, fetched);

        new File(dir, "checkFile.txt").delete();
        // A cancel carries no URL list. The download sent after it fetches nothing and writes
        // nothing.
        service.onHandleWork(work(null, "cancel"));
        service.onHandleWork(work(a, "download"));
        assertEquals(0, fetched);
        assertFalse(new File(dir, "top.txt").exists());
    }

    @Test
    public void entryEscapingTheFolderAbortsOnlyThatArchive() throws Exception {
        // good.txt comes before the escaping entry, yet it ends up absent: the whole archive is
        // dropped.
        String bad = serve("bad.zip", "good.txt", "good", "../evil.txt", "evil");
        String next = serve("next.zip", "next.txt", "next");
        Robolectric.buildService(DownloadService.class).create().get().onHandleWork(work(bad + "," + next, "download"));
        assertFalse(new File(dir, "good.txt").exists());
        // The escaping entry lands neither in the folder nor in its parent.
        assertFalse(new File(dir, "evil.txt").exists() || new File(dir.getParentFile(), "evil.txt").exists());
        // The next archive in the list still unpacks.
        assertEquals("next", read("next.txt"));
    }
}
