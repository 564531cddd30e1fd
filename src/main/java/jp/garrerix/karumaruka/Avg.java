/*
 * Builds the program's parts once in onCreate and then drives them from a Runnable on the main
 * looper that reposts itself every tick. The order in onCreate matters: TStorage's constructor
 * registers the packs already on disk, loadGlobalData fills downloadedFiles, and only then does
 * the download run start, with a flag derived from that value. Each tick gives THttp the first
 * turn, and the download run is ticked only when THttp's tick returns false. The loop ends either
 * through finish on a declined first start or through onDestroy removing it.
 */
package jp.garrerix.karumaruka;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The program's Activity: it holds the parts the other classes reach through their Context and
 * drives them from a loop of about 30 ticks a second.
 */
public class Avg extends Activity {

    /**
     * 33 ms a tick gives about 30 ticks a second; Play.step advances the test looper by this same
     * amount.
     */
    private static final int TickMillis = 33;

    public Settings settings;
    public Authentication authentication;
    public GlobalData globaldata;
    public TStorage tstorage;
    public THttp tHttp;
    public THttp2 tHttp2;
    public TDownloadFiles2 tdownloadfiles;
    public boolean debugFlag;

    private Handler handler;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // THttp goes first: the download's PhaseGetListWait must not run while the list
            // request is pending.
            if (!tHttp.tick(10)) {
                // Ending the Activity needs three things at once: the run's tick returns false,
                // its result is ResultCancel, and downloadedFiles is still 0, so no run has
                // finished before. A cancel on a later start keeps the loop going.
                if (!tdownloadfiles.tick()
                        && tdownloadfiles.getResult() == TDownloadFiles2.ResultCancel
                        && globaldata.environment.getDownloadedFiles() == 0) {
                    // 初回起動で終了が選ばれた
                    finish();
                    // Returning here skips the repost below, so no further tick is scheduled.
                    return;
                }
            }
            // Reposting from inside run is what keeps the loop alive; onDestroy removes the
            // pending post.
            handler.postDelayed(this, TickMillis);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugFlag = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);

        settings = new Settings();
        authentication = new Authentication();
        globaldata = new GlobalData();
        tstorage = new TStorage(this);
        // This must run before start below, which reads downloadedFiles from globaldata.
        tstorage.loadGlobalData();
        tHttp = new THttp(this, layout);
        tHttp2 = new THttp2(this);
        tdownloadfiles = new TDownloadFiles2(this);
        // Passes true once a run has finished before, that is when downloadedFiles is 1 or 2.
        tdownloadfiles.start(globaldata.environment.getDownloadedFiles() != 0);

        handler = new Handler(Looper.getMainLooper());
        handler.post(loop);
    }

    @Override
    protected void onDestroy() {
        // Removing the loop first means no tick reaches THttp after its destroy.
        handler.removeCallbacks(loop);
        tHttp.destroy();
        super.onDestroy();
    }
}
