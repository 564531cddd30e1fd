/*
 * Runs Avg twice on the same storage under Robolectric, against whatever server the default
 * Settings URL names. Each pass steps the looper until the download run ends. Meanwhile it presses
 * the positive button of each new dialog once, and prints the progress dialog's message whenever
 * it changes. After each pass it prints the result, downloadedFiles and every stored file with its
 * size.
 */
package jp.garrerix.karumaruka;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start here (README): Avg under Robolectric, against the server at Settings'
 * URL, answered as a user who agrees would; then started again on the same storage. A plain
 * `mvn test` leaves it out: run it with -Dtest=RunAvg.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAvg {

    @Test
    public void run() {
        // The second pass starts on what the first pass left in storage and preferences.
        for (int start = 1; start <= 2; start++) {
            System.out.println("== start " + start);
            Avg avg = Robolectric.buildActivity(Avg.class).create().start().resume().get();
            // Records dialogs already answered, so a dialog that stays showing across steps is
            // pressed only once.
            Set<Dialog> answered = new HashSet<Dialog>();
            String shown = "";
            while (avg.tdownloadfiles.isBusy()) {
                Play.step();
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (!dialog.isShowing()) {
                        continue;
                    }
                    // ProgressDialog is an AlertDialog too, so one cast serves both;
                    // String.valueOf turns a null message into "null".
                    String message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
                    if (dialog instanceof ProgressDialog) {
                        // A message is printed only when it changes, not on every step.
                        if (!message.equals(shown)) {
                            System.out.println("[progress] " + message);
                            shown = message;
                        }
                    } else if (answered.add(dialog)) {
                        Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        System.out.println("[dialog] " + message + " -> " + positive.getText());
                        positive.performClick();
                    }
                }
            }
            System.out.println("result " + avg.tdownloadfiles.getResult()
                    + ", downloadedFiles " + avg.globaldata.environment.getDownloadedFiles());
            list(new File(avg.tstorage.storagePath), avg.tstorage.storagePath.length());
            // The next pass builds a new Avg.
            avg.finish();
        }
    }

    /**
     * Prints paths with skip characters cut off, so "/x/files/text/start.txt" with skip 9 prints
     * "text/start.txt".
     */
    private static void list(File folder, int skip) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                list(file, skip);
            } else {
                // The size is printed in bytes, from File.length.
                System.out.println("  " + file.getPath().substring(skip) + " " + file.length());
            }
        }
    }
}
