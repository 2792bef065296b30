/*
 * Gathers static helpers shared across the app. They cover MD5 hex digests of files and strings
 * (which also feed the DES-encoded tokens), unit conversion, recursive enabling of view trees,
 * time and string formatting, bitmap corner rounding, and the row binding used by joke lists.
 * getViewWithData reads image prefixes from the application object, so the application context
 * must be an xxhhApp whose mConfigInfo is already set. No method keeps state between calls, since
 * the class has no fields.
 */
package com.rensavan.joke.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ComFunc {
	
	/**
	 * Streams the file through the digest in 1 MiB chunks, so a large file is never held in memory
	 * whole, and returns 32 lowercase hex characters. A missing or unreadable file throws
	 * IOException to the caller.
	 */
	public static String md5(File cfile) throws NoSuchAlgorithmException, 
	IOException{
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fin = new FileInputStream(cfile);
		BufferedInputStream bufin = new BufferedInputStream(fin);
		int len = 0;
		int bufSize = 1024 * 1024;
		byte[] buf = new byte[bufSize];
		try {
			// read returns -1 at end of stream, which ends the loop. The finally block closes the
			// buffered stream, and that also closes the FileInputStream under it.
			while(0 < (len = bufin.read(buf))){
				md.update(buf, 0, len);
			}
		} finally {
			bufin.close();
		}
		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < digest.length; ++i){
			// %02x pads each byte to two digits, so 0x0a gives "0a". A negative byte prints as its
			// unsigned value because it is formatted as a byte, so -1 gives "ff".
			sb.append(String.format("%02x", digest[i]));
		}
		
		return sb.toString();
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset, so the result for non-ASCII text
	 * depends on that charset. It returns an empty string if MD5 is unavailable and throws
	 * NullPointerException for a null string.
	 */
	public static String md5(String cstring){
		String ret = "";
		try {  
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(cstring.getBytes());
            final StringBuffer buf = new StringBuffer();
            byte[] b = md.digest();
            
            int cInt = 0;
            for (int i = 0; i < b.length; ++i) {  
            	cInt = b[i];  
                // Java bytes are signed, so 0xf0 arrives as -16. Adding 256 gives 240, which
                // prints as "f0" instead of the sign-extended "fffffff0".
                if (b[i] < 0) {  
                	cInt += 256;  
                }  
                // Values below 16 give one hex digit, so a leading zero keeps every byte at two
                // characters: 5 becomes "05".
                if (cInt < 16) {  
                    buf.append("0");  
                }  
                buf.append(Integer.toHexString(cInt));
            }
            
            ret = buf.toString();
            
		}catch (NoSuchAlgorithmException e) {  
               e.printStackTrace();
        }
		
		
		return ret;
	}
	
	/**
	 * Converts density-independent units to pixels for the current screen and truncates toward
	 * zero. At a density of 1.5, 10 dp gives 15 px and 3 dp gives 4 px (4.5 truncated).
	 */
	public static int dpToPx(int dp,Context ctx){
	    Resources r = ctx.getResources();
	    int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	    
	    return px;
	}
	
	
	/**
	 * Walks the view tree depth-first and sets the enabled state only on focusable views. It
	 * recurses into every child that is a ViewGroup so nested layouts are reached, and
	 * non-focusable views keep their current state.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if(view.isFocusable()){
            	view.setEnabled(enabled);
            }
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            } else if (view instanceof ListView) {
            	if(view.isFocusable()){
            		view.setEnabled(enabled);
            	}
                ListView listView = (ListView) view;
                int listChildCount = listView.getChildCount();
                for (int j = 0; j < listChildCount; j++) {
                	if(view.isFocusable()){
                		listView.getChildAt(j).setEnabled(enabled);
                	}
                }
            }
        }
    }
	
	
	/**
	 * Treats modifyData as seconds since the epoch and formats it as a clock time for the device.
	 * The 1000L literal makes the product a long, because an int multiply overflows for any value
	 * above 2,147,483; for example 1,500,000,000 × 1000 exceeds Integer.MAX_VALUE.
	 */
	public static String compareDateWithNow(Context context,int modifyData){
		int flag = DateUtils.FORMAT_SHOW_TIME;

		CharSequence chRet = DateUtils.formatDateTime(context, modifyData * 1000L, flag);
		
		return chRet.toString();
	}
	
	/**
	 * Returns a new bitmap clipped to a rounded rectangle with corner radius rdus pixels, or null
	 * when the input is null. The input bitmap is only read.
	 */
	public static Bitmap toRoundCorner(Bitmap cbit,int rdus) { 
		Bitmap ret = null;
        if(cbit != null){
        	final int imgWidth = cbit.getWidth();
    		final int imgHeight = cbit.getHeight();
    		
        	Bitmap output = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888); 
            Canvas canvas = new Canvas(output); 
       
            final Paint paint = new Paint(); 
            final Rect srcRect = new Rect(0, 0, imgWidth, imgHeight); 
            final RectF rectF = new RectF(srcRect); 
            final float roundPx = rdus;
       
            paint.setAntiAlias(true);
            paint.setARGB(0, 0, 0, 0); 
            paint.setColor(0xff424242); 
       
            // The opaque rounded rectangle is drawn first as a mask, so the output has alpha
            // inside the shape and stays transparent in the cut-off corners.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
       
            // SRC_IN keeps source pixels only where the destination already has alpha, so the
            // picture shows through the rounded shape. The mask colour itself never appears in the
            // result.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
            canvas.drawBitmap(cbit, srcRect, srcRect, paint); 
       
            ret = output;
        }
        
        return ret; 
    } 
	
	/**
	 * Joins the strings with the separator between them: {"a","b","c"} with "\t" gives "a\tb\tc".
	 * A null array returns null and an empty array returns "".
	 */
	public static String arrayImplode(String[] caryString,String split){
		if(caryString == null){
			return null;
		}
		
		int iSize = caryString.length;
		if(iSize == 0){
			return "";
		}
		
		int iIdx = 0;
		
		StringBuilder sBuilder = new StringBuilder(caryString[iIdx]);
		for(++iIdx; iIdx < iSize; ++iIdx){
			sBuilder.append(split);
			sBuilder.append(caryString[iIdx]);
		}
		
		return sBuilder.toString();
	}
	
	/**
	 * Builds the text "username|md5(key + md5(password))", hashing the password twice with the key
	 * mixed in before the outer hash. It then hands that text to DESUtils.encode with md5(cKey) as
	 * the key; user u1 gives "u1|" followed by 32 hex characters.
	 */
	public static byte[] makeToken(String cusername,String cpwd,String cKey){
		String sData = String.format("%s|%s", cusername,md5(String.format("%s%s",cKey,md5(cpwd))));
		return	DESUtils.encode(sData, md5(cKey));
	}
	
	/**
	 * Carries no password: the payload is the user name and the numeric type, so u1 with utype 2
	 * gives "u1|type_2". It is encoded with the same md5(cKey) key as makeToken.
	 */
	public static byte[] makeThirdPartyToken(String cusername,int utype,String cKey){
		String sData = String.format("%s|type_%d", cusername,utype);
		return	DESUtils.encode(sData, md5(cKey));
	}
	
	/**
	 * Returns the installed package's versionName, falling back to the given name if the lookup
	 * throws. The result can still be null when the package declares no versionName.
	 */
	public static String getAppVer(Context context,String name) {
		String ret = name;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			ret = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Fills one joke row using the view-holder pattern. A new row is inflated and its child views
	 * are cached in a Holder stored as the row's tag, while a recycled convertView reuses that
	 * Holder, so listeners are attached only once per row view. Every clickable child gets the
	 * Joke as its tag, which is how the shared listener finds the item that was tapped.
	 */
	public static View getViewWithData(Context context,Joke item,
			View convertView, ViewGroup parent,View.OnClickListener listener){
		
		Holder holder;  

		if (convertView == null) {   
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.fragment_content_item, null);  
			holder = new Holder();   
			holder.icon = (ImageView)convertView.findViewById(R.id.fragment_content_item_icon);
			
			
			holder.name = (TextView)convertView.findViewById(R.id.fragment_content_item_name);
			
			holder.verify = (TextView)convertView.findViewById(R.id.fragment_content_item_verify);
			
			holder.title = (TextView)convertView.findViewById(R.id.fragment_content_item_title);
			holder.title.getPaint().setFakeBoldText(true);
			
			holder.content = (TextView)convertView.findViewById(R.id.fragment_content_item_content);

			holder.content_img = (ImageView)convertView.findViewById(R.id.fragment_content_item_content_img);
			holder.content_img.setOnClickListener(listener);

			holder.numUp = (TextView)convertView.findViewById(R.id.fragment_content_item_up);
			holder.numUp.setOnClickListener(listener);
			
			holder.numDown = (TextView)convertView.findViewById(R.id.fragment_content_item_down);
			holder.numDown.setOnClickListener(listener);

			holder.numCommont = (TextView)convertView.findViewById(R.id.fragment_content_item_comment);
			// The comment count gets the listener only when parent is null. A recycled row keeps
			// whatever it got when it was first inflated.
			if(null == parent){
				holder.numCommont.setOnClickListener(listener);
			}
			
			holder.share = (ImageView)convertView.findViewById(R.id.fragment_content_item_share);
			holder.share.setOnClickListener(listener);
			
			holder.store = (ImageView)convertView.findViewById(R.id.fragment_content_item_store);
			holder.store.setOnClickListener(listener);

			convertView.setTag(holder);   
		} else {   
			holder = (Holder)convertView.getTag();   
		}
		
		// The application object must be xxhhApp; any other Application class throws
		// ClassCastException here.
		xxhhApp xxhhAppCls = (xxhhApp)context.getApplicationContext();
		String upre = xxhhAppCls.mConfigInfo.upre;
		String cre = xxhhAppCls.mConfigInfo.cpre;
		
		String[] cgraph = item.getCgraphs();
		String icon = item.getAvatar();
		
		ImageLoader imgLoader = xxhhAppCls.getImageLoader();
		ImageLoader.ImageSource imgSrc;
		// Only the first content image is shown, loaded from the content prefix plus its name with
		// "!160" appended. With no image the view is cleared, because a recycled row could
		// otherwise still show the previous item's picture.
		if(null != cgraph && cgraph.length > 0 && !cgraph[0].isEmpty()){
			
			imgSrc = new ImageLoader.ImageSource(String.format("%s%s!160", cre,cgraph[0]),
					holder.content_img,
					item.getType());
			
			imgLoader.displayImage(imgSrc);
			
		}else{
			holder.content_img.setImageDrawable(null);
		}
		
		// A null or empty avatar uses the bundled default picture. Otherwise UserInfo.genAvatarUrl
		// builds the address from the avatar name and the user prefix.
		if(null == icon || 0 == icon.length()){
			holder.icon.setImageResource(R.drawable.content_user_default);
		}else{
			imgSrc = new ImageLoader.ImageSource(UserInfo.genAvatarUrl(icon, upre),
					holder.icon);
			
			imgLoader.displayImage(imgSrc);
		}
		
		// The item's vote type selects at most one of the up and down counts. The selected one is
		// also made unclickable, so repeating the same vote does nothing while the other count
		// stays tappable.
		boolean diggUpflag = false,diggDownflag = false;
		switch(item.getDiggType()){
		case Const.OPER_TYPE_UP:{
			diggUpflag = true;
			diggDownflag = false;
		}break;
		case Const.OPER_TYPE_DOWN:{
			diggUpflag = false;
			diggDownflag = true;
		}break;
		default:{
			diggUpflag = false;
			diggDownflag = false;
		}break;
		}
		
		holder.name.setText(item.getNick() == null ? "default" : item.getNick());
		holder.title.setText(item.getTitle());
		holder.content.setText(item.getContent());

		
		holder.content_img.setTag(item);

		holder.numUp.setText(item.getNumUp() + "");
		holder.numUp.setSelected(diggUpflag);
		holder.numUp.setClickable(!diggUpflag);
		holder.numUp.setTag(item);

		holder.numDown.setText(item.getNumDown() + "");
		holder.numDown.setSelected(diggDownflag);
		holder.numDown.setClickable(!diggDownflag);
		holder.numDown.setTag(item);

		holder.numCommont.setText(item.getNumComment() + "");
		holder.numCommont.setTag(item);
		
		holder.share.setTag(item);
		
		holder.store.setSelected(item.isStore());
		holder.store.setTag(item);

		// Status 2 hides the verify label. Status 1 shows the passed text, and any other value
		// shows the failed text.
		int vstate = item.getStatus();
		if(2 == vstate){
			holder.verify.setVisibility(View.GONE);
		}else{
			holder.verify.setVisibility(View.VISIBLE);
			
			holder.verify.setText(1 == vstate ? R.string.verify_pass : R.string.verify_failed);
		}
		
		return convertView;  
	}
	
	/**
	 * Reports whether an active network exists and is available. With no active network it returns
	 * false.
	 */
	public static boolean isOpenNetwork(Context context) {
	    ConnectivityManager connManager 
	                  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(connManager.getActiveNetworkInfo() != null) {
	        return connManager.getActiveNetworkInfo().isAvailable();
	    }
	    
	    return false;
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById. The fields are set once at
	 * inflation and read on every bind.
	 */
	static class Holder {
		   public ImageView icon;
		   public TextView name;
		   public TextView verify;
		   public TextView title;
		   public TextView content;
		   public ImageView content_img;
		   public TextView numUp;
		   public TextView numDown;
		   public TextView numCommont;
		   public ImageView share;
		   public ImageView store;

	}
}
