package jp.garrerix.karumaruka;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The file downloader of the download run. It is polled through isBusy and needs no tick.
 */
public class THttp2{
	
	private Context context;
	private int errorStatus;
	private Task task;
	
	public THttp2(Context context){
		this.context = context;
	}
	
	/**
	 * Fetches serverURL+url into storagePath+filename. A shorter file already there is continued
	 * with a Range request. A call made while busy is ignored.
	 */
	public void execute(final String filename, final String url){
		if ( task == null ){
			errorStatus = THttp.StatusNoError;
			task = new Task();
			task.execute(((Avg)context).settings.serverURL+url, ((Avg)context).tstorage.storagePath+filename);
		}
	}
	
	public boolean isBusy(){
		return task != null;
	}
	
	public int getErrorStatus(){
		return errorStatus;
	}
	
	public void clearErrorStatus(){
		errorStatus = THttp.StatusNoError;
	}
	
	public void cancel(){
		if ( task != null ){
			task.cancel(true);
		}
	}
	
	class Task extends AsyncTask<String, Integer, Integer>{
		
		protected Integer doInBackground(String... params) {
			String filepath = params[1];
			((Avg)context).tstorage.mkdir(filepath.substring(0,filepath.lastIndexOf('/')));
			long start = new File(filepath).length();
			HttpURLConnection http = null;
			InputStream input = null;
			FileOutputStream fileOutput = null;
			// Set around the file's own calls, so that their IOException tells a storage failure
			// from a network one.
			boolean writing = false;
			try {
				LogUtil.log("THttp2:url:"+params[0]+" from "+start);
				http = (HttpURLConnection) new URL(params[0]).openConnection();
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);
				if (start > 0){
					http.setRequestProperty("Range", "bytes="+start+"-");
				}
				int code = http.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL){
					return THttp.StatusError;
				}
				// 206なら続きから、200なら最初から
				if (code == HttpURLConnection.HTTP_OK){
					start = 0;
				}
				long contentLength = http.getContentLengthLong();
				input = http.getInputStream();
				writing = true;
				fileOutput = new FileOutputStream(filepath, start > 0);
				writing = false;
				
				byte[] buf = new byte[1024];
				long readsize = 0;
				int size;
				while(!isCancelled() && (size = input.read(buf)) > 0){
					writing = true;
					fileOutput.write(buf,0,size);
					writing = false;
					readsize += size;
					publishProgress((int)((start + readsize) / 1024));
				}
				// -1 is an unknown length; the run's size check then decides
				return contentLength < 0 || readsize == contentLength ? THttp.StatusNoError : THttp.StatusError;
			}catch(IOException e){
				e.printStackTrace();
				return writing ? THttp.StatusIOError : THttp.StatusError;
			}finally{
				try {
					if (fileOutput != null){
						fileOutput.close();
					}
					if (input != null){
						input.close();
					}
				} catch (IOException e) {
					//後始末中の例外は無視
				}
				if (http != null){
					http.disconnect();
				}
			}
		}
		
		protected void onProgressUpdate(Integer... values) {
			((Avg)context).tdownloadfiles.setProgress(values[0]);
		}
		
		protected void onPostExecute(Integer status) {
			errorStatus = status;
			task = null;
		}
		
		protected void onCancelled(Integer status) {
			errorStatus = THttp.StatusCancel;
			task = null;
		}
	}
}
