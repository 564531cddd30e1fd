/*
 * Provides the JUnit rule behind the Avg tests. Before each test it copies stubs/data into a fresh
 * temporary folder and starts GameServer on it, so a test may change served files freely. start
 * builds Avg under Robolectric and points it at that server. The tests then advance the main
 * looper one tick at a time with a short real sleep between steps, and wait on conditions with a
 * deadline. Dialogs are found by their message among Robolectric's shown dialogs. Requests are
 * checked by counting matching lines in the server's log.
 */
package jp.garrerix.karumaruka;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * Runs the program as its user does: Avg started under Robolectric, its main looper driven in
 * real time, against the game server's stand-in on a temporary copy of stubs/data.
 */
class Play extends ExternalResource {

    /**
     * Part of the first-start dialog's message, passed to accept and press.
     */
    static final String First = "ゲームを開始するのに必要なデータを";

    Path data;
    GameServer server;
    ActivityController<Avg> controller;
    Avg avg;

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Maps stubs/data/x onto data/x. Files.walk lists each folder before its contents,
                // so folders exist before their files are copied, and the root maps onto data
                // itself.
                Path copy = data.resolve(Paths.get("stubs/data").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        server = new GameServer(data, 0);
    }

    /** Starts Avg, after the one started before it has ended. */
    Avg start() {
        if (controller != null) {
            // Destroying the earlier Avg runs its onDestroy, which removes its loop, so two loops
            // never run at once.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Avg.class).create().start().resume();
        avg = controller.get();
        // Requests made after this go to this test's server.
        avg.settings.serverURL = "http://127.0.0.1:" + server.port() + "/";
        return avg;
    }

    /** Starts Avg, bought or not, and accepts the start dialog, which holds question. */
    Avg accept(String question, boolean bought) {
        // bought is set before the press, which starts the run.
        start().authentication.bought = bought;
        press(question, AlertDialog.BUTTON_POSITIVE);
        return avg;
    }

    /** A first start accepted and run to its end. */
    Avg install() {
        accept(First, false);
        runToEnd();
        return avg;
    }

    static void step() {
        // idleFor advances the looper's clock by one Avg tick. The real sleep gives other threads,
        // such as the server and transfers, time to move on between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(String what, BooleanSupplier done) {
        // A 30-second real-time deadline; fail throws an AssertionError naming what was awaited.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    void runToEnd() {
        // The run counts as ended once tdownloadfiles is no longer busy.
        until("the end of the run", () -> !avg.tdownloadfiles.isBusy());
    }

    /** The showing dialog, other than the progress dialog, whose message holds text. */
    static AlertDialog dialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        until("a dialog saying " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog is left out explicitly because it is also an AlertDialog.
                if (dialog.isShowing() && !(dialog instanceof ProgressDialog)
                        && shadowOf((AlertDialog) dialog).getMessage().toString().contains(text)) {
                    // A one-element array lets the lambda hand the match back.
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void press(String text, int button) {
        dialog(text).getButton(button).performClick();
        // One step lets the click's effects reach the loop.
        step();
    }

    static ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    byte[] stored(String name) throws IOException {
        return Files.readAllBytes(Paths.get(avg.tstorage.storagePath + name));
    }

    byte[] served(String name) throws IOException {
        return Files.readAllBytes(data.resolve(name));
    }

    /** Changes a line of the server's list. */
    void list(String list, String from, String to) throws IOException {
        // Replaces every occurrence of from, not just the first, then writes the list back as
        // UTF-8.
        Files.write(data.resolve(list), new String(served(list), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) throws Exception {
        // The signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, so a digest
        // starting with a zero byte keeps its leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    long count(String request) {
        // Counts log lines that equal the request exactly, for example "GET /text/start.txt".
        return server.log.stream().filter(request::equals).count();
    }

    @Override
    protected void after() {
        // A delay of 0 stops the HttpServer without waiting for open exchanges.
        server.http.stop(0);
    }
}
