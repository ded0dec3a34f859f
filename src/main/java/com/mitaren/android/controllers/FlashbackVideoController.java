/*
 * Turns a shared video Uri into a VIDEO Flashback and starts its send task. The Uri is resolved to
 * a file through UriParser, and the file path is stored under a fresh map id. A flashbox entry is
 * then created with that id and the absolute path as its extra, and linked to the Flashback.
 */
package com.mitaren.android.controllers;

import android.content.Context;
import android.net.Uri;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.Flashback;

import java.io.File;

public class FlashbackVideoController extends FlashbackController {

public static void sendVideoFlashback(Context context, Uri videoURI) {
		
		String flashbackFilePath = UriParser.parseVideoUri(context, videoURI);
		// The result is used without a null check, so the Uri must resolve to a file.
		File f = UriParser.getFile(flashbackFilePath, context);
		
		Flashback flashback = getFlashback(context, f);
		flashback.isShareItem = true;
		startSendFlashbackTask(context, flashback, false);
	}

	private static Flashback getFlashback(Context context, File file) {
		MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
		long unique_id = getUniqueId();
		
		// Create a new Flashback
		Flashback flashback = new Flashback(unique_id, appState.getCurrentUser().getId());
		flashback.setSource(appState.getSourceName());
		flashback.setKind(Flashback.Kind.VIDEO);
        flashback.setFile(file);
    
    	// Add to flashbox
        
        int id = appState.getNewMapID();
        appState.addFilepathMap(id, file.getAbsolutePath());
        
    	long flashboxId = newFlashboxItem(true, file.getName(),
    			id, file.getAbsolutePath(), MitarenApplication.FLASHBOX_TYPE_VIDEO,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);
        return flashback;
	}
}
