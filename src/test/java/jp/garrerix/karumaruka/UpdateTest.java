/*
 * Checks that a later start after a full first run fetches only what changed. A stored pack cut
 * short is resumed with a Range request, a text file made longer is fetched whole, and a header
 * one version newer brings its pack again. Each phase clears the server log first, so the request
 * counts see only that update.
 */
package jp.garrerix.karumaruka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A later start checks for updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public final Play play = new Play();

    /**
     * Returns play.avg after the run, since the update is read from it.
     */
    private Avg update() {
        play.accept("アップデートを確認します", true);
        play.runToEnd();
        return play.avg;
    }

    @Test
    public void laterStartsFetchWhatChanged() throws Exception {
        Avg avg = play.accept(Play.First, true);
        play.runToEnd();

        // a shorter file is continued, a longer one fetched anew
        try (RandomAccessFile pack = new RandomAccessFile(avg.tstorage.storagePath + "pack1.mkp", "rw")) {
            // At 20 bytes the stored pack is shorter than the served one, so it is resumed from
            // offset 20.
            pack.setLength(20);
        }
        Files.write(Paths.get(avg.tstorage.storagePath + "text/start.txt"), "!".getBytes(), StandardOpenOption.APPEND);
        // Clearing the log keeps the first run's requests out of the counts.
        play.server.log.clear();
        update();
        assertEquals(1, play.count("GET /pack1.mkp bytes=20-"));
        assertEquals(1, play.count("GET /text/start.txt"));
        assertArrayEquals(play.served("pack1.mkp"), play.stored("pack1.mkp"));
        assertArrayEquals(play.served("text/start.txt"), play.stored("text/start.txt"));

        // the server's header one version on: the header and its pack are fetched again
        Files.copy(play.data.resolve("pack1.3.mkh"), play.data.resolve("pack1.4.mkh"));
        try (RandomAccessFile header = new RandomAccessFile(play.data.resolve("pack1.4.mkh").toFile(), "rw")) {
            // writeInt at offset 0 overwrites the first four bytes, big-endian, with version 4.
            header.writeInt(4);
        }
        // The checksum is computed from the rewritten header, so it matches what the server now
        // serves.
        play.list("listbuy.txt", "pack1.3.mkh,44,2cd75e66bd1b0fcae038472f0f83f0ff",
                "pack1.4.mkh,44," + Play.md5(play.served("pack1.4.mkh")));
        play.server.log.clear();
        avg = update();
        assertEquals(1, play.count("GET /pack1.4.mkh"));
        assertEquals(1, play.count("GET /pack1.mkp"));
        assertEquals("4", avg.tstorage.getVersionPack("scene/a.txt"));
        assertArrayEquals(play.served("pack1.mkp"), play.stored("pack1.mkp"));

        // up to date: only the list is fetched, and the flag saved
        play.server.log.clear();
        avg = update();
        // Only the list request is expected once nothing has changed.
        assertEquals(1, play.server.log.size());
        assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
    }
}
