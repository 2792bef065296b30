/*
 * Settings screen that checks the app version, clears the image cache, opens the feedback and
 * about pages, and downloads jokes for offline reading. The offline download loops between
 * threads: requestData fetches one page on a worker thread and posts it to mHandler, which starts
 * image downloads through cacheJokePic and either requests the next page or writes all collected
 * jokes to a file. Each image download, and each joke without an image, adds one to num through
 * the progress path, and num both feeds the dialog percentage and caps the loop. The fields minid,
 * num, jokeCacheList and dialog are shared by these steps and changed only on the main thread.
 */
package com.rensavan.joke.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rensavan.joke.R;
import com.rensavan.joke.api.ApiRequestUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.DataBaseUtil;
import com.rensavan.joke.base.FileCache;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.content.FragmentContainer;
import com.rensavan.joke.custom.OfflineProgressDialog;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.main.xxhhApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment implements View.OnClickListener,
		IOnBackPressListener {
	private xxhhApp app;
	/**
	 * Paged list URL template, also used as the name of the file the offline jokes are written to.
	 */
	private String offlineUrl;
	/**
	 * Count of finished image steps in the current offline download; reset when a download starts.
	 */
	private int num;
	/**
	 * Paging cursor: the redispk of the last joke received, passed back as the next page's minid.
	 */
	private int minid;
	private List<Joke> jokeCacheList;
	/**
	 * Message codes for mHandler: a fetched page, and one finished image step.
	 */
	public static final int MSG_OFFLINE_DOWNLOAD_COMPLETE_NOTIFY=0x0100;
	public static final int MSG_OFFLINE_DOWNLOAD_PROGRESS_NOTIFY=0x0200;
	
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_OFFLINE_DOWNLOAD_COMPLETE_NOTIFY:{
				ResponseMessage message = (ResponseMessage) msg.obj;
				// Kept so that an unchanged cursor, meaning an empty page, can be detected below.
				int preid=minid;
				if(message.status!=0){
					Joke[] arr=(Joke[])message.obj;
					// arg1 carries requestData's cursor: the last joke's redispk, or the id it was
					// called with when the page was empty.
					minid=msg.arg1;
					cacheJokePic(arr);
					for(int k=0;k<arr.length;k++){
						Joke joke=arr[k];
						jokeCacheList.add(joke);
					}
					// num counts finished image steps, not pages. Below 200, the next page starts
					// after minid. Otherwise the collected jokes are written out and the dialog
					// closes.
					// An empty page, which leaves minid as it was, ends the download too.
					if(num<200 && minid!=preid){
						// At this check num holds only steps already finished: this page's jokes
						// without an image were just counted, while its downloads report later, so
						// num can pass 200 after the loop stops.
						requestData(minid);
					}else{
						Joke[] arrJokes=new Joke[jokeCacheList.size()];
						for(int k=0;k<arrJokes.length;k++){
							arrJokes[k]=jokeCacheList.get(k);
						}
						
						restoreData(offlineUrl, arrJokes);
						Joke[] jokes = (Joke[])FileUtil.readObjsFromFile(getActivity(), offlineUrl);
						if(dialog!=null){
							dialog.cancel();
						}
					}
				}else if(dialog!=null){
					// a failed page ends the download
					dialog.cancel();
					Toast.makeText(app, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				}
			}
		
				break;
			// Each finished image step raises num and passes it to the dialog's percentage
			// display.
			case MSG_OFFLINE_DOWNLOAD_PROGRESS_NOTIFY:{
				num++;
				dialog.showPercentage(num);
			}
				
				break;
			default:
				break;
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (xxhhApp) getActivity().getApplication();
		
		// State starts empty; jokeCacheList is created only when an offline download begins.
		minid=0;
		num=0;
		jokeCacheList=null;
		
		// The doubled percent sign survives formatting as %d, so offlineUrl is newurl followed by
		// ?minid=%d, a template for the page cursor.
		offlineUrl=String.format("%s?minid=%%d", app.mConfigInfo.newurl);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 将fragment用于监听后退键
		app.addBackPressListener(this);
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		view.findViewById(R.id.setting_check_version).setOnClickListener(this);
		view.findViewById(R.id.setting_clear_cache).setOnClickListener(this);
		view.findViewById(R.id.setting_offline_download)
				.setOnClickListener(this);
		view.findViewById(R.id.setting_suggestion).setOnClickListener(this);
		view.findViewById(R.id.setting_about).setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		app.removeBackPressListener(this);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_check_version: {
			String getVersionFrom = app.mConfigInfo.version;
			String versionName = ComFunc.getAppVer(getActivity(),
					getVersionFrom);
			String sText = getActivity().getResources().getString(
					R.string.already_new);
			// Any difference from the configured version, not only an older one, offers the
			// update.
			if (versionName.equals(getVersionFrom)) {
				Toast.makeText(getActivity(), sText, Toast.LENGTH_LONG).show();
			} else {
				showUpVerDialog();
			}
			break;
		}
		case R.id.setting_clear_cache: {
			final ImageLoader imageLoader = app.getImageLoader();
			final Handler handle = new Handler();
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
			dialog.setMessage(getActivity().getString(R.string.setting_clear_cache_ing)); 
			dialog.show();
			// The cache is cleared off the main thread; the Handler created above posts back to
			// the main thread, and the finally closes the dialog even if clearCache throws.
			new Thread() {
				public void run() {
					try {
						imageLoader.clearCache();
					} finally {
						handle.post(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
								Toast.makeText(app, R.string.setting_clear_cache_ed, Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			}.start();
		}
			break;
		case R.id.setting_offline_download:
			// A new download resets num and the collected list and starts from cursor 0; without a
			// network only a toast is shown.
			if(ComFunc.isOpenNetwork(getActivity())){
				num=0;
				jokeCacheList=new ArrayList<Joke>();
				showProgress();
				requestData(0);
			}else{
				Toast.makeText(getActivity(), getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_suggestion: {
			Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
			Uri feedback = Uri.parse(app.mConfigInfo.feedback);
			feedbackIntent.setData(feedback);
			startActivity(feedbackIntent);
			break;
		}
		case R.id.setting_about: {
			Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
			Uri about = Uri.parse(app.mConfigInfo.about);
			aboutIntent.setData(about);
			startActivity(aboutIntent);
			break;
		}
		default:
			break;
		}
	}
	
	private OfflineProgressDialog dialog;
	/**
	 * The dialog is created once and reused by later downloads.
	 */
	private void showProgress() {
		if(dialog==null){
			dialog=OfflineProgressDialog.createDialog(getActivity());
		}
		dialog.show();
		
	}

	private void showUpVerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_version);
		builder.setMessage(R.string.update_message);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// OK opens the configured update address in a browser.
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent openBro = new Intent(Intent.ACTION_VIEW, Uri
								.parse(app.mConfigInfo.vurl));
						startActivity(openBro);
					}
				});
		builder.show();
	}

	/**
	 * Back switches the parent container to tab 0 instead of popping a back stack.
	 */
	@Override
	public void onBackPress() {
		((FragmentContainer) getParentFragment()).changeCurrentTab(0);

	}
	
	/**
	 * On a worker thread, a non-empty page is stored in the database and its last redispk becomes
	 * the cursor; the response goes to mHandler whether or not any jokes arrived.
	 */
	private void requestData(final int id){
		new Thread(){
			public void run() {
				DataBaseUtil dbUtil=app.getDB();
				int minid=id;
				ResponseMessage rspMsg=ApiRequestUtil.requestNormalJokeList(offlineUrl, minid);
				Joke[] jokeList=(Joke[])rspMsg.obj;
				if(jokeList!=null && jokeList.length>0){
					rspMsg.obj=jokeList;
					dbUtil.batchGetJokeDetailFromDB(jokeList);
					dbUtil.batchReplaceJokeInDB(jokeList);
					minid=jokeList[jokeList.length-1].getRedispk();
				}
				mHandler.sendMessage(mHandler.obtainMessage(MSG_OFFLINE_DOWNLOAD_COMPLETE_NOTIFY, minid, 0, rspMsg));
			};
		}.start();
	}
	
	private void restoreData(String url, Joke[] arrJokes){
		FileUtil.writeObjsToFile(getActivity(), arrJokes, url, Context.MODE_PRIVATE);
		
	}
	
	/**
	 * The first cgraphs entry decides each joke: non-empty starts a download of the cpre-prefixed
	 * address with the suffix !160, empty counts one step at once. So a page of 10 jokes with 4
	 * images adds 6 to num now and 4 later.
	 */
	private void cacheJokePic(Joke[] arrJokes){
		for(int i=0;i<arrJokes.length;i++){
			Joke joke=arrJokes[i];
			if (!joke.getCgraphs()[0].isEmpty()) {
				new DownloadThread(String.format("%s%s!160", app.mConfigInfo.cpre, joke.getCgraphs()[0])).start();
			}else{
				num++;
				dialog.showPercentage(num);
			}
		}
	}
	
	/**
	 * One thread per image, so a page starts all its downloads at once.
	 */
	private class DownloadThread extends Thread{
		private String url;
		public DownloadThread(String url){
			this.url=url;
		}
		
		@Override
		public void run() {
			FileDownload fileDownload=new FileDownload(getActivity(), url);
			fileDownload.downLoadImage();
		}
	}
	
	public class FileDownload {
		
		private String urlPath;
		private FileCache fileCache;
		public FileDownload(Context context, String urlPath) {
			fileCache = new FileCache(context);
			this.urlPath = urlPath;

		}
		/**
		 * Only a 200 response is saved, into the FileCache file for this URL; any exception is
		 * ignored, and the finally posts one progress message so every started download counts
		 * exactly one step.
		 */
		public void downLoadImage()  {
			try {
				URL url = new URL(urlPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(6000);
				if (conn.getResponseCode() == 200) {
					InputStream inputStream = conn.getInputStream();
					byte[] data = readStream(inputStream);
					File file =fileCache.getFile(urlPath);
					FileOutputStream outStream = new FileOutputStream(file);
					try {
						outStream.write(data);
					} finally {
						outStream.close();
					}
				}
				conn.disconnect();
			} catch (Exception e) {
			} finally{
				// 无论成功与否都通知进度
				mHandler.sendMessage(mHandler.obtainMessage(MSG_OFFLINE_DOWNLOAD_PROGRESS_NOTIFY));
			}
	
		}

		/**
		 * Reads the whole body into memory in 1024-byte chunks and closes the input stream before
		 * returning the bytes.
		 */
		public byte[] readStream(InputStream inStream) throws Exception {
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}

			outstream.close();
			inStream.close();

			return outstream.toByteArray();
		}
	}
}
