package com.mitaren.android.controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.models.FlashboxItem;

import java.io.File;

/**
 * Opens a FlashboxItem in a viewer chosen by its type code.
 */
public class ItemViewController {
	

	/**
	 * Takes an item and based on its type will determine what activity is needed to display it
	 * @param item
	 * @param context
	 */
	public static boolean showItem(FlashboxItem item, Context context){
		boolean result = true;
		// Shares open as notes, and bookmarks, Chrome and text shares as bookmarks. Any other type
		// returns true without opening anything.
		switch(item.getType()){
			case MitarenApplication.FLASHBOX_TYPE_PIC:
				result = showPic(item, context);
				break;
			case MitarenApplication.FLASHBOX_TYPE_AUDIO:
				result = showAudio(item, context);
				break;
			case MitarenApplication.FLASHBOX_TYPE_NOTE:
			case MitarenApplication.FLASHBOX_TYPE_SHARE:
				result = showNote(item, context);
				break;
			case MitarenApplication.FLASHBOX_TYPE_BOOKMARK:
			case MitarenApplication.FLASHBOX_TYPE_CHROME:
			case MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE:
				result = showBookmark(item, context);
				break;
			case MitarenApplication.FLASHBOX_TYPE_PDF:
				result = showPdf(item, context);
				break;
			case MitarenApplication.FLASHBOX_TYPE_VIDEO:
				result = showVideo(item, context);
				break;
		}
		return result;
	}
	
	/**
	 * Opens the Gallery with the path to the photo
	 * @param item
	 * @param context
	 * @return
	 */
	public static boolean showPic(FlashboxItem item, Context context){
		boolean success = false;
		// An item flagged fileNotFound shows a toast and returns false without looking up a path.
		if(!item.fileNotFound){
		//Get the path to the file
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		// For pictures, the path comes from the thumbnail resource id, not from getExtra as for
		// the other media types.
		String path = appState.getFilepathFromId(item.getThumbnailResId());
			if(path != null){
				//Create Intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(path);
				intent.setDataAndType(Uri.fromFile(file), "image/*");
		
				/* Try using the activity */
				try{
					// When no app handles the intent, the ActivityNotFoundException is caught and
					// the method returns false.
					context.startActivity(intent);
					success = true;
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
			}else{
				ToastController.showShortToast(context, "Cannot open file");
			}
		}else{
			ToastController.noFileToast(context);
		}
		return success;
	}
	
	/**
	 * Opens a dialog with the note
	 * @return 
	 */
	public static boolean showNote(final FlashboxItem item, final Context context){
		// 0 - name 1 - body of note
		String[] note = {item.getName(), item.getExtra()};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vw_dialog = inflater.inflate(R.layout.note_view_dialog_layout, null);
		TextView tv_name = (TextView) vw_dialog.findViewById(R.id.name_view);
		TextView tv_content = (TextView) vw_dialog.findViewById(R.id.content_view);
		// The title falls back from name to timestamp to "[Untitled]". An empty string counts as
		// missing, but a null name or timestamp throws.
		if(note[0].length() > 0){
			tv_name.setText(note[0]);
		}else{
			String timestamp = item.getTimestamp();
			if(timestamp.length() > 0){
				tv_name.setText(timestamp);
			}else{
				tv_name.setText("[Untitled]");
			}
		}
		tv_content.setText(note[1]);
		builder.setView(vw_dialog);
		// matches() needs the whole name to be a URL. If it is, a Visit button opens it through
		// showBookmark.
		if(!TextParser.urlPattern.matcher(note[0]).matches()){
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	            }
	        });
		}else{
			builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	            }
	        }).setPositiveButton("Visit", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialogInterface, int i) {
	                        
	                        //Open the bookmark
	                        showBookmark(item, context);
	                      }
	         });
		}
		AlertDialog dialog = builder.create();			
        dialog.show();
		// Always returns true once the dialog is shown.
		return true;
	}
	/**
	 * Open the Media Player with the audio file
	 * @return 
	 */
	public static boolean showAudio(FlashboxItem item, Context context){
		//Get the path to the file
		String path = item.getExtra();
		//Create Intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// For audio, PDF and video items, getExtra holds a file path.
		intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
		/* Try using the activity */
		boolean started;
		try{
			context.startActivity(intent);
			started = true;
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
			started = false;
		}
		return started;
	}
	
	/**
	 * Open the Browser with the bookmark's url
	 * @return 
	 */
	public static boolean showBookmark(FlashboxItem item, Context context){
		boolean started = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extra is preferred. The name is used only if the extra is not a whole URL, and if
		// neither is, the method returns false without starting anything.
		String extras = item.getExtra();
		//Check if extra can be seen as url
		if(!TextParser.urlPattern.matcher(extras).matches()){
			//Check if name can be seen as url
			extras = item.getName();
			if(!TextParser.urlPattern.matcher(extras).matches()){
				return started;
			}
		}
            	intent.setData(Uri.parse(extras));
				/* Try using the activity */
				try{
					context.startActivity(intent);
					started = true;
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
		return started;
	}
	
	/**
	 * Open the PDF reader with the pdf file
	 * @return 
	 */
	public static boolean showPdf(FlashboxItem item, Context context){
		//Get the path to the file
				String path = item.getExtra();
				//Create Intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(path);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				/* Try using the activity */
				boolean started;
				try{
					context.startActivity(intent);
					started = true;
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
					started = false;
				}
				return started;
	}

	/**
	 * Open the Media Player with the video file
	 * @return 
	 */
	public static boolean showVideo(FlashboxItem item, Context context){
		//Get the path to the file
				String path = item.getExtra();
				//Create Intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(path);
				intent.setDataAndType(Uri.fromFile(file), "video/*");
				
				/* Try using the activity */
				boolean started;
				try{
					context.startActivity(intent);
					started = true;
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
					started = false;
				}
				return started;
	}

}
