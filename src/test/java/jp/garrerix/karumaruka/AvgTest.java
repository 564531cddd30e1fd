/*
 * Tests Avg's first start through Play, against the test server. An accepted trial start asks for
 * the trial list once and stores the header and a text file but no pack data. A bought start asks
 * for the full list and also stores the pack data. Declining ends the Activity before any request
 * is made.
 */
package jp.garrerix.karumaruka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start, accepted or declined. */
@RunWith(RobolectricTestRunner.class)
public class AvgTest {

    @Rule
    public final Play play = new Play();

    @Test
    public void firstStartFetchesTheTrialList() throws Exception {
        Avg avg = play.install();

        // Exactly one list request is counted, so nothing in the run was retried.
        assertEquals(1, play.count("POST /download.cgi mode=listtry"));
        assertEquals(TDownloadFiles2.ResultNoError, avg.tdownloadfiles.getResult());
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
        // The server's versioned name pack1.3.mkh is stored under the plain pack name pack1.mkh.
        assertArrayEquals(play.served("pack1.3.mkh"), play.stored("pack1.mkh"));
        assertArrayEquals(play.served("text/start.txt"), play.stored("text/start.txt"));
        // The trial run leaves no .mkp; only the bought run below stores one.
        assertFalse(new File(avg.tstorage.storagePath + "pack1.mkp").exists());
        // the downloaded header registered its pack
        assertEquals("3", avg.tstorage.getVersionPack("scene/b.txt"));
    }

    @Test
    public void boughtFetchesTheWholeList() throws Exception {
        // bought is set on the new Avg before the start dialog is accepted.
        Avg avg = play.accept(Play.First, true);
        play.runToEnd();

        assertEquals(1, play.count("POST /download.cgi mode=listbuy"));
        // A bought run leaves downloadedFiles at 2, against 1 for a trial run.
        assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
        assertArrayEquals(play.served("pack1.mkp"), play.stored("pack1.mkp"));
    }

    @Test
    public void declineEndsTheFirstStart() {
        Avg avg = play.start();
        Play.press(Play.First, AlertDialog.BUTTON_NEGATIVE);
        // This is reached through the loop's finish path in Avg, since downloadedFiles is still 0.
        Play.until("Avg finishing", avg::isFinishing);

        assertEquals(TDownloadFiles2.ResultCancel, avg.tdownloadfiles.getResult());
        // The log is empty, so not even the list was requested.
        assertTrue(play.server.log.isEmpty());
    }
}
