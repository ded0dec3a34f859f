/*
 * Builds text, note, bookmark, link, location, Shazam and share Flashbacks from notes and shared
 * content, and passes each to startSendFlashbackTask. Each builder follows the same steps: take a
 * unique id, fill a Flashback, create a flashbox entry through newFlashboxItem under that id, and
 * store the returned flashbox id on the Flashback. Notes round-trip through NoteActivity: an OK
 * result sends the note, while a cancel saves it as a draft in the flashbox without sending.
 * TextParser classifies note content first, and may route it to a more specific kind instead of a
 * plain text Flashback.
 */
package com.mitaren.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.activities.NoteActivity;
import com.mitaren.android.async.UrlDownloadTask;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;

public class FlashbackTextController extends FlashbackController {

    /**
     * Checked in onActivityResult; it differs from the picture controller's request codes 0 and 1.
     */
    public final static int REQUEST_CODE_NOTE = 4;
    private static final String TAG = "FlashbackNoteController";

    public static void newFlashbackFromNote(Context context) {
        // Requires an Activity context; the note comes back through onActivityResult with
        // REQUEST_CODE_NOTE.
        Activity act = (Activity) context;
        Intent intent = new Intent(context, NoteActivity.class);
        act.startActivityForResult(intent, REQUEST_CODE_NOTE);
    }

