/*
 * Supplies the list rows for the flashbox held by the application object, choosing one of many row
 * layouts per position from the item's kind, its send state and whether the row is odd or even.
 * getView asks getItemViewType for a layout code, then either inflates a row through
 * getConvertView or reuses convertView when viewMatchesType accepts its root id. setTextViews then
 * fills the shared ViewHolder, and setThumbnail either sets a bundled drawable or starts a
 * BitmapWorkerTask, tracked in tasks by thumbnail id. The holder field is shared state:
 * setTextViews, setThumbnail and startBitmapTask all write through whatever holder getView or
 * setProgress assigned last, so they must run right after it is set. notifyDataSetChanged and
 * notifyDataSetInvalidated reload the flashbox and tell HomeActivity whether it is empty.
 */
package com.mitaren.android.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.async.BitmapWorkerTask;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.models.Thumbnail;

import java.util.LinkedHashMap;

/**
 * Position 0 is always the header row, and every other position is read from flashbox by that same
 * index, so list positions and flashbox indices are the same numbers and getCount counts the
 * header as part of the flashbox size.
 */
public class FlashboxAdapter extends BaseAdapter {
	private Context context;
	
	/**
	 * appState and flashbox are read in the constructor and read again on each notify call, so a
	 * flashbox replaced in the application only reaches this adapter after one of those calls.
	 */
	private MitarenApplication appState;
	private Flashbox flashbox;
	
	private LayoutInflater mInflater;
	/**
	 * Holder of the row being bound right now. getView and setProgress overwrite it on every call,
	 * and the bind helpers read it without taking it as a parameter.
	 */
	private ViewHolder holder;
	
	private static final String TAG = "FlashboxAdapter";
	
	/**
	 * Bitmap tasks keyed by thumbnail id, in insertion order. An entry is only removed when
	 * setThumbnail finds a stale cached path, so a finished task stays in the map until
	 * startBitmapTask replaces it.
	 */
	public LinkedHashMap<Integer, BitmapWorkerTask> tasks = new LinkedHashMap<Integer, BitmapWorkerTask>();
	
	/**
	 * Codes run from 1 to 23, and ListView needs every type code below getViewTypeCount, so 24
	 * leaves room for the largest, LAYOUT_FOOT. getItemViewType can also return -1, which ListView
	 * treats as a type it does not recycle.
	 */
	private static final int TYPE_MAX_COUNT = 24;
	/**
	 * Static but assigned by every constructor call, so the context of the most recently built
	 * adapter sets these colors for all instances.
	 */
	private static int COLOR_DEFAULT_TXT;
	private static int COLOR_FBKR_BLUE;
	
	/**
	 * Layout codes returned by getItemViewType and switched on by viewMatchesType, getConvertView,
	 * isSending and isSent. They must stay distinct and below TYPE_MAX_COUNT.
	 */
	private final int LAYOUT_HEAD = 10;
	private final int LAYOUT_FOOT = 23;
	private final int LAYOUT_CANCEL = 11;
	private final int LAYOUT_LARGE_SENT = 1;
	private final int LAYOUT_LARGE_SENDING = 2;
	private final int LAYOUT_LARGE_FAILED = 3;
	private final int LAYOUT_SMALL_SENT = 4;
	private final int LAYOUT_SMALL_SENDING = 5;
	private final int LAYOUT_SMALL_FAILED = 6;
	private final int LAYOUT_NO_SENT = 7;
	private final int LAYOUT_NO_SENDING = 8;
	private final int LAYOUT_NO_FAILED = 9;
	private final int LAYOUT_LARGE_SENT_ALT = 12;
	private final int LAYOUT_LARGE_SENDING_ALT = 13;
	private final int LAYOUT_LARGE_FAILED_ALT = 14;
	private final int LAYOUT_SMALL_SENT_ALT = 15;
	private final int LAYOUT_SMALL_SENDING_ALT = 16;
	private final int LAYOUT_SMALL_FAILED_ALT = 17;
	private final int LAYOUT_NO_SENT_ALT = 18;
	private final int LAYOUT_NO_SENDING_ALT = 19;
	private final int LAYOUT_NO_FAILED_ALT = 20;
	private final int LAYOUT_NO_DRAFT = 21;
	private final int LAYOUT_NO_DRAFT_ALT = 22;
	
