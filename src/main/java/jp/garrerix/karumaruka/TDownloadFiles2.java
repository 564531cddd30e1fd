/*
 * Runs a download-and-verify job as a state machine that the caller drives by calling tick()
 * repeatedly after start(). After a confirmation dialog, it requests a list through tHttp and
 * keeps the list entries whose paths resolve inside the storage folder. It then checks existing
 * files in three passes (.mkh, then .mkp, then the rest) against listed sizes and versions, and
 * queues the mismatches. Each queued entry is fetched through tHttp2, then checked for size,
 * version and MD5, the MD5 on a background Task. Dialog listeners only store phase and result;
 * tick() polls them.
 */
package jp.garrerix.karumaruka;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TDownloadFiles2 {

    /**
     * getResult returns one of these. Every assignment to result in this class stores
     * ResultCancel, so ResultNoError is only the field's default value.
     */
    public static final int ResultNoError   = 0;
    public static final int ResultCancel    = 1;

    /**
     * Values of phase that tick() switches on. PhaseDialogWait has no case, so while a dialog is
     * open tick() does nothing and returns true until a button or cancel listener stores the next
     * phase.
     */
    private static final int PhaseNone              = 0;
    private static final int PhaseStart             = 1;
    private static final int PhaseGetList           = 3; // 4がCGIの処理待ちなので
    private static final int PhaseGetListWait       = 4;
    private static final int PhaseFileCheckMkh      = 5;
    private static final int PhaseFileCheckMkp      = 6;
    private static final int PhaseFileCheckOther    = 7;
    private static final int PhaseFileDownload      = 8;
    private static final int PhaseFileDownloadWait  = 9;
    private static final int PhaseFileCheck         = 10;
    private static final int PhaseFileCheckMD5Wait  = 11;

    private static final int PhaseDialogWait        = 99;
    private static final int PhaseCancel            = 20;
    private static final int PhaseEnd               = 21;

    private static final int ProgressAuthentication = 0;
    private static final int ProgressVersionList    = 1;
    private static final int ProgressListGet        = 2;
    private static final int ProgressInitializePack = 3;
    private static final int ProgressFileMessage    = 4;
    private static final int ProgressFileGet        = 5;

    private static final String MessageProgress        = "進行状況 ";
    private static final String MessageCheckDownloaded = "ダウンロード済みファイルチェック中";
    private static final String MessageConnecting      = "\n通信中... ";
    private static final String MessageCheckingFile    = "\nファイルチェック中... ";
    /**
     * The name given to executeCgi is the same one later read back through loadTextCache, so the
     * list is taken from that cached text once the request finishes.
     */
    private static final String ListFileName           = "list.txt";

    private Context context;
    private ProgressDialog progressDialog;
    private Task task;
    /**
     * Current state. It is written by tick() and by dialog listeners, and read by isBusy().
     */
    private int phase;

    private boolean checkUpdate;

    /**
     * Lines of the list that passed isInStorage. Each is comma-separated: field 0 is the file name
     * relative to storagePath, field 1 is the name given to checkVersion and tHttp2.execute, field
     * 2 is the expected size in bytes, and field 3 is the expected MD5 in lowercase hex.
     */
    private List<String> files;
    /**
     * Index reused by each check pass over files and then by the download loop over filesDl. Each
     * pass resets it to 0 before the next one starts.
     */
    private int filesCounter;
    /**
     * Split fields of the entry being handled. PhaseFileDownload sets it and the wait, size-check
     * and MD5 phases read it, so nothing between those phases may overwrite it.
     */
    private String[] array;
    /**
     * Entries that need fetching, filled by the three check passes in pass order, so queued
     * headers come before queued .mkp files and those before the rest.
     */
    private List<String> filesDl;

    /**
     * Phase that the Retry button of showErrorDialog2 and showErrorDialog3 restores.
     */
    private int retryPhase;
    /**
     * Failure count for the current file, shared by transfer errors, size mismatches and MD5
     * mismatches. It is reset when a file passes and when the download loop begins.
     */
    private int retry;
    private int result;

    private int listCounter;
    private int counter;

    public TDownloadFiles2(Context context) {
        this.context = context;
    }

    public void initialize(boolean myTracking, boolean flagTracking, int distanceTracking) {
    }

    /**
     * True from start() until the tick that handles PhaseEnd, including while any dialog is shown.
     */
    public boolean isBusy() {
        return (phase != PhaseNone);
    }

    /**
     * Only arms the machine; the start dialog appears on the next tick(). checkUpdate changes only
     * the dialog's message and the negative button's label.
     */
    public void start(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
        phase = PhaseStart;
    }

    public int getReturnPhase() {
        return 0;
    }

    public int getResult() {
        return result;
    }

    /**
     * Advances at most one step per call: one list entry per call in the check passes, and one
     * poll of tHttp, tHttp2 or the task in the wait phases, so callers must keep calling it.
     * Returns false only when idle; the call that handles PhaseEnd still returns true.
     */
    public boolean tick() {

        switch (phase) {
            case PhaseNone:
                return false;
            case PhaseStart:
                showStartDialog();
                break;
            // The CGI name chosen by authentication.bought decides which list is requested. The
            // result is read back from the text cache under ListFileName in the wait phase.
            case PhaseGetList:
                {
                    // リストをダウンロード
                    ((Avg)context).tstorage.putCache(null,null);
                    ((Avg)context).tHttp.executeCgi(
                            ListFileName,
                            ((Avg)context).authentication.bought ? "listbuy" : "listtry",
                            "",
                            false);
                    phase = PhaseGetListWait;
                }
                break;
            case PhaseGetListWait:
                // Polls until tHttp is idle. The error status is cleared right after it is read,
                // so the next request starts from no error.
                if (!((Avg)context).tHttp.isBusy()) {
                    int status = ((Avg)context).tHttp.getErrorStatus();
                    ((Avg)context).tHttp.clearErrorStatus();
                    // A failed list fetch goes straight to the retry/quit dialog with no automatic
                    // retries, and Retry runs PhaseGetList again.
                    if (status != THttp.StatusNoError) {
                        // エラー
                        retryPhase = PhaseGetList;
                        showErrorDialog2();
                        break;
                    } else {
                        // リスト作成
                        files = ((Avg) context).tstorage.loadTextCache(ListFileName);
                        List<String> listed = new ArrayList<String>();
                        // Entries whose first field resolves outside the storage folder are
                        // dropped before any size lookup or deletion uses them.
                        for (String line : files) {
                            if (isInStorage(line.split(",")[0])) {
                                listed.add(line);
                            }
                        }
                        files = listed;
                        filesDl = new ArrayList<String>();
                        filesCounter = 0;

                        // プログレスバー表示
                        showProgress();
                        // The check passes advance the bar by one per checked entry, so its
                        // maximum is the number of kept entries. An empty list gets a maximum of 1
                        // through setProgressMax.
                        setProgressMessage(MessageCheckDownloaded);
                        setProgressMax(files.size());
                    }
                    phase = PhaseFileCheckMkh;
                }
                break;
            case PhaseFileCheckMkh:
                /**
                 * .mkh(ヘッダ)のチェック
                 */
                {
                    // When this pass ends, the .mkp pass runs. It must come after this one because
                    // this pass may delete .mkp files, which then read as size 0 and are queued
                    // there.
                    if (filesCounter >= files.size()) {
                        filesCounter = 0;
                        counter = 1;
                        phase = PhaseFileCheckMkp;
                        break;
                    }
                    String s = files.get(filesCounter);
                    array = s.split(",");
                    // Names without a dot, and in this pass names not ending in .mkh, are skipped
                    // without moving the bar.
                    int pos = array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        if (array[0].substring(pos).equals(".mkh")) {
                            // mkhのサイズ確認
                            long size = checkSize(array[0]);
                            int max = Integer.parseInt(array[2]);
                            boolean bOk;
                            boolean bDelH;
                            boolean bDelP;
                            // Under 8 bytes, both files are deleted and refetched. Otherwise a
                            // version mismatch deletes both, while a size mismatch alone queues
                            // the header and deletes it only when it is larger than listed.
                            // Example: with 1000 bytes listed and a matching version, 600 bytes on
                            // disk keeps the file and queues it, while 1200 bytes deletes it and
                            // queues it.
                            if (size < 8) {
                                bOk = false;
                                bDelH = true;
                                bDelP = true;
                            } else {
                                // バージョンが変更されている場合はファイル削除
                                bOk = checkVersion(array[1]);
                                bDelH = !bOk;
                                bDelP = !bOk;
                                if (size != max) {
                                    // サイズが違う場合は再ダウンロード
                                    bOk = false;
                                    if (size > max) {
                                        // ダウンロードしすぎの場合はmkhも削除
                                        bDelH = true;
                                    }
                                }
                            }
                            // sTmp is the name without its extension, so the .mkh and .mkp removed
                            // share one base name: data/a.mkh gives data/a. The .mkp is removed by
                            // that name even though it is not this entry.
                            String sTmp = array[0].substring(0, pos);
                            if (bDelH) {
                                ((Avg) context).tstorage.rm(sTmp + ".mkh");
                            }
                            if (bDelP) {
                                ((Avg) context).tstorage.rm(sTmp + ".mkp");
                            }
                            if (!bOk) {
                                // 後でダウンロード
                                filesDl.add(s);
                            }
                            ++counter;
                            incProgress();
                        }
                    }
                    ++filesCounter;
                }
                break;
            case PhaseFileCheckMkp:
                /**
                 * .mkpのチェック
                 */
                {
                    // Retry is zeroed here and again when the next pass ends, and filesCounter
                    // restarts for the pass over the other files.
                    if (filesCounter >= files.size()) {
                        retry = 0;
                        filesCounter = 0;
                        phase = PhaseFileCheckOther;
                        break;
                    }
                    String s = files.get(filesCounter);
                    array = s.split(",");
                    int pos = array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        if (array[0].substring(pos).equals(".mkp")) {
                            long size = checkSize(array[0]);
                            // A .mkp is checked only against its listed size. A shorter file is
                            // kept and queued; a longer one is deleted and queued. A .mkp removed
                            // in the header pass reads as 0 and is queued unless its listed size
                            // is 0.
                            if (size != Integer.parseInt(array[2])) {
                                if (size > Integer.parseInt(array[2])) {
                                    ((Avg) context).tstorage.rm(array[0]);
                                }
                                filesDl.add(s);
                            }
                            ++counter;
                            incProgress();
                        }
                    }
                    ++filesCounter;
                }
                break;
            case PhaseFileCheckOther:
                /**
                 * その他のファイルのチェック
                 */
                {
                    if (filesCounter >= files.size()) {
                        retry = 0;
                        filesCounter = 0;
                        phase = PhaseFileDownload;
                        break;
                    }
                    String s = files.get(filesCounter);
                    array = s.split(",");
                    int pos = array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        // Covers every entry with an extension other than .mkh or .mkp. An entry
                        // with no dot in field 0 is never checked or downloaded in any pass.
                        if (!array[0].substring(pos).equals(".mkh") && !array[0].substring(pos).equals(".mkp")) {
                            long size = checkSize(array[0]);
                            if (size != Integer.parseInt(array[2])) {
                                if (size > Integer.parseInt(array[2])) {
                                    ((Avg) context).tstorage.rm(array[0]);
                                }
                                filesDl.add(s);
                            }
                            ++counter;
                            incProgress();
                        }
                    }
                    ++filesCounter;
                }
                break;
            case PhaseFileDownload:
                /**
                 * ダウンロード
                 */
                {
                    // Also reached at once when nothing was queued, so the marker is stored
                    // whenever every queued file passed its checks: 2 when bought, 1 otherwise.
                    if (filesCounter >= filesDl.size()) {
                        // すべて完了。システム情報を保存
                        if (((Avg) context).authentication.bought) {
                            ((Avg) context).globaldata.environment.setDownloadedFiles(2);
                        } else {
                            ((Avg) context).globaldata.environment.setDownloadedFiles(1);
                        }
                        ((Avg) context).tstorage.saveGlobalData();
                        phase = PhaseEnd;
                    } else {
                        LogUtil.log("PhaseFileDownload:"+(filesCounter+1)+"/"+filesDl.size());
                        array = filesDl.get(filesCounter).split(",");

                        // 通信開始
                        ((Avg) context).tHttp2.execute(array[0], array[1]);

                        // プログレスバー表示
                        showProgress();
                        setProgressMessage(MessageProgress + (filesCounter + 1) + "/" + filesDl.size() + MessageConnecting + (((Avg)context).debugFlag ? array[1] : ""));
                        // The bar counts kilobytes: a listed size of 5,000,000 bytes gives a
                        // maximum of 4882, and Task reports progress in the same unit.
                        setProgressMax(Integer.parseInt(array[2]) / 1024);

                        phase = PhaseFileDownloadWait;
                    }
                }
                break;
            case PhaseFileDownloadWait:
                /**
                 * ダウンロード完了待ち
                 */
                if (!((Avg)context).tHttp2.isBusy()) {
                    int status = ((Avg)context).tHttp2.getErrorStatus();
                    ((Avg)context).tHttp2.clearErrorStatus();
                    LogUtil.log("PhaseFileDownloadWait:status:"+status);
                    // After a successful transfer, the size and version checks run before the MD5
                    // task starts.
                    if (status == THttp.StatusNoError) {
                        // OK
                        setProgressMessage(MessageProgress + (filesCounter+1) + "/" + filesDl.size() + MessageCheckingFile + (((Avg)context).debugFlag ? array[1] : ""));
                        phase = PhaseFileCheck;
                        break;
                    }
                    // retry starts at 0, so the fourth failed attempt on a file opens a dialog and
                    // the first three simply download again. StatusIOError gets the storage dialog;
                    // every other status gets the network one.
                    if (++retry > 3) {
                        // リトライオーバー
                        retry = 0;
                        // Retry restarts at PhaseFileDownload with filesCounter unchanged, so the
                        // same entry is fetched again with a fresh count of three automatic
                        // retries.
                        retryPhase = PhaseFileDownload;
                        if (status == THttp.StatusIOError) {
                            showErrorDialog3();
                        } else {
                            showErrorDialog2();
                        }
                    } else {
                        phase = PhaseFileDownload;
                    }
                }
                break;
            case PhaseFileCheck:
                // ファイル情報が正しいかチェック
                {
                    // The size must equal field 2 exactly before hashing. A mismatch deletes the
                    // file only when it is too large, so a short file stays on disk for the next
                    // attempt.
                    long size = checkSize(array[0]);
                    if (size == Integer.parseInt(array[2])) {
                        // ファイルサイズ一致
                        LogUtil.log("size ok");
                        // A version mismatch here is not retried: the file is deleted,
                        // showErrorDialog ends the job and result becomes ResultCancel. For a name
                        // that is not .mkh, checkVersion always returns true.
                        if (checkVersion(array[1])) {
                            LogUtil.log("version ok");
                            // A new Task is made for each file because an AsyncTask instance can
                            // execute only once. It hashes field 0 and compares the digest with
                            // field 3.
                            task = new Task(context);
                            task.execute(array[0], array[3]);
                            phase = PhaseFileCheckMD5Wait;
                        } else {
                            LogUtil.log("version ng");
                            ((Avg)context).tstorage.rm(array[0]);
                            showErrorDialog();
                            result = ResultCancel;
                        }
                    } else {
                        LogUtil.log("size ng");
                        if (size > Integer.parseInt(array[2])) {
                            ((Avg) context).tstorage.rm(array[0]);
                        }
                        if (++retry > 3) {
                            retry = 0;
                            retryPhase = PhaseFileDownload;
                            showErrorDialog2();
                        } else {
                            phase = PhaseFileDownload;
                        }
                    }
                }
                break;
            case PhaseFileCheckMD5Wait:
                // MD5
                if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
                    if (task.getResult()) {
                        LogUtil.log("MD5 ok");
                        int pos = array[0].lastIndexOf('.');
                        // After a verified .mkh, pack data is initialized from a new pack and the
                        // base name (data/a.mkh gives data/a). Other extensions just move on.
                        if (pos > 0) {
                            if (array[0].substring(pos).equals(".mkh")) {
                                // mkhファイルでpackデータを更新
                                ((Avg) context).tstorage.initializePack(((Avg) context).tstorage.newPack(), array[0].substring(0, pos));
                                LogUtil.log("initializePack:" + array[0].substring(0,pos));
                            }
                        }
                        // Only here does the download loop move to the next entry, with retry
                        // reset for it.
                        ++filesCounter;
                        retry = 0;
                        phase = PhaseFileDownload;
                    } else {
                        LogUtil.log("MD5 ng");
                        ((Avg) context).tstorage.rm(task.getFilename());
                        // A mismatch counts toward the same limit as a failed transfer.
                        if (++retry > 3) {
                            retry = 0;
                            retryPhase = PhaseFileDownload;
                            showErrorDialog2();
                        } else {
                            phase = PhaseFileDownload;
                        }
                    }
                }
                break;
            // Entered only from the progress dialog's cancel listener, which has already stopped
            // tHttp2 and the task and stored ResultCancel. This dialog only informs the user and
            // then leads to PhaseEnd.
            case PhaseCancel:
                {
                    // キャンセル時
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("処理を中断しました");
                    builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            phase = PhaseEnd;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            phase = PhaseEnd;
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                    phase = PhaseDialogWait;
                }
                break;
            // Dismisses and clears the progress dialog so that a later run builds a new one, then
            // goes idle. Control falls into default, so tick returns true this once.
            case PhaseEnd:
                hideProgress();
                phase = PhaseNone;
            default:
                break;
        }
        return true;
    }

    //==========================
    // 開始確認ダイアログの表示
    //==========================
    private void showStartDialog() {
        // Execute moves to PhaseGetList. The negative button or a back-key cancel stores
        // ResultCancel and ends the job. Touching outside is disabled, so only these choices leave
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage((checkUpdate ? "アップデートを確認します" : "ゲームを開始するのに必要なデータを\nサーバーからダウンロードします") +
                "\nこれにはしばらく時間がかかります");
        builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                phase = PhaseGetList;
            }
        });
        builder.setNegativeButton(checkUpdate ? "取消" : "終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setCancelable(true);
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
        // show() returns without waiting for a choice, so the phase is parked here and tick idles
        // until a listener stores the next one.
        phase = PhaseDialogWait;
    }

    //==========================
    // エラーダイアログの表示(異常終了)
    //==========================
    private void showErrorDialog() {
        // Either way out only ends the job. This dialog does not set result, so the code that
        // opens it stores ResultCancel itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("通信に失敗しました");
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                phase = PhaseEnd;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                phase = PhaseEnd;
            }
        });
        builder.setCancelable(true);
        builder.create().show();
        phase = PhaseDialogWait;
    }

    //==========================
    // エラーダイアログの表示(処理選択)
    //==========================
    private void showErrorDialog2() {
        // Retry jumps to whatever phase the caller stored in retryPhase: PhaseGetList after a
        // failed list fetch, PhaseFileDownload otherwise. Quit or back-key cancel stores
        // ResultCancel and ends.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("通信に失敗しました");
        builder.setPositiveButton("再実行", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                phase = retryPhase;
            }
        });
        builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setCancelable(true);
        builder.create().show();
        phase = PhaseDialogWait;
    }

    //==========================
    // エラーダイアログの表示(SDメモリアクセス失敗)
    //==========================
    private void showErrorDialog3() {
        // Same choices as showErrorDialog2, opened only when a transfer keeps failing with
        // StatusIOError after its automatic retries.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("SDメモリへのアクセスに失敗しました\n" +
                "十分な空き容量があるか確認してください");
        builder.setPositiveButton("再実行", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                phase = retryPhase;
            }
        });
        builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        builder.setCancelable(true);
        builder.create().show();
        phase = PhaseDialogWait;
    }

    //==========================
    // プログレスダイアログの表示開始
    //==========================
    private void showProgress() {
        // Built once and reused until hideProgress. Its cancel listener is the only way phase
        // reaches PhaseCancel.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setProgressMessage("\n");
            setProgressMax(0);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cancel can arrive during a transfer or during hashing, so both are
                    // stopped. An interrupted task's loop forces a mismatch.
                    if (((Avg)context).tHttp2.isBusy()) {
                        ((Avg)context).tHttp2.cancel();
                    }
                    if (task != null) {
                        task.cancel(true);
                    }
                    result = ResultCancel;
                    phase = PhaseCancel;
                }
            });
            progressDialog.show();
        }
    }

    //==========================
    // プログレスダイアログの表示終了
    //==========================
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //==========================
    // プログレスダイアログに表示するメッセージの設定
    //==========================
    public void setProgressMessage(String message) {
        // Calls made while no dialog exists, before the first showProgress or after PhaseEnd, do
        // nothing. The same holds for the other progress setters.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    //==========================
    // プログレスダイアログの最大値を設定
    //==========================
    public void setProgressMax(int i) {
        if (progressDialog != null) {
            // The maximum is at least 1: an empty list, or a file under 1024 bytes (0 KiB), gives
            // 1. The bar also restarts at 0.
            progressDialog.setMax(i != 0 ? i : 1);
            progressDialog.setProgress(0);
        }
    }

    //==========================
    // プログレスダイアログの値を設定
    //==========================
    public void setProgress(int i) {
        if (progressDialog != null) {
            progressDialog.setProgress(i);
        }
    }

    //==========================
    // プログレスダイアログの値の進行
    //==========================
    public void incProgress() {
        // The check passes use this to move one step per checked entry.
        if (progressDialog != null) {
            progressDialog.incrementProgressBy(1);
        }
    }

    //==========================
    // ファイルサイズの確認
    //==========================
    private long checkSize(String filename) {
        // The name is appended to storagePath with no separator added, as isInStorage and Task
        // also do. A missing file gives 0, since File.length returns 0 for it.
        String s = ((Avg)context).tstorage.storagePath+filename;
        File f = new File(s);
        return f.length();
    }

    //==========================
    // ファイルが保存フォルダ内にあるかの確認
    //==========================
    private boolean isInStorage(String filename) {
        // Both paths are canonicalized, which resolves "..", before the prefix test. An entry such
        // as ../x resolves next to the folder and fails.
        try {
            String storagePath = ((Avg)context).tstorage.storagePath;
            String base = new File(storagePath).getCanonicalPath();
            // The trailing separator keeps a sibling folder such as store2 from matching a base of
            // store.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            String path = new File(storagePath + filename).getCanonicalPath();
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //==========================
    // バージョンの確認
    //==========================
    private boolean checkVersion(String filename){
        // Only .mkh names are compared; any other name passes. Example: dir/abc.12.mkh becomes
        // abc.12.mkh, which splits into abc, 12 and mkh, and 12 is compared with
        // getVersionPack2("abc.mkh"). A name with fewer than three dot-separated parts also
        // passes.
        boolean result = true;
        int pos = filename.lastIndexOf('/');
        if (pos >= 0) {
            filename = filename.substring(pos+1);
        }
        // versionを分解
        String[] a = filename.split("\\.");
        if (a.length >= 3) {
            if (("."+a[2]).equals(".mkh")) {
                // mkhファイルの場合チェック
                result = a[1].equals(((Avg) context).tstorage.getVersionPack2(a[0] + "." + a[2]));
            }
        }
        return result;
    }

    //==========================
    // MD5
    //==========================
    private boolean checkMD5(String filename, String value) {
        MessageDigest md = null;
        InputStream is = null;
        try {
            is = new FileInputStream(((Avg)context).tstorage.storagePath + filename);
            md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int size;
            while ((size = is.read(buf, 0, buf.length)) >= 0) {
                md.update(buf, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        String sTmp = "";
        byte[] d = md.digest();
        for (int i = 0; i < d.length; i++) {
            sTmp += String.format("%02x", d[i]);
        }
        return sTmp.equals(value);
    }

    /**
     * MD5計算用の非同期タスク
     */
    class Task extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private String filename;
        /**
         * Written by onPostExecute and read through getResult from tick. It stays false if the
         * task is cancelled, since onCancelled runs instead of onPostExecute.
         */
        private boolean result;

        public Task(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            result = false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // strings[0] is the file name relative to storagePath and strings[1] is the expected
            // hex digest. filename is kept so that PhaseFileCheckMD5Wait can delete the same file.
            filename = strings[0];
            String value = strings[1];
            LogUtil.log("Check MD5 start:"+filename);

            MessageDigest md = null;
            InputStream is = null;
            try {
                String s = ((Avg) context).tstorage.storagePath + filename;
                // The bar is reset to the file's size in KiB and then advanced per chunk in the
                // same unit: 10,240 bytes read shows 10.
                setProgressMax((int)(new File(s).length() / 1024));
                is = new FileInputStream(s);
                md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[4096];
                int size;
                long max = 0;
                while ((size = is.read(buf, 0, buf.length)) >= 0) {
                    // Checked once per chunk, so a cancel takes effect within one 4096-byte read.
                    if (isCancelled()) {
                        // キャンセル時は比較を必ず失敗させる
                        value = null;
                        break;
                    }
                    md.update(buf, 0, size);
                    max += size;
                    setProgress((int)(max / 1024));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            String sTmp = "";
            // Each byte becomes two lowercase hex digits (0x0a gives 0a, byte -1 gives ff), 32
            // characters for MD5. The comparison is case-sensitive, so field 3 of the list must be
            // lowercase.
            byte[] d = md.digest();
            for (int i = 0; i < d.length; i++) {
                sTmp += String.format("%02x", d[i]);
            }
            LogUtil.log(sTmp);
            return (sTmp.equals(value));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            LogUtil.log("Check MD5 end:"+aBoolean);
            // Stored for getResult, which the poll in PhaseFileCheckMD5Wait reads once the status
            // is FINISHED.
            result = aBoolean;
        }

        @Override
        protected void onCancelled() {
            LogUtil.log("Check MD5 Cancelled");
        }

        private boolean getResult() {
            return result;
        }

        private String getFilename() {
            return filename;
        }
    }

    class Task2 extends AsyncTask<String, Void, Void> {

        private Context context;
        private RandomAccessFile stream;
        private int max;
        private int count;

        public Task2(Context context) {
            this.context = context;
            this.stream = null;
            this.max = 0;
            this.count = 0;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogUtil.log("TDownLoadFiles Task2#onPostExecute");
        }

        @Override
        protected void onCancelled() {
            LogUtil.log("TDownLoadFiles Task2#onCancelled");
        }

        private int getMax() {
            return max;
        }

        private int getSize() {
            return count;
        }
    }
}