    /**
     * Passes the item's id, name (title) and extra (text) as a three-element array under
     * INTENT_KEY_DRAFT, so NoteActivity opens that note.
     */
    public static void newFlashbackFromNote(Context context, FlashboxItem item, Flashbox box) {
        String[] note = new String[3];
        note[0] = String.valueOf(item.getId());
        note[1] = item.getName(); //has title
        note[2] = item.getExtra(); //has text

        Activity act = (Activity) context;
        Intent intent = new Intent(context, NoteActivity.class);
        intent.putExtra(MitarenApplication.INTENT_KEY_DRAFT, note);
        act.startActivityForResult(intent, REQUEST_CODE_NOTE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        Log.d(TAG, "ResultCode: " + resultCode);
        // On OK only REQUEST_CODE_NOTE is handled. The cancel branch does not check requestCode,
        // so any cancelled request routed here is treated as a note draft and passed to
        // saveFlashbackFromNote.
        if (resultCode == Activity.RESULT_OK) { 
            switch (requestCode) {
                case REQUEST_CODE_NOTE:
                    sendFlashbackFromNote(data, context, false, null);
                    break;
                }
            } else if (resultCode == Activity.RESULT_CANCELED){
                saveFlashbackFromNote(data, context);
        }
    }

    /**
     * Expects INTENT_KEY_NOTE to hold [title, text]. Nothing is saved when both are empty. The
     * flashbox item gets its own unique id, while the Flashback is mapped under unique_id and
     * linked to the item through setFlashboxId.
     */
    public static void saveFlashbackFromNote (Intent intent, Context context) {
        String[] strArr = intent.getStringArrayExtra(MitarenApplication.INTENT_KEY_NOTE);
        // Taken before the emptiness check, so an id is consumed even when nothing is saved.
        long unique_id = getUniqueId();

        // Both elements are dereferenced, so the extra must be present and hold at least two
        // entries.
        if (!(strArr[0].equals("")) || (!(strArr[1].equals("")))) {
            MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
            Flashback flashback = new Flashback(unique_id, appState.getCurrentUser().getId());
            flashback.setSource(appState.getSourceName());
            flashback.setKind(Flashback.Kind.TEXT);
            flashback.setName(strArr[0]);
            flashback.setText(strArr[1]);

            // Add to flashbox
                
			long fb_uniqueId = getUniqueId();
			FlashboxItem flashboxItem = new FlashboxItem(fb_uniqueId, strArr[0], MitarenApplication.FLASHBOX_TYPE_NOTE, unique_id);
			flashboxItem.setExtra(strArr[1]);
			// Marks the item as a draft. Unlike the send paths, no send task is started, and the
			// Flashback is only kept in the app's flashback map.
			flashboxItem.draftFlag = true;
			appState.getFlashbox().addItem(flashboxItem, unique_id);

			// Tells flashbox listeners, through the app handler, that an item was added.
			FlashboxController.notifyDataChanged(appState.getHandler());
			flashback.setFlashboxId(fb_uniqueId);
			flashback.isShareItem = false;
			flashback.isNote = true;
			appState.addFlashbackMap(unique_id, flashback);
        }
    }

    /**
     * note[0] is the title and note[1] the content, taken from INTENT_KEY_NOTE or from strArr when
     * sharing.
     */
    public static void sendFlashbackFromNote(Intent intent, Context context, boolean isShare, String[] strArr) {
        String[] note;
        // When sharing, intent is not read, so callers pass the title and content directly in
        // strArr.
        if (!isShare) {
            note = intent.getStringArrayExtra(MitarenApplication.INTENT_KEY_NOTE);
        } else {
            note = strArr;
        }

        Log.d("TextParser", "GET TYPE NAME");
        int typeName = TextParser.getType(note[0]);
        Log.d("TextParser", "GET TYPE CONTENT");
        int typeContent = TextParser.getType(note[1]);

        
        // A type other than OTHER is sent directly. Content is checked before the title, so
        // content wins when both qualify, and the other field goes along as the second argument.
        if (typeContent != TextParser.OTHER) {
            Log.d("TextParser", "SEND FLASHBACK FROM TYPE (CONTENT): " + typeContent);
            TextParser.sendFlashbackFromType(typeContent, note[1], note[0], context, null);
            return;
        } else if (typeName != TextParser.OTHER) {
            Log.d("TextParser", "SEND FLASHBACK FROM TYPE (NAME): " + typeName);
            TextParser.sendFlashbackFromType(typeName, note[0], note[1], context, null);
            return;
        } else {
            // could contain list of links or type could be unknown
            String nameFirstUrl = "";
            String contentFirstUrl = "";
            // Reached only when neither field is a single recognized type. getNoteType classifies
            // each field again, and a result whose first element is not "text" is dispatched, with
            // content again checked before the title.
            String[] typeListName = TextParser.getNoteType(note[0]);
            String[] typeListContent = TextParser.getNoteType(note[1]);

            Log.d(TAG, "nameFirstUrl: " + nameFirstUrl);
            Log.d(TAG, "contentFirstUrl: " + contentFirstUrl);
            if (typeListContent[0] != "text") {
                TextParser.sendFlashbackFromNoteType(typeListContent, note[1], note[0], context);
            } else if (typeListName[0] != "text") { 
                TextParser.sendFlashbackFromNoteType(typeListName, note[0], note[1], context);
            } else {

                // Neither field was recognized, so a plain TEXT Flashback is sent; it is marked as
                // a note unless it came from a share.
                Flashback flashback = getFlashbackFromText(isShare, note[0], note[1], (MitarenApplication) context.getApplicationContext(), context);
                flashback.isShareItem = isShare;
                flashback.isNote = !isShare;
                startSendFlashbackTask(context, flashback);
            }
        }
    }

    public static void sendFlashbackFromWiki(String link, String sourceLink, Context context) {
        // Only the first URL in link is kept, and the source is derived from that URL.
        String wiki_link = TextParser.getFirstUrl(link);
        String wiki_source = TextParser.getSourceFromLink(wiki_link, context);

        MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
        long unique_id = getUniqueId();
        // Layout expected by getBookmarkFlashback: name, page URL, source, tag.
        String[] arrStr = {sourceLink, wiki_link, wiki_source, ""};
        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), arrStr, true);
        flashback.setType("article");

        // This overload takes no isShare flag; its int argument is the wiki icon code rather than
        // a file map id.
        long flashboxId = newFlashboxItem(sourceLink, MitarenApplication.ICON_PERM_CODE_WIKI,
                wiki_link, MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);

