/*
 * Runs one HTTP download at a time on a background task and shows its progress in an overlay added
 * to a given layout. Any of the three execute methods starts a Task only when none is running and
 * records its arguments so the same request can be sent again. The caller must poll tick() on the
 * UI thread. tick() reads the task's status, updates the progress texts, and when the task ends
 * either clears it or shows a retry/cancel dialog. The dialog buttons only change the task's
 * status, and the next tick acts on that change. Downloaded data ends up in the Avg context's
 * storage, cache, direct file or pack, depending on the mode string.
 */
package jp.garrerix.karumaruka;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp{
	
	/**
	 * Chooses which execute method tick calls again when the user picks retry.
	 */
	private static final int RetryModeNormal = 0;
	private static final int RetryModeCgi = 1;
	private static final int RetryModeCgi2 = 2;
	
	/**
	 * Result codes that getErrorStatus reports; Task uses the same values for its own error
	 * status.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;
	
	/**
	 * Kept only while an error dialog is pending; tick sets it back to null on retry or cancel.
	 */
	AlertDialog.Builder alertDialogBuilder = null;
	private Context context;
	private ProgressBar progressBar;
	private TextView message;
	private TextView message2;
	/**
	 * Copied from the task when tick sees STATUS_END. The cancel paths of the dialog overwrite it
	 * with StatusCancel, and clearErrorStatus resets it.
	 */
	private int errorStatus;
	/**
	 * When false, a failed request ends silently in tick instead of showing the retry dialog.
	 */
	private boolean errordialog;
	
	//リトライ用
	private int retryMode;
	/**
	 * Together with version, mode and retryMode, these hold the last request so a retry can repeat
	 * it. param is the POST body built by executeCgi or executeCgi2.
	 */
	private String filename;
	private String mode;
	private String version;
	private String param;

    /**
     * Non-null from the start of a request until tick consumes its end. While it is set, every
     * execute call is ignored and isBusy returns true.
     */
    private Task task;

	/**
	 * Builds a vertical overlay with a 32x32 progress bar and two small grey shadowed texts. All
	 * of them stay invisible until tick reports a connection.
	 */
	public THttp(Context context, FrameLayout baseLayout){
		this.context = context;
		
		//以下表示用レイアウト
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		//プログレスバー
		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(
				new FrameLayout.LayoutParams(32,32,Gravity.NO_GRAVITY));
		progressBar.setVisibility(View.INVISIBLE);
		linearLayout.addView(progressBar);

		//ステート
		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1, 2, 2, Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		linearLayout.addView(message);
		
		message2 = new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1, 2, 2, Color.BLACK);
		message2.setTextSize(12);
		message2.setVisibility(View.INVISIBLE);
		linearLayout.addView(message2);
		
        //ベースレイアウト
        baseLayout.addView(linearLayout);
	}
	
	/**
	 * Only requests cancellation; task stays set, so isBusy keeps returning true afterwards.
	 */
	public void destroy (){
		if (task != null){
			task.cancel(true);
		}
	}
	
	public void execute(final String filename , final String mode){
		execute(filename, mode, true);
	}

	public void execute(final String filename , final String mode, boolean errordialog){
		if ( task == null ){
			errorStatus = StatusNoError;
			this.errordialog = errordialog;
			this.filename = filename;
			this.mode = mode;
			retryMode = RetryModeNormal;
			
			task = new Task(context);
			// The context must be an Avg, which supplies the server URL. The task parameters are
			// URL, filename, save mode ("save", "direct", "pack" or anything else for cache) and
			// the method "get".
			task.execute(((Avg)context).settings.serverURL+filename,filename,mode,"get");
		}
	}
	
	public void executeCgi(final String filename , final String version, final String mode, boolean errordialog){
		if ( task == null ){
			errorStatus = StatusNoError;
			this.errordialog = errordialog;
			this.filename = filename;
			this.mode = mode;
			this.version = version;
			retryMode = RetryModeCgi;
			
			// The list versions send only a mode. Any other version requests a single file, and
			// the last four characters of the filename choose header or file mode. Example:
			// "a/b.mkh" with version "3" gives "mode=header&file=a/b.mkh&ver=3". The version
			// "this" is replaced by the stored pack version.
			if ( version != null && version.equals("list") ){
				param = "mode=list";
			}else
			if ( version != null && version.equals("listbuy") ){
				param = "mode=listbuy";
			}else
			if ( version != null && version.equals("listtry") ){
				param = "mode=listtry";
			}else{
				//ヘッダファイルの判断
				String extension = filename.substring(filename.length() - 4);
				if (extension.lastIndexOf(".mkh") != -1){
					param = "mode=header&file="+filename;
				}else{
					param = "mode=file&file="+filename;
				}
				if ( version != null ){
					param = param+"&ver="+(version.equals("this")?((Avg)context).tstorage.getVersionPack(filename):version);
				}
			}
			
			LogUtil.log(param);
			
			task = new Task(context);
			// POSTs param as a UTF-8 body to the server URL joined with the configured CGI path.
			task.execute(((Avg)context).settings.serverURL+((Avg)context).settings.serverCgi,
					filename,mode,"post",param);
		}
	}
	
	//ネットワーク実験
	public void executeCgi2(final String filename , final String mode, boolean errordialog){
		if ( task == null ){
			errorStatus = StatusNoError;
			this.errordialog = errordialog;
			this.filename = filename;
			this.mode = mode;
			retryMode = RetryModeCgi2;
			
			param = "post data test";
			
			LogUtil.log(param);
			
			task = new Task(context);
			// The method "add" makes Task send a POST with an extra request header; param is not
			// written as a body on that path.
			task.execute(((Avg)context).settings.serverURL+"test.cgi",
					filename,mode,"add",param);
		}
	}

	/**
	 * Returns true while the caller should keep polling: during connect, download and a pending
	 * dialog. It returns false once a request has finished or been cancelled, or when no task
	 * exists. After a retry it returns false for that tick even though a new task has started, so
	 * the caller can check isBusy. The type value 10 also forwards the percentage to the download
	 * screen.
	 */
	public boolean tick(int type){
		if (task != null){
			switch(task.getHttpStatus()){
			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				message2.setVisibility(View.VISIBLE);				
				break;
			case Task.STATUS_DOWNLOAD:
			{
				long readsize = task.getReadsize();
				long contentlength = task.getContentLength();
				// Dividing by 1 when the length is 0 avoids a division by zero. Example: 512 of
				// 2048 bytes gives 25. The texts are only updated when the server gave a positive
				// length.
				int percent = (int)(100 * readsize / ( contentlength != 0 ? contentlength : 1 ));
				if (contentlength > 0){
					message.setText("通信中");
					message2.setText( percent +"% "+readsize+"/"+contentlength);
				}
				//ダウンロード画面へ進捗を反映
				if (type == 10 && ((Avg)context).tdownloadfiles != null){
					((Avg)context).tdownloadfiles.setProgress(percent);
				}
			}
				return true;
			case Task.STATUS_END:
				LogUtil.log("doHttp():THttp.STATUS_END");
				errorStatus = task.getErrorStatus();
				// With no error, or with dialogs turned off, the request is finished here and task
				// is cleared so a new request can start.
				if (errorStatus == StatusNoError || !errordialog){
					task = null;
					progressBar.setVisibility(View.INVISIBLE);
					message.setVisibility(View.INVISIBLE);
					message.setText("");
					message2.setText("");
					return false;
				}else{
				    alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("通信エラー");
					alertDialogBuilder.setMessage("データがダウンロードできませんでした");
					alertDialogBuilder.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog callbacks only set the status. The next tick handles
							// retry or cancel on the UI polling path.
							task.setHttpStatus(Task.STATUS_DIALOGRETRY);
						}
					});
					alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							errorStatus = StatusCancel;
						}
					});
					alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							errorStatus = StatusCancel;
			            }
			        });
					alertDialogBuilder.setCancelable(true);
					Dialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					
					// Moving off STATUS_END stops the next tick from building a second dialog.
					task.setHttpStatus(Task.STATUS_DIALOGWAIT);
				}
				return true;
			case Task.STATUS_NONE:
				break;
			case Task.STATUS_DIALOGWAIT:
				return true;
			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder = null;
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setVisibility(View.INVISIBLE);
				message2.setText("");
				return false;
			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder = null;
				task = null;
				// task is cleared first because each execute method starts only when task is null.
				switch(retryMode){
				case RetryModeCgi:
					executeCgi(filename,version,mode,errordialog);
					break;
				case RetryModeNormal:
					execute(filename,mode,errordialog);
					break;
				case RetryModeCgi2:
					executeCgi2(filename,mode,errordialog);
					break;
				}
				return false;
			default:
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The dialog flag replaces errordialog. Once the background task reports StatusCancel at the
	 * end, tick shows the retry dialog only if this was true.
	 */
	public void cancel(boolean dialog){
		if ( task != null ){
			errordialog = dialog;
			task.cancel(true);
		}
	}
	
	public void clearErrorStatus(){
		errorStatus = StatusNoError;
	}
	
	public int getErrorStatus(){
		return errorStatus;
	}
	
	public boolean isBusy(){
		return task != null;
	}
	
    //httpload class
    class Task extends AsyncTask<String, Void, byte[]>{
    	
    	/**
    	 * Set from params[2]: "save", "direct" and "pack" pick the three stores, and any other
    	 * value keeps the data in memory for the cache.
    	 */
    	private static final int SAVENONE = 0;
    	private static final int SAVEAFTER = 1;
    	private static final int SAVEDIRECT = 2;
    	private static final int SAVEPACK = 3;
    	/**
    	 * Status moves NONE, CONNECT (onPreExecute), DOWNLOAD, END. The dialog values are then set
    	 * from THttp.tick and the dialog listeners.
    	 */
    	private final static int STATUS_NONE = 0;
    	private final static int STATUS_CONNECT = 1;
    	private final static int STATUS_DOWNLOAD = 2;
    	public final static int STATUS_END = 3;
    	protected final static int STATUS_DIALOGWAIT = 4;
    	protected final static int STATUS_DIALOGRETRY = 5;
    	protected final static int STATUS_DIALOGCANCEL = 6;
    	private Context context;
    	// volatile, so that tick sees errorStatus set before END when the task is cancelled
    	private volatile int status;
    	/**
    	 * Written on the background thread and read by tick on the UI thread for the progress
    	 * display.
    	 */
    	private long readsize;
    	private long contentLength;
    	private int savemode;
    	private String filename;
    	private int errorStatus;

        public Task(Context context) {
            this.context = context;
            status = STATUS_NONE;
        }
        
        /**
         * The parameters are URL, filename, save mode, method and an optional body. The method
         * returns the bytes only for in-memory modes with no error. File and pack writes are
         * checked and either kept or deleted in the finally block.
         */
        protected byte[] doInBackground(String... params) {
        		String urlstr = params[0];
        		byte[] buf = new byte[1024];
    	        
    	        //引数が設定されていれば一時保存へ
    	        FileOutputStream fileOutput = null;
    	        RandomAccessFile packOutput = null;
    	        filename = params[1];
                String filepath = null;
    	        // SAVEAFTER buffers in memory and hands the bytes to putStorage in onPostExecute.
    	        if ( params[2].equals("save") ){
    	        	savemode = SAVEAFTER;
    	        }else
    	        if ( params[2].equals("direct") ){
    	        	savemode = SAVEDIRECT;
                	// The parent directory is created before the file is opened, so nested paths
                	// under the storage path work.
                	filepath = ((Avg)context).tstorage.storagePath+filename;
                	((Avg)context).tstorage.mkdir(filepath.substring(0,filepath.lastIndexOf('/')));
        			LogUtil.log("THttp#doInBackground:SAVEDIRECT:"+filepath);
    	        	try {
    					LogUtil.log("filename:"+filename);
    					fileOutput = new FileOutputStream(filepath);
    				} catch (IOException e) {
    					errorStatus = StatusIOError;
    					return null;
    				}
    	        }else
    	        if ( params[2].equals("pack") ){
    	        	savemode = SAVEPACK;
                	//パックファイルへの保存
                	filepath = filename;
        			LogUtil.log("THttp#doInBackground:SAVEPACK:"+filepath);
                	try {
    					LogUtil.log("filename:"+filename);
    					packOutput = ((Avg)context).tstorage.openPack(filename);
    				} catch (IOException e) {
    					errorStatus = StatusIOError;
    					return null;
    				}
    	        }else{
    	        	savemode = SAVENONE;
    	        }
    	        
    	        ByteArrayOutputStream output = null;
        		HttpURLConnection http = null;
    	        InputStream input = null;
    	        int size = 0;
    	        int savesize = 0;
    	        
        		try {
                    URL url = new URL(urlstr);
                    LogUtil.log("getDataFromURL:url:"+url.toString());
                    http = (HttpURLConnection) url.openConnection();
                    // Both the connect and the read time out after 15 seconds. A timeout surfaces
                    // as an IOException and sets StatusIOError.
                    http.setReadTimeout(15000);
    				http.setConnectTimeout(15000);
                    if (params[3].equals("add")){
                        http.setRequestMethod("POST");
                    	http.setRequestProperty("hogehoge","test hogehoge");
                    }else
                    if (!params[3].equals("get")){
                        http.setRequestMethod("POST");
                        http.setDoInput(true);
                    	http.setDoOutput(true);

                    	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
                    	
                    	outputStreamWriter.write(params[4]);
                    	outputStreamWriter.flush();
                    	outputStreamWriter.close();
                    }else{
                        http.setRequestMethod("GET");
                    }
                    
                    // Cancellation is checked between each blocking step, so a cancel stops the
                    // work before the next one.
                    if (!isCancelled()){
                    	http.connect();
                    }

                    if (!isCancelled()){
                        input = http.getInputStream();
                    }

    				//オブジェクトバッファ
    	            //通信アクセス

                    if (!isCancelled()){
                        contentLength = http.getContentLength();
                        LogUtil.log("http.getContentLength():"+contentLength);
                    	// A memory buffer is created only for the in-memory modes; the direct and
                    	// pack modes stream straight to their outputs.
                    	if  (savemode == SAVEAFTER  || savemode == SAVENONE){
                    		output = new ByteArrayOutputStream();
                    	}
                    }
        	        
        	        status = STATUS_DOWNLOAD;
        	        // read returns -1 at the end of the stream, which ends the loop. readsize
        	        // accumulates across all modes for the progress display.
        	        while(!isCancelled() && (size = input.read(buf)) > 0){
        	        	switch(savemode){
    				    case SAVENONE:
    			        case SAVEAFTER:
    			        		output.write(buf,0,size);
    			        		break;
    			        case SAVEDIRECT:
    			      			fileOutput.write(buf,0,size);
    			      			break;
    			        case SAVEPACK:
    			        		packOutput.write(buf,0,size);
    			        		// savesize counts only bytes written to the pack; the finally
    			        		// block uses it to decide whether to keep the entry.
    			        		savesize += size;
    			        		break;
    					}
    			        readsize += size;
        	        }
            	    if (output != null){
        	        	output.close();
            	    }
        	        
        	        //ファイル長さの確認(-1は長さ不明)
        	        if (contentLength >= 0 && readsize != contentLength){
        	        	// Example: a Content-Length of 2048 with 1500 bytes received marks the
        	        	// request as failed.
        	        	errorStatus = StatusError;
        	        }
        	        
    		            //インタネットクローズ
    	                input.close();
    					http.disconnect();
        		}catch(IOException e){
		        		// Only I/O failures set StatusIOError. Other exceptions are printed and
		        		// leave errorStatus unchanged.
		        		errorStatus = StatusIOError;
        				e.printStackTrace();
        		}catch(Exception e){
        				e.printStackTrace();
        		}finally{
        			// Cleanup runs on every path, including failure and cancel. Any exception
        			// thrown during cleanup is swallowed by the outer catch.
        			try {
        			if (http != null){
    					http.disconnect();
    					http = null;
    				}
    				if (input != null){
    					input.close();
    					input = null;
    				}
    				if (output != null){
    					output.close();
    				}
    				if (fileOutput != null){
    			        fileOutput.close();
    		        	if (errorStatus == StatusNoError){
		        	        //ファイル有無の確認
    		            	FileInputStream fileinput;
    		            	long fileWriteSize = 0;
							try {
								fileinput = new FileInputStream(filepath);
					      		// available() on a freshly opened FileInputStream gives the bytes
					      		// left to read, which is the size of the written file.
					      		fileWriteSize = fileinput.available();
					      		fileinput.close();
								// A written file is kept only when its size equals the content
								// length, where one is given, and is not zero; on any error the file
								// is deleted.
								if ((contentLength >= 0 && fileWriteSize != contentLength) || fileWriteSize == 0){
		        	        		errorStatus = StatusError;
		        	        		new File(filepath).delete();
								}
							}catch (IOException e) {
								e.printStackTrace();
							}
    		        	}else{
				        	LogUtil.log("delete:"+filepath);
		        	        new File(filepath).delete();
    		        	}
    			        fileOutput = null;
    				}else
    				if ( packOutput != null ){
    			        try {
    			        	packOutput.close();
    			        	// The pack entry is marked imported only when bytes were written, they
    			        	// match the content length where one is given and nothing failed;
    			        	// otherwise it is deleted.
    			        	if (savesize != 0 && (contentLength < 0 || savesize == contentLength) && errorStatus == StatusNoError){
			        			LogUtil.log(savesize+":"+contentLength+":"+errorStatus);
			        			((Avg)context).tstorage.setImportedFlagPack(filepath);
    			        	}else{
    		        			((Avg)context).tstorage.deleteFilePack(filepath);
    			        	}
    					} catch (IOException e) {
    					}
    				}
        			} catch (Exception e) {
        				//後始末中の例外は無視
        			}
    			}
    	        
    	        // AsyncTask does not call onPostExecute after a cancel, so STATUS_END is set here.
    	        // Otherwise tick would never see the end.
    	        if ( isCancelled() ){
					errorStatus = StatusCancel;
    	        	status = STATUS_END;
					output = null;
    	        }
				
				// Data of a failed request is not stored.
				if (output != null && errorStatus == StatusNoError){
            		return output.toByteArray();
				}else{
					return null;
				}
        }

        /**
         * Runs on the UI thread after a request that was not cancelled. A null result, from an
         * error or a non-memory mode, calls putCache with a null name and null data.
         */
        protected void onPostExecute(byte[] b) {
        	
        	if (b != null){
        		switch(savemode){
        		case SAVEAFTER:
					((Avg)context).tstorage.putStorage(filename,b);
					break;
        		case SAVENONE:
        			//intennetから、コンテンツキャッシュへ
        			LogUtil.log("save cache:"+filename);
					((Avg)context).tstorage.putCache(filename,b);
					break;
        		}
        	}else{
        		((Avg)context).tstorage.putCache(null,null);
        	}
        	
        	// Set after storing, so by the time tick sees END, the data has already been stored.
        	status = STATUS_END;
        }

		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread before doInBackground. It resets the counters and error so the
		 * progress and length checks start from zero.
		 */
		protected void onPreExecute() {
			status = STATUS_CONNECT;
			readsize = 0;
			contentLength = 0;
			errorStatus = StatusNoError;
		}
        
		/**
		 * Used by THttp.tick and the dialog listeners to move the task into the dialog states.
		 */
		public void setHttpStatus(int i){
			status = i;
		}
		
		public int getHttpStatus(){
			return status;
		}
		
		public long getReadsize(){
			return readsize;
		}

		public long getContentLength(){
			return contentLength;
		}
		
		public int getErrorStatus(){
			return errorStatus;
		}
    }
}
