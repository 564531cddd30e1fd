/*
 * Tests how the download run reacts to failures, by changing the files the test server holds or
 * the local storage while a run is in progress. Covered cases are a missing list, a file missing
 * on the server, a storage path blocked by a plain file, content with the right size but other
 * bytes, a file whose listed size never matches, a header of another version, and back pressed on
 * the progress dialog. The failure dialogs are found and answered by a part of their message.
 */
package jp.garrerix.karumaruka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Failures during the download run. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    /**
     * Part of the message of the network-failure dialog; the tests find and press that dialog by
     * this text.
     */
    private static final String Failed = "通信に失敗しました";

    @Rule
    public final Play play = new Play();

    @Test
    public void unreachableListIsFetchedAgain() throws Exception {
        byte[] list = play.served("listtry.txt");
        // With the list gone, the list request fails; the file is put back before retry is
        // pressed, so the second request succeeds.
        Files.delete(play.data.resolve("listtry.txt"));
        Avg avg = play.accept(Play.First, false);
        Play.dialog(Failed);
        Files.write(play.data.resolve("listtry.txt"), list);
        Play.press(Failed, AlertDialog.BUTTON_POSITIVE);
        play.runToEnd();

        assertEquals(2, play.count("POST /download.cgi mode=listtry"));
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
    }

    @Test
    public void fourFailuresAskBeforeTheSameFileAgain() throws Exception {
        byte[] text = play.served("text/start.txt");
        Files.delete(play.data.resolve("text/start.txt"));
        Avg avg = play.accept(Play.First, false);
        // a network failure
        Play.dialog(Failed);
        // Four fetches of the same file are made before the dialog asks.
        assertEquals(4, play.count("GET /text/start.txt"));
        Files.write(play.data.resolve("text/start.txt"), text);
        // a storage failure: a file stands where the folder goes
        Files.delete(Paths.get(avg.tstorage.storagePath + "text"));
        // A plain file where the text folder goes makes the mkdir call do nothing and the
        // FileOutputStream fail to open. THttp2 marks that as a storage error, so the other dialog
        // appears.
        Files.createFile(Paths.get(avg.tstorage.storagePath + "text"));
        Play.press(Failed, AlertDialog.BUTTON_POSITIVE);
        Play.dialog("SDメモリへのアクセスに失敗しました");
        // Once the blocking file is removed, the next retry can create the folder and store the
        // file.
        Files.delete(Paths.get(avg.tstorage.storagePath + "text"));
        Play.press("SDメモリへのアクセスに失敗しました", AlertDialog.BUTTON_POSITIVE);
        play.runToEnd();

        assertEquals(TDownloadFiles2.ResultNoError, avg.tdownloadfiles.getResult());
        assertArrayEquals(text, play.stored("text/start.txt"));
    }

    @Test
    public void wrongMd5IsDeletedAndFetchedAgain() throws Exception {
        byte[] text = play.served("text/start.txt");
        // Each character becomes the single byte 'x', so the file has the real file's length but
        // other content.
        Files.write(play.data.resolve("text/start.txt"), new String(new char[text.length]).replace('\0', 'x').getBytes());
        Avg avg = play.accept(Play.First, false);
        // The good file is put back only after the first fetch is seen, so the second fetch gets
        // the right bytes.
        Play.until("the first fetch", () -> play.count("GET /text/start.txt") == 1);
        Files.write(play.data.resolve("text/start.txt"), text);
        play.runToEnd();

        // fetched whole again, not continued
        assertEquals(2, play.count("GET /text/start.txt"));
        assertArrayEquals(text, play.stored("text/start.txt"));
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
    }

    @Test
    public void fileThatNeverChecksOutAsksAfterFourFetches() throws Exception {
        // longer than the list says
        play.list("listtry.txt", "text/start.txt,25", "text/start.txt,24");
        Avg avg = play.accept(Play.First, false);
        Play.dialog(Failed);
        // Four fetches come before the first question, just as with a missing file.
        assertEquals(4, play.count("GET /text/start.txt"));
        // of the listed size, with another MD5
        Files.write(play.data.resolve("text/start.txt"), new byte[24]);
        Play.press(Failed, AlertDialog.BUTTON_POSITIVE);
        Play.dialog(Failed);
        // Retry starts another round of four, making 8 fetches in all.
        assertEquals(8, play.count("GET /text/start.txt"));
        // The negative button gives up and the run ends with ResultCancel.
        Play.press(Failed, AlertDialog.BUTTON_NEGATIVE);
        play.runToEnd();

        assertEquals(TDownloadFiles2.ResultCancel, avg.tdownloadfiles.getResult());
    }

    @Test
    public void headerOfAnotherVersionEndsTheRun() throws Exception {
        // Both the server file and the list now name version 4 of the header.
        Files.move(play.data.resolve("pack1.3.mkh"), play.data.resolve("pack1.4.mkh"));
        play.list("listtry.txt", "pack1.3.mkh", "pack1.4.mkh");
        Avg avg = play.accept(Play.First, false);
        Play.press(Failed, AlertDialog.BUTTON_POSITIVE);
        play.runToEnd();

        assertEquals(TDownloadFiles2.ResultCancel, avg.tdownloadfiles.getResult());
        assertFalse(new File(avg.tstorage.storagePath + "pack1.mkh").exists());
        // Nothing was stored and downloadedFiles stays 0.
        assertEquals(0, avg.globaldata.environment.getDownloadedFiles());
    }

    @Test
    public void backOnTheProgressDialogEndsTheRun() {
        Avg avg = play.accept(Play.First, false);
        Play.until("the progress dialog", () -> Play.progress() != null);
        // The dialog that follows back is found by its own message.
        Play.progress().onBackPressed();
        Play.press("処理を中断しました", AlertDialog.BUTTON_POSITIVE);
        play.runToEnd();

        assertEquals(TDownloadFiles2.ResultCancel, avg.tdownloadfiles.getResult());
        // Afterwards no progress dialog is left showing.
        assertEquals(null, Play.progress());
    }
}