        startSendFlashbackTask(context, flashback);
    }

    /**
     * str_fb must hold at least four entries. The result is a BOOKMARK whose name, page URL and
     * source come from entries 1, 0 and 2 respectively, with entry 3 as an optional tag.
     */
    private static Flashback getBookmarkFlashback(long unique_id, int user_id,
            String[] str_fb, boolean isShareItem) {
        // Create a new Text Flashback
        Flashback flashback = new Flashback(unique_id, user_id);
        flashback.setKind(Flashback.Kind.BOOKMARK);
        flashback.setPageUrl(str_fb[1]);
        flashback.setName(str_fb[0]);
        flashback.setSource(str_fb[2]);

        if (str_fb[3] != "") {
            flashback.addTag(str_fb[3]);
        }

        flashback.isShareItem = isShareItem;
        return flashback;
    }

    private static Flashback getFlashbackFromText(boolean isShare, String text_name, 
            String text_content, MitarenApplication appState, Context context) {
        long unique_id = getUniqueId();

        // Create a new Text Flashback
        Flashback flashback = new Flashback(unique_id, appState.getCurrentUser().getId());
        flashback.setSource(appState.getSourceName());
        flashback.setKind(Flashback.Kind.TEXT);
        flashback.setName(text_name);
        flashback.setText(text_content);

        // Add to flashbox
        long flashboxId = newFlashboxItem(isShare, text_name,
                -1, text_content,
                MitarenApplication.FLASHBOX_TYPE_NOTE, unique_id, appState);
        // The flashbox entry was created with -1 in place of a file map id and with the text as
        // its extra; the returned id links the entry to this Flashback.
        flashback.setFlashboxId(flashboxId);
        return flashback;
    }

    public static void sendLinkFlashback(String pageURL, String sourceLink,
            Context context) {
        String source = TextParser.getSourceFromLink(pageURL, context);

        // An empty source means the URL was not recognized. The link is then sent as a plain note,
        // titled with sourceLink and holding the URL as its text.
        if (source.length() > 0) {
            Flashback flashback = getFlashbackFromChromeLink(true, pageURL, source, sourceLink, (MitarenApplication) context.getApplicationContext(), context);
            flashback.isShareItem = true;
            startSendFlashbackTask(context, flashback);
        } else {
            // default to simple/text flashback
            Flashback flashback = getFlashbackFromText(false, sourceLink, pageURL,
                    (MitarenApplication) context.getApplicationContext(), context);
            flashback.isShareItem = false;
            flashback.isNote = true;
            startSendFlashbackTask(context, flashback);

        }
    }

    public static void sendImageFromURLFlashback(String pageURL,
            String strSubject, Context context) {
        
        // Download target under /mitaren/, named after the last path segment of strSubject.
        String downloadedFileName = "/mitaren/" + getName(strSubject);
        String[] paramStrStr = {strSubject, downloadedFileName};
        UrlDownloadTask urlDownloadTask = new UrlDownloadTask(context);
        // Runs on the thread pool executor, so the download does not wait behind other AsyncTasks
        // on the default serial executor.
        urlDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramStrStr);
    }

    private static String getName(String url) {
        int index = 0;
        int prev = 0;
        
        do {
            prev = index;
            index = url.indexOf('/', index+1);
        } while (index != -1);
                
        return url.substring(prev + 1);
    }

    public static void sendChromeFlashback(String pageURL, String sourceLink, Uri uri, Context context) {
        String source = TextParser.getSourceFromLink(pageURL, context);
        // Combines the shared image with the page link: the image file is recorded under a map id,
        // while the Flashback itself is a bookmark of pageURL.
        String flashbackFilePath = UriParser.parseImageUri(context, uri, null);
        long unique_id = getUniqueId();

        MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

        int id = appState.getNewMapID();
        // getFile must resolve here, since getAbsolutePath is called on its result without a
        // check. The map id then stands for the image in the CHROME flashbox entry.
        appState.addFilepathMap(id, UriParser.getFile(flashbackFilePath, context).getAbsolutePath());


        String[] strStr = {sourceLink, pageURL, source, ""};

        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), strStr, true);
        long flashboxId = newFlashboxItem(true, pageURL, 
                id, "", MitarenApplication.FLASHBOX_TYPE_CHROME,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);

        startSendFlashbackTask(context, flashback);
    }

    public static void sendLocationFlashback(String link, String sourceLink, 
            Context context) {
        String source = "google maps";
        long unique_id = getUniqueId();

        MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

        // An empty sourceLink is replaced by the source derived from the link, and the flashbox
        // name joins both with a space.
        if (sourceLink.length() <= 0) {
            sourceLink = TextParser.getSourceFromLink(link, context);
        }

        String[] strStr = {sourceLink, link, source, ""};

        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), strStr, true);
        long flashboxId = newFlashboxItem(true, sourceLink + " " + link, 
                MitarenApplication.ICON_PERM_CODE_LOCATION, link, MitarenApplication.FLASHBOX_TYPE_BOOKMARK,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);
        startSendFlashbackTask(context, flashback);
    }

    public static void sendTextAndLinkFlashback(boolean isShare, String sourceLink, 
            String link, String comment, Context context) {


        String source = TextParser.getSourceFromLink(link, context);
        long unique_id = getUniqueId();

        MitarenApplication appState = (MitarenApplication) context.getApplicationContext();

        // Create a new Flashback
        Flashback flashback = new Flashback(unique_id, appState.getCurrentUser().getId());
        flashback.setKind(Flashback.Kind.BOOKMARK);
        flashback.setPageUrl(link);
        flashback.setSource(source);
        flashback.setComment(comment);
        flashback.setName(sourceLink);

        // Always set on the Flashback; isShare reaches only the flashbox entry, which keeps the
        // comment as its extra.
        flashback.isShareItem = true;

        // Add to flashbox

        long flashboxId = newFlashboxItem(isShare, link, 
                MitarenApplication.ICON_PERM_CODE_SHARE, comment, MitarenApplication.FLASHBOX_TYPE_SHARE,
                unique_id, appState);

        flashback.setFlashboxId(flashboxId);
        startSendFlashbackTask(context, flashback);
    }

    /**
     * isShare only reaches the flashbox item. The Flashback itself is always built as a share item.
     */
    private static Flashback getFlashbackFromChromeLink(boolean isShare, String pageURL, String source,
            String sourceLink, MitarenApplication appState,
            Context context) {

        long unique_id = getUniqueId();

        // Same fallback as sendLocationFlashback: a missing sourceLink becomes the link's derived
        // source, which is then used as the bookmark name.
        if (sourceLink.length() <= 0) {
            sourceLink = TextParser.getSourceFromLink(pageURL, context);

        }
        String[] str = {sourceLink, pageURL, source, ""};

        // Create a new Flashback
        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), str, true);
        long flashboxId = newFlashboxItem(isShare, pageURL, 
                MitarenApplication.ICON_PERM_CODE_LINK, "", MitarenApplication.FLASHBOX_TYPE_BOOKMARK,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);
        return flashback;
    }

    public static String getLinkFromShazamText(String text, String song_name) {
        // Skips the song name plus two more characters. Example: text "abc: link" with song_name
        // "abc" gives 0 + 3 + 2 = 5 and returns "link". If song_name is absent, indexOf gives -1
        // and start becomes song_name.length() + 1.
        int start = text.indexOf(song_name) + song_name.length() + 2;
        return text.substring(start);
    }

    public static Flashback getFlashbackFromShazamLink(String link, String song_name,
            MitarenApplication appState, Context context) {
        long unique_id = getUniqueId();
        String source = "shazam";
        String[] arrStr = {song_name, link, source, ""};
        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), arrStr, true);
        flashback.setType("shazam tag");
        
        // The flashbox item shows the song name and keeps the link as its extra. Unlike most
        // builders here, this method only returns the Flashback, and the caller sends it.
        long flashboxId = newFlashboxItem(true, song_name, 
                MitarenApplication.ICON_PERM_CODE_SHAZAM, link, MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);
        return flashback;

    }

    /**
     * str_fb needs five entries: the four bookmark fields, plus entry 4 as the Flashback type.
     * thumb_id is passed to the flashbox entry as its icon.
     */
    public static void sendTextShareFlashback(Context context, String[] str_fb, int thumb_id) {
        MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
        long unique_id = getUniqueId();

        Flashback flashback = getBookmarkFlashback(unique_id, appState.getCurrentUser().getId(), str_fb, true);
        flashback.setType(str_fb[4]);
        
        long flashboxId = newFlashboxItem(str_fb[0], thumb_id,
                str_fb[1], MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE,
                unique_id, appState);
        flashback.setFlashboxId(flashboxId);
        flashback.isShareItem = true;
        startSendFlashbackTask(context, flashback);
    }
}