	/**
	 * The flashbox read here may be null, which getCount turns into an empty list.
	 */
	public FlashboxAdapter(Context context) {
		appState = ((MitarenApplication)context.getApplicationContext());
		flashbox = appState.getFlashbox();
		this.context = context;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		COLOR_DEFAULT_TXT = context.getResources().getColor(R.color.flashbox_text);
		COLOR_FBKR_BLUE = context.getResources().getColor(R.color.mitaren_blue);
	}
	
    /**
     * Works out the code from row parity, then the item kind group (large, small or note), then
     * pending, draft and status. For example, a picture item at position 3 that is not pending and
     * has failed gives LAYOUT_LARGE_FAILED (3), while the same item at position 4 gives
     * LAYOUT_LARGE_FAILED_ALT (14). A null item or a kind with no case returns -1.
     */
    @Override
    public int getItemViewType (int position) {
    	int type = -1;
    	if (position == 0) {
    		type = LAYOUT_HEAD;
    	} else {
	    	FlashboxItem flashboxItem = flashbox.atIndex(position);
		    if (flashboxItem != null) {
		    	// Footer and cancelled checks come before the kind switch, so a cancelled item
		    	// shows the cancel row whatever its kind or status.
		    	if (flashboxItem.getType() == MitarenApplication.FLASHBOX_TYPE_FOOTER)
		    		return LAYOUT_FOOT;
		    	if (flashboxItem.pendingCancelledFlag)
		    		return LAYOUT_CANCEL;
		    	
		    	int flashbackType = flashboxItem.getType();
		    	int flashbackResult = flashboxItem.getStatus();
		    	boolean flashbackPending = flashboxItem.pendingFlashbackFlag;
		    	
		    	// Odd rows use the normal layouts, even rows the alternate ones
		    	if(position%2 == 1) {
		    		switch (flashbackType) {
		    			case MitarenApplication.FLASHBOX_TYPE_PIC: case MitarenApplication.FLASHBOX_TYPE_AUDIO:
		    			case MitarenApplication.FLASHBOX_TYPE_CHROME: case MitarenApplication.FLASHBOX_TYPE_VIDEO:
		    			case MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE:
		    				// A pending flag wins over any status. Any status other than sent or failed
		    				// is drawn as sending.
		    				if (flashbackPending)
		    					type = LAYOUT_LARGE_SENDING;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_LARGE_SENT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_LARGE_FAILED;
		    				else
		    					type = LAYOUT_LARGE_SENDING;
		    				break;
		    			case MitarenApplication.FLASHBOX_TYPE_BOOKMARK: case MitarenApplication.FLASHBOX_TYPE_PDF:
		    			case MitarenApplication.FLASHBOX_TYPE_SHARE:
		    				if (flashbackPending)
		    					type = LAYOUT_SMALL_SENDING;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_SMALL_SENT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_SMALL_FAILED;
		    				else
		    					type = LAYOUT_SMALL_SENDING;
		    				break;
		    			case MitarenApplication.FLASHBOX_TYPE_NOTE:
		    				// Only notes have a draft layout. Draft is checked after pending but
		    				// before status.
		    				if (flashboxItem.pendingFlashbackFlag)
		    					type = LAYOUT_NO_SENDING;
		    				else if (flashboxItem.draftFlag)
		    					type = LAYOUT_NO_DRAFT;
		    				else if (flashboxItem.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_NO_SENT;
		    				else if (flashboxItem.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_NO_FAILED;
		    				else
		    					type = LAYOUT_NO_SENDING;
		    				break;
		    		}
		    	} else {
		    		switch (flashbackType) {
		    			case MitarenApplication.FLASHBOX_TYPE_PIC: case MitarenApplication.FLASHBOX_TYPE_AUDIO:
		    			case MitarenApplication.FLASHBOX_TYPE_CHROME: case MitarenApplication.FLASHBOX_TYPE_VIDEO:
		    			case MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE:
		    				if (flashbackPending)
		    					type = LAYOUT_LARGE_SENDING_ALT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_LARGE_SENT_ALT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_LARGE_FAILED_ALT;
		    				else
		    					type = LAYOUT_LARGE_SENDING_ALT;
		    				break;
		    			case MitarenApplication.FLASHBOX_TYPE_BOOKMARK: case MitarenApplication.FLASHBOX_TYPE_PDF:
		    			case MitarenApplication.FLASHBOX_TYPE_SHARE:
		    				if (flashbackPending)
		    					type = LAYOUT_SMALL_SENDING_ALT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_SMALL_SENT_ALT;
		    				else if (flashbackResult == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_SMALL_FAILED_ALT;
		    				else
		    					type = LAYOUT_SMALL_SENDING_ALT;
		    				break;
		    			case MitarenApplication.FLASHBOX_TYPE_NOTE:
		    				if (flashboxItem.pendingFlashbackFlag)
		    					type = LAYOUT_NO_SENDING_ALT;
		    				else if (flashboxItem.draftFlag)
		    					type = LAYOUT_NO_DRAFT_ALT;
		    				else if (flashboxItem.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_SENT)
		    					type = LAYOUT_NO_SENT_ALT;
		    				else if (flashboxItem.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
		    					type = LAYOUT_NO_FAILED_ALT;
		    				else
		    					type = LAYOUT_NO_SENDING_ALT;
		    				break;
		    		}
		    	}
		    }
    	}
    	return type;
    }
    
    /**
     * Checks that a recycled row's root id is the one the layout for this code declares. Any code
     * without a case here, including LAYOUT_FOOT and -1, gives false, so getView inflates a fresh
     * row for it.
     */
    private boolean viewMatchesType(int type, int id) {
    	boolean matches = true;
    	
    	switch (type) {
    	case LAYOUT_CANCEL:
    		if (id != R.id.cancelled)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_SENT:
    		if (id != R.id.half_thumb)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_SENT_ALT:
    		if (id != R.id.half_thumb_alt)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_FAILED:
    		if (id != R.id.half_thumb_failed)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_FAILED_ALT:
    		if (id != R.id.half_thumb_failed_alt)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_SENDING:
    		if (id != R.id.half_thumb_sending)
    			matches = false;
    		break;
    	case LAYOUT_LARGE_SENDING_ALT:
    		if (id != R.id.half_thumb_sending_alt)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_SENT:
    		if (id != R.id.small_thumb)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_SENT_ALT:
    		if (id != R.id.small_thumb_alt)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_FAILED:
    		if (id != R.id.small_thumb_failed)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_FAILED_ALT:
    		if (id != R.id.small_thumb_failed_alt)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_SENDING:
    		if (id != R.id.small_thumb_sending)
    			matches = false;
    		break;
    	case LAYOUT_SMALL_SENDING_ALT:
    		if (id != R.id.small_thumb_sending_alt)
    			matches = false;
    		break;
    	case LAYOUT_NO_SENT:
    		if (id != R.id.no_thumb)
    			matches = false;
    		break;
    	case LAYOUT_NO_SENT_ALT:
    		if (id != R.id.no_thumb_alt)
    			matches = false;
    		break;
    	case LAYOUT_NO_FAILED:
    		if (id != R.id.no_thumb_failed)
    			matches = false;
    		break;
    	case LAYOUT_NO_FAILED_ALT:
    		if (id != R.id.no_thumb_failed_alt)
    			matches = false;
    		break;
    	case LAYOUT_NO_SENDING:
    		if (id != R.id.no_thumb_sending)
    			matches = false;
    		break;
    	case LAYOUT_NO_SENDING_ALT:
    		if (id != R.id.no_thumb_sending_alt)
    			matches = false;
    		break;
    	case LAYOUT_NO_DRAFT:
    		if (id != R.id.no_thumb_draft)
    			matches = false;
    		break;
    	case LAYOUT_NO_DRAFT_ALT:
    		if (id != R.id.no_thumb_draft_alt)
    			matches = false;
    		break;
    	case LAYOUT_HEAD:
    		if (id != R.id.header)
    			matches = false;
    		break;
    	default:
    		matches = false;
    		break;
    	}
    	
    	return matches;
    }

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// With no flashbox the count is 0, so ListView draws nothing, not even the header.
		return (flashbox==null) ? 0 : flashbox.getSize();
	}

	@Override
	public FlashboxItem getItem(int i) {
		// Reads the flashbox directly, so it depends on flashbox being set, as it is whenever
		// getCount returned more than zero.
		return flashbox.atIndex(i);
	}

	@Override
	public long getItemId(int i) {
		return flashbox.atIndex(i).getId();
	}
	
	/**
	 * Builds note rows only. Codes outside the note set return null, and getConvertView passes
	 * only note codes here.
	 */
	private View getNoThumbnailConvertView(int layoutType, ViewGroup lv) {
		View convertView = null;
		switch (layoutType) {
		case LAYOUT_NO_DRAFT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_draft, lv, false);
			break;
		case LAYOUT_NO_DRAFT_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_draft_alt, lv, false);
			break;
		case LAYOUT_NO_SENT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail, lv, false);
			break;
		case LAYOUT_NO_SENT_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_alt, lv, false);
			break;
		case LAYOUT_NO_FAILED:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_failed, lv, false);
			break;
		case LAYOUT_NO_FAILED_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_failed_alt, lv, false);
			break;
		case LAYOUT_NO_SENDING:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_sending, lv, false);
			break;
		case LAYOUT_NO_SENDING_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_no_thumbnail_sending_alt, lv, false);
			break;
		}
		return convertView;
	}
	
	/**
	 * Each row layout is expected to use these shared child ids. A view missing from a layout
	 * leaves its field null, which later steps check for tv_timestamp and tv_progress.
	 */
	private void setHolder(View convertView) {
		holder.tv_name = (TextView) convertView.findViewById(R.id.name);
		holder.tv_content = (TextView) convertView.findViewById(R.id.content);
		holder.tv_progress  = (TextView) convertView.findViewById(R.id.progress);
		holder.tv_timestamp = (TextView) convertView.findViewById(R.id.timestamp);
		holder.iv_thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
	}
	
	private View getSmallThumbnailConvertView(int layoutType, ViewGroup lv) {
		View convertView = null;
		
		switch (layoutType) {
		case LAYOUT_SMALL_SENT:
			convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail, lv, false);
			break;
		case LAYOUT_SMALL_SENT_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail_alt, lv, false);
			break;
		case LAYOUT_SMALL_FAILED:
			convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail_failed, lv, false);
			break;
		case LAYOUT_SMALL_FAILED_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail_failed_alt, lv, false);
			break;
		case LAYOUT_SMALL_SENDING:
    		convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail_sending, lv, false);
			break;
		case LAYOUT_SMALL_SENDING_ALT:
    		convertView = mInflater.inflate(R.layout.flashbox_small_thumbnail_sending_alt, lv, false);
			break;
		}
		return convertView;
	}
	
	private View getHalfThumbnailConvertView(int layoutType, ViewGroup lv) {
		View convertView = null;
		
		switch (layoutType) {
		case LAYOUT_LARGE_SENT:
			convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail, lv, false);
			break;
		case LAYOUT_LARGE_SENT_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail_alt, lv, false);
			break;
		case LAYOUT_LARGE_FAILED:
			convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail_failed, lv, false);
			break;
		case LAYOUT_LARGE_FAILED_ALT:
			convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail_failed_alt, lv, false);
			break;
		case LAYOUT_LARGE_SENDING:
    		convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail_sending, lv, false);
			break;
		case LAYOUT_LARGE_SENDING_ALT:
    		convertView = mInflater.inflate(R.layout.flashbox_half_thumbnail_sending_alt, lv, false);
			break;
		}
		return convertView;
	}
	
	/**
	 * Sends each code to its group's inflater. Any other code, such as -1, gets the flashbox_error
	 * row.
	 */
	private View getConvertView(int layoutType, ViewGroup lv) {
		View convertView = null;
		
		switch (layoutType) {
		case LAYOUT_LARGE_SENT: case LAYOUT_LARGE_SENT_ALT: case LAYOUT_LARGE_FAILED:
		case LAYOUT_LARGE_SENDING: case LAYOUT_LARGE_SENDING_ALT: case LAYOUT_LARGE_FAILED_ALT:
			convertView = getHalfThumbnailConvertView(layoutType, lv);
			break;
		case LAYOUT_SMALL_FAILED: case LAYOUT_SMALL_FAILED_ALT: case LAYOUT_SMALL_SENT:
		case LAYOUT_SMALL_SENT_ALT: case LAYOUT_SMALL_SENDING: case LAYOUT_SMALL_SENDING_ALT:
			convertView = getSmallThumbnailConvertView(layoutType, lv);
			break;
		case LAYOUT_NO_DRAFT: case LAYOUT_NO_DRAFT_ALT: case LAYOUT_NO_SENT: case LAYOUT_NO_FAILED:
		case LAYOUT_NO_SENDING: case LAYOUT_NO_SENT_ALT: case LAYOUT_NO_FAILED_ALT: case LAYOUT_NO_SENDING_ALT:
			convertView = getNoThumbnailConvertView(layoutType, lv);
			break;
		default:
			convertView = mInflater.inflate(R.layout.flashbox_error, lv, false);
			break;
		}
		return convertView;
	}
	
	/**
	 * Pads single digits so one- and two-digit values line up: 7 gives " 7%", 42 gives "42%". It
	 * only writes when the position's layout is a sending one. It also reassigns the shared
	 * holder, so it must not run between a getView's holder assignment and its bind.
	 */
	public void setProgress(View convertView, int prog, int pos, ListView lv) {
		String strProg;
		if (prog<10)
			strProg = " " + prog + "%";
		else
			strProg = prog + "%";
		int layoutType = getItemViewType(pos);
		if (isSending(layoutType) && (convertView!=null)) {
			// Reads the holder that getView stored under the same tag key. If the row has no
			// holder, or the holder lacks the progress view, the view is looked up again.
			holder = (ViewHolder) convertView.getTag(-1);
			if (holder == null) {
				Log.d(TAG, "Holder is null...");
				holder = new ViewHolder();
				holder.tv_progress = (TextView) convertView.findViewById(R.id.progress);
			} else if (holder.tv_progress == null) {
				Log.d(TAG, "TV is null");
				holder.tv_progress = (TextView) convertView.findViewById(R.id.progress);
			}
			if (holder.tv_progress != null)
				holder.tv_progress.setText(strProg);
		}
	}
	
	/**
	 * Binds the image for one item into holder.iv_thumbnail. Cached bitmaps are used only when
	 * their path is still current. Otherwise a decode task is started, and it draws into the same
	 * image view later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setThumbnail(View convertView, FlashboxItem flashboxItem) {
		int thumbId = flashboxItem.getThumbnailResId();
		int type = flashboxItem.getType();
		
		// Pictures, audio, Chrome shares, videos and text shares load a bitmap when getThumbId has
		// no drawable for the id and the file was found. All other types always use a bundled
		// drawable.
		switch (type) {
			case MitarenApplication.FLASHBOX_TYPE_PIC: case MitarenApplication.FLASHBOX_TYPE_AUDIO:
			case MitarenApplication.FLASHBOX_TYPE_CHROME: case MitarenApplication.FLASHBOX_TYPE_VIDEO:
			case MitarenApplication.FLASHBOX_TYPE_TEXT_SHARE:
				// isIconThumb is true when getThumbId maps the id to no drawable, which here means
				// the id names a file-backed thumbnail to decode.
				if (isIconThumb(thumbId) && !flashboxItem.fileNotFound) {
					Log.d("Bitmap Tracking", "Thumbnail needed: "+flashboxItem.getTimestamp());
					String sId = String.valueOf(thumbId);
					Thumbnail thumb = appState.getThumbnailFromMemCache(sId);
					if (thumb != null) {
						Log.d("Bitmap Tracking", "Found in cache: "+flashboxItem.getTimestamp());
						// A cache hit is used only when its stored path equals the id's current
						// file path. Otherwise the cached bitmap is stale, so the old task entry
						// is dropped and startBitmapTask builds a new one.
						if (thumb.getPath().equals(appState.getFilepathFromId(thumbId))) {
							flashboxItem.thumbDrawn = true;
							holder.iv_thumbnail.setImageBitmap(thumb.getBitmap());
						} else {
							tasks.remove(thumbId);
							startBitmapTask(thumbId, flashboxItem);
						}
					} else {
						Log.d("Bitmap Tracking", "Not found in cache: "+flashboxItem.getTimestamp());
						startBitmapTask(thumbId, flashboxItem);
					}
				} else if (flashboxItem.fileNotFound)
					holder.iv_thumbnail.setImageResource(R.drawable.grey_rect);
				else {
					// ICON LAYOUT, UPDATE SO ID IS NOT -1
					flashboxItem.thumbDrawn = true;
					int id = MitarenApplication.getThumbId(thumbId);
					// Same grey icon fallback as the default branch below, applied to file-type
					// items whose id does resolve to a bundled drawable path.
					if (id == -1) {
						flashboxItem.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_GREY);
						id = MitarenApplication.getThumbId(flashboxItem.getThumbnailResId());
					}
					Drawable image = context.getResources().getDrawable(id);
					holder.iv_thumbnail.setImageDrawable(image);
				}
				break;
			default:
				flashboxItem.thumbDrawn = true;
				int id = MitarenApplication.getThumbId(thumbId);
				// When no drawable maps to the id, the item is rewritten to the grey icon code, so
				// this bind and later ones resolve to that fallback.
				if (id == -1) {
					flashboxItem.setThumbnailResId(MitarenApplication.ICON_PERM_CODE_GREY);
					id = MitarenApplication.getThumbId(flashboxItem.getThumbnailResId());
				}
				Drawable image = context.getResources().getDrawable(id);
				holder.iv_thumbnail.setImageDrawable(image);
				break;
		}
	}
	
	/**
	 * Returns true when getThumbId has no bundled drawable for the id (it returns -1).
	 * setThumbnail uses that case to load a decoded bitmap instead.
	 */
	private boolean isIconThumb(int thumbId) {
		return (MitarenApplication.getThumbId(thumbId)==-1);
	}
	
	/**
	 * Shows the grey placeholder first, so a reused row never keeps the previous item's image
	 * while decoding. The task is given holder.iv_thumbnail, the image view of the row being
	 * bound.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startBitmapTask(int thumbId, FlashboxItem flashboxItem) {
		holder.iv_thumbnail.setImageResource(R.drawable.grey_rect);
		Log.d("Bitmap Tracking", "Reached startBitmapTask: "+flashboxItem.getTimestamp());
		// A new task is made when none exists for this id or the stored one has finished, since an
		// AsyncTask can only be executed once.
		if (!tasks.containsKey(thumbId) || tasks.get(thumbId).getStatus().equals(AsyncTask.Status.FINISHED)) {
			tasks.put(thumbId, new BitmapWorkerTask(appState, holder.iv_thumbnail, flashboxItem.getFlashbackId(), flashboxItem.getId(), (flashboxItem.getType()==MitarenApplication.FLASHBOX_TYPE_AUDIO)));
		}
		// An existing entry that has not finished is reused rather than rebuilt. A finished one,
		// or removing the map entry as setThumbnail does on a path mismatch, creates a new
		// BitmapWorkerTask for that thumbId.
		// The thread pool executor lets several thumbnails decode in parallel and needs Honeycomb.
		if (!tasks.get(thumbId).getStatus().equals(AsyncTask.Status.RUNNING))
			tasks.get(thumbId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbId);
	}
	
	/**
	 * Fills one row after setHolder refreshes the shared holder: the timestamp on sent layouts,
	 * the note body, the thumbnail, clearing progress for pending items, then the name and its
	 * color.
	 */
	private void setTextViews(View convertView, int flashboxType, int pos, FlashboxItem flashboxItem) {
		setHolder(convertView);
		int layoutType = getItemViewType(pos);
		if (isSent(layoutType)) {
			Log.d(TAG, "IS SENT");
			if (holder.tv_timestamp == null)
				holder.tv_timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			Log.d(TAG, "Timestamp: "+holder.tv_timestamp);
			// Only sent layouts show a timestamp. Sending, failed and draft rows leave that view
			// untouched.
			holder.tv_timestamp.setText(flashboxItem.getTimestamp());
		}
		else
			Log.d(TAG, "ELSE layout type: "+layoutType);
		if (flashboxType == MitarenApplication.FLASHBOX_TYPE_NOTE)
			holder.tv_content.setText(flashboxItem.getExtra());
    	// A thumbnail resource id of -1 skips setThumbnail, so the image view keeps whatever the
    	// inflated or reused row already had.
    	if (flashboxItem.getThumbnailResId() != -1) {
			setThumbnail(convertView, flashboxItem);
    	}
    	if (flashboxItem.pendingFlashbackFlag && holder.tv_progress!=null)
    		holder.tv_progress.setText("");
    	String flashName = flashboxItem.getName();
    	int color = COLOR_DEFAULT_TXT;
    	// A name matching Android's web URL pattern, such as "example.com", is drawn in the blue
    	// color. Any other name uses the default text color.
    	if (Patterns.WEB_URL.matcher(flashName).matches()) {
    		color = COLOR_FBKR_BLUE;
    	}
    	if (flashboxType != MitarenApplication.FLASHBOX_TYPE_NOTE)
    		flashName = flashName.replace(" ", "\u00A0");
		holder.tv_name.setText(flashName);
		holder.tv_name.setTextColor(color);
	}
	
	/**
	 * True for the six sending codes. Draft, failed, sent, cancel, header and footer codes give
	 * false.
	 */
	private boolean isSending(int layout) {
		boolean matches = false;
		switch (layout) {
		case LAYOUT_SMALL_SENDING: case LAYOUT_SMALL_SENDING_ALT: case LAYOUT_LARGE_SENDING:
		case LAYOUT_LARGE_SENDING_ALT: case LAYOUT_NO_SENDING: case LAYOUT_NO_SENDING_ALT:
    		matches = true;
			break;
		}
		return matches;
	}
	
	/**
	 * True for the six sent codes. Every other code, including drafts and -1, gives false.
	 */
	private boolean isSent(int layout) {
		boolean matches = false;
		switch (layout) {
		case LAYOUT_NO_SENT: case LAYOUT_NO_SENT_ALT: case LAYOUT_LARGE_SENT:
		case LAYOUT_LARGE_SENT_ALT: case LAYOUT_SMALL_SENT: case LAYOUT_SMALL_SENT_ALT:
    		matches = true;
			break;
		}
		return matches;
	}
	
	@Override
	public void notifyDataSetChanged() {
		appState = ((MitarenApplication)context.getApplicationContext());
		flashbox = appState.getFlashbox();
		Log.d(TAG, "NOTIFY");
		Log.d("Bitmap Tracking", "NOTIFY");
		HomeActivity ha = appState.getHomeActivity();
		if (ha != null && flashbox != null) {
			if (flashbox.isEmpty())
				ha.hasEmptyFlashbox();
			else
				ha.notEmptyFlashbox();
		} else if (ha!=null && flashbox==null)
			ha.hasEmptyFlashbox();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		// Reloads the flashbox the same way before the invalidation reaches ListView.
		appState = ((MitarenApplication)context.getApplicationContext());
		flashbox = appState.getFlashbox();
		Log.d(TAG, "NOTIFY");
		HomeActivity ha = appState.getHomeActivity();
		if (ha != null) {
			// Position 0 is always the header row, so a count of 1 means no items are shown; with
			// no flashbox the count is 0.
			if (getCount() <= 1)
				ha.hasEmptyFlashbox();
			else
				ha.notEmptyFlashbox();
		}
		super.notifyDataSetInvalidated();
	}
	
	/**
	 * Always inflates a new row and ignores the passed convertView. The status is read from the
	 * flashbox by item id, not from the item object.
	 */
	private View getCancelView(View convertView, ViewGroup parent, int position) {
		convertView = mInflater.inflate(R.layout.flashbox_cancelled, parent, false);
		FlashboxItem flashboxItem = flashbox.atIndex(position);
		int status = flashbox.getStatus(flashboxItem.getId());
		TextView tv_message = (TextView) convertView.findViewById(R.id.name);
		TextView tv_resend = (TextView) convertView.findViewById(R.id.resend);
		// A sent item gets the deleted and undo texts. Every other status gets the cancel and
		// resend texts.
		if (status == Flashbox.FLASHBOX_STATUS_TYPE_SENT) {
			tv_message.setText(R.string.deleted_name_text);
			tv_resend.setText(R.string.deleted_undo_text);
		} else {
			tv_message.setText(R.string.cancelUndo);
			tv_resend.setText(R.string.resend);
		}
		return convertView;
	}
	
    @SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "GETVIEW");
    	int layoutType = getItemViewType(position);
    	if (layoutType == LAYOUT_HEAD)
    		convertView = mInflater.inflate(R.layout.flashbox_header, parent, false);
    	else if (layoutType == LAYOUT_FOOT) {
    		convertView = mInflater.inflate(R.layout.flashbox_footer, parent, false);
    	} else if (layoutType == LAYOUT_CANCEL)
			convertView = getCancelView(convertView, parent, position);
    	else {
    		FlashboxItem flashboxItem = flashbox.atIndex(position);
    		if (convertView == null || flashboxItem.notifyNew) {
    			Log.d(TAG, "NULL CONVERTVIEW");
    			flashboxItem.notifyNew = false;
    			holder = new ViewHolder();
    			convertView = getConvertView(layoutType, parent);
    			convertView.setTag(-1, holder);
    		} else if (!viewMatchesType(layoutType, convertView.getId())) {
    			holder = new ViewHolder();
    			convertView = getConvertView(layoutType, parent);
    			convertView.setTag(-1, holder);
    		} else {
    			Log.d(TAG, "Get viewholder from tag");
    			// On reuse, the holder comes from the row's tag under key -1, where it was stored
    			// when the row was inflated.
    			holder = (ViewHolder) convertView.getTag(-1);
    			Log.d(TAG, "holder: "+holder);
    		}
    		
    		if (convertView.getId()!=R.layout.flashbox_error) {
    			setTextViews(convertView, flashboxItem.getType(), position, flashboxItem);
    		}
    	}
		return convertView;
	}
    
    /**
     * Child views of one row, stored on the row under tag key -1. setHolder refills its fields on
     * each bind.
     */
    private static class ViewHolder {
		public TextView tv_name;
		public TextView tv_content;
		public TextView tv_progress;
		public TextView tv_timestamp;
		public ImageView iv_thumbnail;
	}
}
