/*
 * Full-screen viewer for one or more images, or a single GIF, whose ids arrive in the "url"
 * argument. onCreate turns off orientation catching, registers for back presses and opens a
 * progress dialog. Each resume hands the loader one detached ImageView per id, tagged with its
 * index. Load callbacks in catchToDispose update the dialog's percentage, place each bitmap into
 * the MultiImageView at its index or feed the cached GIF file to the GifView, and close the dialog
 * once a load stops loading. Saving writes every shown bitmap to the media store on a background
 * thread and reports back through the handler.
 */
package com.rensavan.joke.content;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensavan.joke.R;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.custom.OfflineProgressDialog;
import com.rensavan.joke.custom.MultiImageView;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.gif.GifView;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SourceImageFragment extends Fragment implements IResLoadedListener,IOnBackPressListener,View.OnClickListener,View.OnTouchListener {

	private static final int MSG_CANCEL_PROGRESS = 0x1000;

	private static final int MSG_SAVE_COMPLETE = 0x1001;

	private OfflineProgressDialog dialog;

	private View.OnClickListener mListener;

	private GifView gifView;

	private MultiImageView imgV;

	private String[] images;

	private boolean isGIF;

	/**
	 * Bound to the thread that builds the fragment, so the dialog cancel and the toast run there
	 * even when posted from the save thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CANCEL_PROGRESS:
				if (dialog != null)
					dialog.cancel();
				break;
			case MSG_SAVE_COMPLETE:
				obtainMessage(MSG_CANCEL_PROGRESS).sendToTarget();
				// msg.obj is a string resource id; the unboxed Integer selects the makeText
				// overload that takes a resource id.
				Toast.makeText(getActivity(),(Integer)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public static SourceImageFragment newInstance(Object parent,String[] url,boolean isGIF) {
		SourceImageFragment sif = new SourceImageFragment();
		Bundle bundle = new Bundle();
		bundle.putStringArray("url", url);
		bundle.putBoolean("isGIF", isGIF);
		sif.setArguments(bundle);
		// When parent is not a View.OnClickListener, mListener stays null, and the root view and
		// close button get no click handler.
		if (parent instanceof View.OnClickListener)
			sif.setOnClickListener((View.OnClickListener) parent);
		return sif;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // 禁用系统的屏幕转向
        ((RootActivity)getActivity()).setCaughtOrient(false);
		// 注册返回按钮捕获
		xxhhApp app = (xxhhApp) getActivity().getApplication();
		app.addBackPressListener(this);
		images = getArguments().getStringArray("url");
		isGIF = getArguments().getBoolean("isGIF");
		// An empty or missing url array pops the back stack straight away, with no dialog. The pop
		// runs later, so until then the viewer goes on with no images.
		if(images == null || images.length == 0) {
			images = new String[0];
			onBackPress();
			return;
		}
		showProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		xxhhApp app = (xxhhApp) getActivity().getApplication();
		// Registered with the view and removed in onDestroyView, because catchToDispose calls
		// getView().
		app.addResLoadedListener(this);
		View v = inflater.inflate(R.layout.fragment_source_image, container,
				false);
		v.setOnClickListener(mListener);
		View titleParent = v.findViewById(R.id.fragment_source_image_title_parent);
		titleParent.setBackgroundResource(R.drawable.image_mask_panel);
		ImageView left = (ImageView)titleParent.findViewById(R.id.root_title_left);
		left.setImageResource(R.drawable.title_close);
		left.setOnClickListener(mListener);
		titleParent.findViewById(R.id.root_title_right).setVisibility(View.GONE);
		imgV = (MultiImageView) v.findViewById(R.id.fragment_source_image_img);
		imgV.setOnClickListener(this);
		gifView = (GifView) v.findViewById(R.id.fragment_source_image_gif);
		gifView.setOnClickListener(this);
		View save = v.findViewById(R.id.fragment_source_image_save) ;
		save.setOnClickListener(this);
		if(isGIF)
			save.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

        @Override
        public void onResume() {
                super.onResume();
		xxhhApp app = (xxhhApp) getActivity().getApplication();
                String cpre = app.mConfigInfo.cpre;
                int imgid;
                if(isGIF) {
                        imgid = R.id.fragment_source_image_gif;
                } else
                    imgid = R.id.fragment_source_image_img;
                // Only the view for the current mode is made visible; the other keeps its layout
                // visibility.
                getView().findViewById(imgid).setVisibility(View.VISIBLE);
               for(int i = 0; i < images.length; i++){
                   String id = images[i];
                   ImageView iv = new ImageView(getActivity());
                   // The detached view borrows the id of the real target so catchToDispose can
                   // route the result by id.
                   iv.setId(imgid);
                   // 记录图片序号，加载完成后按序号放入
                   iv.setTag(Integer.valueOf(i));
                   String url;
                   // The URL is the config prefix followed by the id, with "!160" added when
                   // isOpenNetwork reports false: prefix x/ and id 7 give x/7 or x/7!160.
                   if(ComFunc.isOpenNetwork(getActivity()))
                       url = String.format("%s%s", cpre, id);
                   else
                       url = String.format("%s%s!160", app.mConfigInfo.cpre, id);
                   ImageLoader.ImageSource source = new ImageLoader.ImageSource(url, iv, 0);
		   app.getImageLoader().displayImage(source);
               }
        }

       @Override
       public void onPause() {
           super.onPause();
           ((MultiImageView)getView().findViewById(R.id.fragment_source_image_img)).reset();
           ((GifView)getView().findViewById(R.id.fragment_source_image_gif)).destroy();
       }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		xxhhApp app = (xxhhApp) getActivity().getApplication();
		app.removeResLoadedListener(this);
	}

	@Override
	public void onDestroy() {
		// 销毁反注册
        xxhhApp app = (xxhhApp) getActivity().getApplication();
        app.removeBackPressListener(this);
        ((RootActivity)getActivity()).setCaughtOrient(true);
		super.onDestroy();
	}

	@Override
	public void onBackPress() {
		getFragmentManager().popBackStack();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource source) {
		boolean result = false;
		View v = source.getView();
		if(source != null && v != null){
		    int state = source.getState();
		    // Called for every reported source, before the view id is checked.
		    dialog.showPercentage(source.getPercentage());
		    Bitmap bitmap = (Bitmap) source.getTag();
		    switch (v.getId()) {
			    case R.id.fragment_source_image_img:
				    if(state == Const.IMG_STATUS_SUCCESS){
					    MultiImageView miv = (MultiImageView) getView().findViewById(
							    R.id.fragment_source_image_img);
					    // The tag set in onResume gives the slot, so images that finish out of
					    // order still land at their index.
					    miv.addImageBitmap(bitmap, (Integer)v.getTag());
				    }
				    // Any state other than loading, success or not, cancels the dialog; with
				    // several images, the first one to finish does it.
				    if(state != Const.IMG_STATUS_LOADING)
					    handler.obtainMessage(MSG_CANCEL_PROGRESS).sendToTarget();
				    result = true;
				    break;
			    case R.id.fragment_source_image_gif:
				    if(state == Const.IMG_STATUS_SUCCESS){
					    Log.v("SourceImageFragment", "gif");
					    GifView gifView = (GifView) getView().findViewById(R.id.fragment_source_image_gif);
        				    InputStream is;
					    try {
        						is = new FileInputStream(((xxhhApp) getActivity().getApplication()).getImageLoader().getFile(source.getUrl()));
        						gifView.setGifImage(is);
        						gifView.setGifImageType(GifView.GifImageType.COVER);
					    } catch (FileNotFoundException e) {
        						e.printStackTrace();
					    }
				    }
				    if(state != Const.IMG_STATUS_LOADING)
					    handler.obtainMessage(MSG_CANCEL_PROGRESS).sendToTarget();
			    // The GIF case falls through to here with result still false, so only the
			    // still-image case returns true.
			    default:
				    break;
		    }
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_source_image_img:
			case R.id.fragment_source_image_gif:
				onBackPress();
				break;
			case R.id.fragment_source_image_save:
				MultiImageView img = (MultiImageView) getView().findViewById(R.id.fragment_source_image_img);
				// Final so the save thread can read it; the Bitmaps come from the MultiImageView
				// at the moment of the click.
				final Bitmap[] bitmap = img.getSources() ;
				showProgress();
				new Thread(){
					public void run() {
						int res = R.string.img_store_success;
						for(int i = 0;i < bitmap.length;i++){
							String url = MediaStore.Images.Media.insertImage(
									getActivity().getContentResolver(),
									bitmap[i], null, null);
							// insertImage returns null on failure; one failed image switches the
							// message to failure, but the loop still saves the rest.
							if(url == null)
								res = R.string.img_store_failed;
						}
						handler.obtainMessage(MSG_SAVE_COMPLETE,res).sendToTarget();
					};
				}.start();
				break;
			default:
				break;
		}

	}

	private void showProgress() {
		// The dialog is created once and reused; the message is reset on each call, so a later
		// save shows the loading text again.
		if (dialog == null) {
			dialog = OfflineProgressDialog.createDialog(getActivity());
			dialog.setCancelable(true);
		}
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		if(imgV.getGuestureCallBack() == null)
			onBackPress();
		return false;
	}
}
