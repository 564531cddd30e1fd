/*
 * Tests THttp's request kinds through Avg's running loop, against the test server. An added /slow
 * handler lets each test choose how much of a 2048-byte body is sent and when. The handler sends
 * 512 bytes, waits on the go latch, then sends the rest only if whole is set, announcing no length
 * if chunked is set. The tests read THttp's overlay from the view tree, the cache from TStorage,
 * and the stored files and server log from Play.
 */
package jp.garrerix.karumaruka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** THttp's requests, run by Avg's loop. */
@RunWith(RobolectricTestRunner.class)
public class THttpTest {

    /**
     * Part of the message of THttp's error dialog.
     */
    private static final String Error = "データがダウンロードできませんでした";

    @Rule
    public final Play play = new Play();
    private final byte[] slow = new byte[2048];
    /**
     * Both fields are volatile because the server thread reads them while the test thread sets
     * them; go is replaced when a second slow request needs a fresh latch.
     */
    private volatile CountDownLatch go = new CountDownLatch(1);
    private volatile boolean whole;
    private volatile boolean chunked;

    @Before
    public void open() {
        Arrays.fill(slow, (byte) 'a');
        // GET /slow announces 2048 bytes, or none if chunked, and sends 512, then waits for go; the
        // rest follows if whole
        play.server.http.createContext("/slow", exchange -> {
            // In HttpServer a length of 0 means a chunked body of unknown length.
            exchange.sendResponseHeaders(200, chunked ? 0 : slow.length);
            OutputStream output = exchange.getResponseBody();
            output.write(slow, 0, 512);
            // Flushing lets the client see the first 512 bytes while the handler waits.
            output.flush();
            try {
                // The wait ends after 30 seconds even if go is never counted down.
                go.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (whole) {
                output.write(slow, 512, slow.length - 512);
            }
            // The request is logged only when the handler finishes, so counting "GET /slow" counts
            // answers that have been completed.
            play.server.log.add("GET /slow");
            exchange.close();
        });
    }

    /** A line of THttp's overlay: 1 the state, 2 the progress. */
    private String overlay(int line) {
        // Avg's FrameLayout is the first child of content, and the overlay is its first child;
        // child 1 shows the state and child 2 the progress.
        ViewGroup content = play.avg.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return ((TextView) overlay.getChildAt(line)).getText().toString();
    }

    private void waitFor(Avg avg) {
        Play.until("the request's end", () -> !avg.tHttp.isBusy());
    }

    @Test
    public void cacheRequestShowsItsProgress() {
        Avg avg = play.start();
        avg.tHttp.execute("slow", "cache");
        // 512 of 2048 bytes gives "25% 512/2048".
        Play.until("the progress", () -> overlay(2).equals("25% 512/2048"));
        assertEquals("通信中", overlay(1));
        whole = true;
        go.countDown();
        waitFor(avg);

        assertEquals(THttp.StatusNoError, avg.tHttp.getErrorStatus());
        // 2048 'a' bytes with no newline read back as one line.
        assertEquals(Arrays.asList(new String(slow)), avg.tstorage.loadTextCache("slow"));
    }

    @Test
    public void errorDialogRetriesOrCancels() throws Exception {
        Avg avg = play.start();
        avg.tHttp.execute("scene/c.txt", "cache");
        Play.dialog(Error);
        // scene/c.txt is absent at first, so the first GET fails; it exists before retry, so two
        // GETs are counted.
        Files.write(play.data.resolve("scene/c.txt"), "c".getBytes());
        Play.press(Error, AlertDialog.BUTTON_POSITIVE);
        waitFor(avg);
        assertEquals(2, play.count("GET /scene/c.txt"));
        assertEquals(Arrays.asList("c"), avg.tstorage.loadTextCache("scene/c.txt"));

        avg.tHttp.execute("scene/d.txt", "cache");
        // The negative button cancels the request instead of retrying it.
        Play.press(Error, AlertDialog.BUTTON_NEGATIVE);
        waitFor(avg);
        assertEquals(THttp.StatusCancel, avg.tHttp.getErrorStatus());
    }

    @Test
    public void saveAndDirectStoreTheFile() throws Exception {
        Avg avg = play.start();
        avg.tHttp.execute("text/start.txt", "save");
        waitFor(avg);
        assertArrayEquals(play.served("text/start.txt"), play.stored("text/start.txt"));

        avg.tHttp.execute("scene/a.txt", "direct");
        waitFor(avg);
        assertArrayEquals(play.served("scene/a.txt"), play.stored("scene/a.txt"));

        // a short answer leaves no file
        go.countDown();
        // go was already released and whole is false, so the server closes after 512 of the 2048
        // bytes it announced.
        avg.tHttp.execute("slow", "direct", false);
        waitFor(avg);
        assertNotEquals(THttp.StatusNoError, avg.tHttp.getErrorStatus());
        assertFalse(new File(avg.tstorage.storagePath + "slow").exists());
        avg.tHttp.execute("slow", "save", false);
        waitFor(avg);
        // The save kind also leaves no file on a short answer.
        assertFalse(new File(avg.tstorage.storagePath + "slow").exists());

        // an answer of unknown length is kept whole
        whole = true;
        chunked = true;
        // With no length announced, all 2048 bytes are accepted.
        avg.tHttp.execute("slow", "direct", false);
        waitFor(avg);
        assertEquals(THttp.StatusNoError, avg.tHttp.getErrorStatus());
        assertArrayEquals(slow, play.stored("slow"));

        // a folder stands where the file goes
        new File(avg.tstorage.storagePath + "scene/b.txt").mkdirs();
        avg.tHttp.execute("scene/b.txt", "direct", false);
        waitFor(avg);
        assertEquals(THttp.StatusIOError, avg.tHttp.getErrorStatus());
    }

    @Test
    public void packEntryIsWrittenAtItsPlace() throws Exception {
        Avg avg = play.install();
        avg.tHttp.execute("scene/b.txt", "pack", false);
        waitFor(avg);
        // the later entry lies after scene/a.txt's 20 bytes; its imported byte ends the header
        assertArrayEquals(play.served("scene/b.txt"), Arrays.copyOfRange(play.stored("pack1.mkp"), 20, 50));
        // The header holds 44 bytes, and its last byte is scene/b.txt's imported flag.
        assertEquals(44, play.stored("pack1.mkh").length);
        assertEquals(1, play.stored("pack1.mkh")[43]);

        Files.delete(play.data.resolve("scene/b.txt"));
        avg.tHttp.execute("scene/b.txt", "pack", false);
        waitFor(avg);
        // With the server file gone, the same request leaves the imported byte at 0.
        assertEquals(0, play.stored("pack1.mkh")[43]);

        // no pack holds it
        avg.tHttp.execute("text/start.txt", "pack", false);
        waitFor(avg);
        // text/start.txt belongs to no pack, and that shows as a storage error.
        assertEquals(THttp.StatusIOError, avg.tHttp.getErrorStatus());
    }

    @Test
    public void cgiRequests() throws Exception {
        Avg avg = play.install();
        // Clearing the log drops install's requests, so only the four below are compared.
        play.server.log.clear();
        avg.tHttp.executeCgi("list.txt", "listbuy", "", false);
        waitFor(avg);
        // The bought list has three lines.
        assertEquals(3, avg.tstorage.loadTextCache("list.txt").size());
        avg.tHttp.executeCgi("scene/a.txt", "this", "", false);
        waitFor(avg);
        assertEquals(Arrays.asList(new String(play.served("scene/a.txt"), "UTF-8").trim()),
                avg.tstorage.loadTextCache("scene/a.txt"));
        avg.tHttp.executeCgi("pack1.mkh", "this", "", false);
        waitFor(avg);
        avg.tHttp.executeCgi2("test.txt", "", false);
        waitFor(avg);
        assertEquals(Arrays.asList("test hogehoge"), avg.tstorage.loadTextCache("test.txt"));

        // ver=3 matches the version of pack1 that install registered.
        assertEquals(Arrays.asList("POST /download.cgi mode=listbuy",
                "POST /download.cgi mode=file&file=scene/a.txt&ver=3",
                "POST /download.cgi mode=header&file=pack1.mkh&ver=3",
                "POST /test.cgi"), play.server.log);
    }

    @Test
    public void cancelAndDestroyDropTheRequest() {
        Avg avg = play.start();
        whole = true;
        avg.tHttp.execute("slow", "", false);
        // Waits until the transfer is under way before it is cancelled.
        Play.until("the transfer", () -> overlay(2).startsWith("25%"));
        avg.tHttp.cancel(false);
        // The handler is released after the cancel so the request can end.
        go.countDown();
        waitFor(avg);
        assertEquals(THttp.StatusCancel, avg.tHttp.getErrorStatus());

        // A fresh latch is needed because the old one has already been counted down.
        go = new CountDownLatch(1);
        avg.tHttp.execute("slow", "", false);
        Play.until("the transfer", () -> overlay(2).startsWith("25%"));
        // Destroying Avg in mid-transfer must drop the request.
        play.controller.pause().stop().destroy();
        go.countDown();
        Play.until("the answer", () -> play.count("GET /slow") == 2);
        // Twenty more steps give any late completion time to run before the cache is checked.
        for (int i = 0; i < 20; i++) {
            Play.step();
        }
        // The cache stays empty, so the dropped answer was never stored.
        assertTrue(avg.tstorage.loadTextCache("slow").isEmpty());
    }
}
