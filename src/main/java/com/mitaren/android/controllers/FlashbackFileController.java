/*
 * Turns a shared PDF URI into a flashback and sends it through the shared send path.
 * sendPdfFlashback resolves the URI to a path and a File, then builds a PDF flashback with its own
 * Flashbox item. It marks the flashback as a share, so startSendFlashbackTask also stores it in
 * the database, and then starts sending.
 */
package com.mitaren.android.controllers;

import android.content.Context;
import android.net.Uri;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.Flashback;

import java.io.File;

public class FlashbackFileController extends FlashbackController {

	public static void sendPdfFlashback(Uri uri, Context context) {
		String path = UriParser.parseFileUri(context, uri, null);

		File flashbackFile = UriParser.getFile(path, context);

		// When the path gives no File, nothing is created or sent and no message is shown.
		if (flashbackFile != null) {
			Flashback currentFlashback = getFlashbackFromFile(flashbackFile,
					(MitarenApplication) context.getApplicationContext(),
					context);
			currentFlashback.isShareItem = true;
			startSendFlashbackTask(context, currentFlashback, false);
		}
	}

	/**
	 * Stores the absolute path as the item's content, not a parsed URI field. The file icon and
	 * the PDF type are fixed for every PDF.
	 */
	private static Flashback getFlashbackFromFile(File file,
			MitarenApplication appState, Context context) {
		long uniqueId = getUniqueId();
		Flashback flashback = new Flashback(uniqueId, appState
				.getCurrentUser().getId());

		flashback.setKind(Flashback.Kind.PDF);
		flashback.setFile(file);
		flashback.setSource(appState.getSourceName());
		long position = newFlashboxItem(true, file.getName(),
				MitarenApplication.ICON_PERM_CODE_FILE, file.getAbsolutePath(),
				MitarenApplication.FLASHBOX_TYPE_PDF, uniqueId, appState);
		flashback.setFlashboxId(position);

		return flashback;
	}
}
