/*
 * Holds process-wide state for the app as its Application object, alongside shared constants for
 * item types, icon codes, status strings and intent keys. Activities and controllers inject
 * collaborators (cookie store, HTTP context, thumbnail cache, handler, adapters, notification
 * helper) through setters and read them back from anywhere, so most getters return null until the
 * matching setter has run. The current user, session and source name are loaded lazily on first
 * request through UserController and SessionManager. Static helpers convert timestamps between a
 * display format, a twelve-digit numeric database format and a cookie-expiry format.
 */
package com.mitaren.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.adapters.DropdownAdapterForEmailTextInSingIn;
import com.mitaren.android.adapters.FlashboxAdapter;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.models.AjaxUser;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.models.Thumbnail;
import com.mitaren.android.utils.NetworkUtil;
import com.mitaren.android.utils.NotificationUtil;
import com.mitaren.android.utils.SessionManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.protocol.HttpContext;

public class MitarenApplication extends Application {

	//setting code
    /****************************/
	public static final String URL_MITAREN = "http://app.example/";
	public static final String URL_SIGN_UP = URL_MITAREN + "?from=android#signup";
	public static final String URL_FORGOT_PASS = URL_MITAREN + "forgot-password";
	public static final boolean IS_DRY_RUN = false;
	/****************************/

	private final String PROP_ID = "UA-XXXXXXXX-X";
	/**
	 * Item kinds inside a flashbox; the HEAD kind marks the header item that base_flashbox is
	 * built around.
	 */
	public static final int FLASHBOX_TYPE_PIC = 1;
	public static final int FLASHBOX_TYPE_AUDIO = 2;
	public static final int FLASHBOX_TYPE_NOTE = 3;
	public static final int FLASHBOX_TYPE_BOOKMARK = 4;
	public static final int FLASHBOX_TYPE_PDF = 5;
	public static final int FLASHBOX_TYPE_HEAD = 6;
	public static final int FLASHBOX_TYPE_CHROME = 7;
	public static final int FLASHBOX_TYPE_FOOTER = 8;
	public static final int FLASHBOX_TYPE_VIDEO = 9;
	public static final int FLASHBOX_TYPE_TEXT_SHARE = 10;
	public static final int FLASHBOX_TYPE_SHARE = 11;
	
	/**
	 * Icon codes run contiguously from 0 to 23 and are the keys of ICON_MAP_STORE; BASE_ID is
	 * derived from how many of them are mapped.
	 */
	public static final int ICON_PERM_CODE_AMAZON = 0;
	public static final int ICON_PERM_CODE_AUDIO = 1;
	public static final int ICON_PERM_CODE_BEHANCE = 2;
	public static final int ICON_PERM_CODE_DRIBBBLE = 3;
	public static final int ICON_PERM_CODE_DROPBOX = 4;
	public static final int ICON_PERM_CODE_ETSY = 5;
	public static final int ICON_PERM_CODE_FLICKR = 6;
	public static final int ICON_PERM_CODE_IMDB = 7;
	public static final int ICON_PERM_CODE_INSTAGRAM = 8;
	public static final int ICON_PERM_CODE_KNPK = 9;
	public static final int ICON_PERM_CODE_LINK = 10;
	public static final int ICON_PERM_CODE_LOCATION = 11;
	public static final int ICON_PERM_CODE_PICTURE = 12;
	public static final int ICON_PERM_CODE_SHARE = 13;
	public static final int ICON_PERM_CODE_SHAZAM = 14;
	public static final int ICON_PERM_CODE_SOUNDCLOUD = 15;
	public static final int ICON_PERM_CODE_TWITTER = 16;
	public static final int ICON_PERM_CODE_VINE = 17;
	public static final int ICON_PERM_CODE_VK = 18;
	public static final int ICON_PERM_CODE_WIKI = 19;
	public static final int ICON_PERM_CODE_YOUTUBE = 20;
	public static final int ICON_PERM_CODE_FILE = 21;
	public static final int ICON_PERM_CODE_GREY = 22;
	public static final int ICON_PERM_CODE_VIDEO = 23;
	
	public static final String BLANK = "";
	
	public static final String WARNING_BAD_CREDENTIALS = "Wrong email/password combo";
	public static final String WARNING_OTHER_SIGN_IN_ERROR = "Error with connecting to server";
	
	public static final String MUSEO_100_LOC = "fonts/museo-100.ttf";
	public static final String MUSEO_100_NAME = "museo-100.ttf";
	
	public static final String FLASHBACK_STATUS_CANCEL = "Cancelled ";
	public static final String FLASHBACK_STATUS_CONNECT = "Connecting to mitaren";
	public static final String FLASHBACK_STATUS_UPLOAD = "Sending ";
	public static final String FLASHBACK_STATUS_POS = "Successfully sent ";
	public static final String FLASHBACK_STATUS_NEG = "Failed to send ";
	
	public static final int STATUS_FAILED = -1;
	
	//KEY STRINGS FOR INTENTS
	public static final String INTENT_KEY_DRAFT = "KEY19";
	public static final String INTENT_KEY_INITIAL_SET_UP = "KEY11";
	public static final String INTENT_KEY_FILE_NAME = "KEY12";
	public static final String INTENT_KEY_FILE_PATH = "KEY13";
	public static final String INTENT_KEY_NOTE = "KEY14";
	public static final String INTENT_KEY_TYPE = "KEY16";
	public static final String INTENT_KEY_FROM_SHARE = "KEY20";
	
	/**
	 * Static and shared, so every caller that takes this flashbox sees the same instance and any
	 * change made to it.
	 */
	public static Flashbox base_flashbox = new Flashbox(new FlashboxItem(-1, "header", MitarenApplication.FLASHBOX_TYPE_HEAD,-1, -1));

	public static final String HEADER_SHARE_NAME = "EMPTY SHARE BOX";
	
	/**
	 * Double-brace initialization builds an anonymous LinkedHashMap subclass filled in declaration
	 * order, mapping each icon code to its drawable resource id.
	 */
	private static final LinkedHashMap<Integer, Integer> ICON_MAP_STORE = new LinkedHashMap<Integer, Integer>() {{
		put(ICON_PERM_CODE_AMAZON,R.drawable.ic_amazon);
		put(ICON_PERM_CODE_AUDIO,R.drawable.ic_thumb_audio);
		put(ICON_PERM_CODE_BEHANCE,R.drawable.ic_behance);
		put(ICON_PERM_CODE_DRIBBBLE,R.drawable.ic_dribbble);
		put(ICON_PERM_CODE_DROPBOX,R.drawable.ic_dropbox);
		put(ICON_PERM_CODE_ETSY,R.drawable.ic_etsy);
		put(ICON_PERM_CODE_FLICKR,R.drawable.ic_flickr);
		put(ICON_PERM_CODE_IMDB,R.drawable.ic_imdb);
		put(ICON_PERM_CODE_INSTAGRAM,R.drawable.ic_instagram);
		put(ICON_PERM_CODE_KNPK,R.drawable.ic_knpk);
		put(ICON_PERM_CODE_LINK,R.drawable.ic_link);
		put(ICON_PERM_CODE_LOCATION,R.drawable.ic_location);
		put(ICON_PERM_CODE_PICTURE,R.drawable.ic_pic);
		put(ICON_PERM_CODE_SHARE,R.drawable.ic_share);
		put(ICON_PERM_CODE_SHAZAM,R.drawable.ic_shazam);
		put(ICON_PERM_CODE_SOUNDCLOUD,R.drawable.ic_soundcloud);
		put(ICON_PERM_CODE_TWITTER,R.drawable.ic_twitter);
		put(ICON_PERM_CODE_VINE,R.drawable.ic_vine_2);
		put(ICON_PERM_CODE_VK,R.drawable.ic_vk);
		put(ICON_PERM_CODE_WIKI,R.drawable.ic_wiki);
		put(ICON_PERM_CODE_YOUTUBE,R.drawable.ic_youtube);
		put(ICON_PERM_CODE_FILE,R.drawable.ic_file);
		put(ICON_PERM_CODE_GREY,R.drawable.grey_rect);
		put(ICON_PERM_CODE_VIDEO,R.drawable.ic_video);
	}};
	
	/**
	 * Returns the drawable id for a mapped code and -1 otherwise; for example getThumbId(0) gives
	 * R.drawable.ic_amazon while getThumbId(24) gives -1.
	 */
	public static int getThumbId(int perm_id) {
		return (ICON_MAP_STORE.get(perm_id) != null)? ICON_MAP_STORE.get(perm_id):-1;
	}
	
	/**
	 * Static fields initialize in textual order, so this must stay below ICON_MAP_STORE; moved
	 * above it, size() would run on a null map. With 24 entries it equals 24.
	 */
	public static final int BASE_ID = ICON_MAP_STORE.size();
	
	/*-----------------------MEMBER VARIABLES-------------------------*/
	private CookieStore cookieStore;
	/**
	 * Handed out by getInstance as the Context for calls such as GoogleAnalytics.getInstance.
	 */
	private MitarenApplication instance = this;

	private AjaxUser currentUser;
	private Flashbox flashbox;
	private String sourceName = BLANK;
	private FlashboxAdapter flashboxAdapter;
	private DropdownAdapterForEmailTextInSingIn dropdownAdapter;
	/**
	 * Starts empty and is replaced wholesale by setPastAccounts; the getter returns this live
	 * list, not a copy.
	 */
	private List<String> pastAccounts = new LinkedList<String>();
	private String version = "";
	public static String flashbackFilePath;
	
	private HomeActivity homeActivity;
	
	/*MAP FOR FILEPATH LINKING*/
	private LinkedHashMap<Integer, String> idToFilepathMap = new LinkedHashMap<Integer, String>();
	
	/*MAPS FOR CURRENTLY SENDING FLASHBACKS*/
	private LinkedHashMap<Long, Flashback> idToSendingFlashbacks = new LinkedHashMap<Long, Flashback>();
	
	public boolean inFocus = false;

	/**
	 * Clears any user so getCurrentUser reloads it, then has NetworkUtil configure its URLs from
	 * this Application.
	 */
	@Override
	public void onCreate() {
		currentUser = null;
		new NetworkUtil().setUrls(this);
	}
	
	/*------------------FILEPATH ID LINKAGE-----------------*/
	public void addFilepathMap(int filepathId, String filePath) {
		// A second put with the same id replaces the earlier path.
		idToFilepathMap.put(filepathId, filePath);
	}
	
	public String getFilepathFromId(int id) {
		return idToFilepathMap.get(id);
	}
	
	/**
	 * Scans every key for the largest, never starting below BASE_ID, so new ids stay clear of the
	 * icon codes 0 to 23. An empty map yields 25; keys 30 and 27 yield 31. The cost grows with the
	 * map, and each id is logged.
	 */
	public int getNewMapID() {

		Iterator<Integer> iterator = idToFilepathMap.keySet().iterator();
		int largest = BASE_ID;
		
		Log.d("MitarenApplication", "List of ids:");
		while(iterator.hasNext()) {
			int id = iterator.next();
			Log.d("MitarenApplication", "id: " + id);
			if (id > largest)
				largest = id;
		}
		
		return largest + 1;
	}
	
	public boolean isLaterThanHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}
	
	public boolean isLaterThanJellyBean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Holds flashbacks that are still being sent, keyed by their id.
	 */
	public void addFlashbackMap(long id, Flashback flashback) {
		idToSendingFlashbacks.put(id, flashback);
	}
	
	public Flashback getFlashbackFromId(long id) {
		return idToSendingFlashbacks.get(id);	
	}
	
	/**
	 * True whenever the id is absent, including ids that were never added, so a flashback must be
	 * added before this check means anything; removing it marks it as sent.
	 */
	public boolean flashbackHasSent(long id) {
		return !idToSendingFlashbacks.containsKey(id);	
	}
	
	public void removeFlashbackFromMap(long id) {
		idToSendingFlashbacks.remove(id);
	}
	
	/*------------------------GOOGLE ANALYTICS--------------------------*/

	
	public Tracker getTracker() {
		return  tracker;
	}
	
	/**
	 * Must run before getTracker, which returns null until then.
	 */
	public void setUpTracker() {
		tracker = GoogleAnalytics.getInstance(getInstance()).getTracker(PROP_ID);
	}
	
	private Tracker tracker;
	
	/*----------------------NOTIFICATION UTIL---------------------------*/
	private NotificationUtil notUtil;
	 
	public NotificationUtil getNotUtil() {
		return notUtil;
	}
	
	public void setNotUtil(NotificationUtil notUtil) {
		this.notUtil = notUtil;
	}
	
	
	/*------------------------HOMEACTIVITY--------------------------------*/
	public HomeActivity getHomeActivity() {
		return homeActivity;
	}
	
	
	public void setHomeActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}
	
	/**
	 * Used by the notifying setFlashbox; setHandler must supply it first.
	 */
	private Handler handler;
	
	/*------------------------LOCAL CACHE--------------------------------*/
	private LruCache<String, Thumbnail> thumbnailCache;
	
	/**
	 * Keeps an existing entry rather than overwriting it. setCache must have run first: with no
	 * cache the lookup returns null and the put is then made on a null field.
	 */
	public void addThumbnailToMemoryCache(String key, Thumbnail thumbnail) {
		if (getThumbnailFromMemCache(key) == null) {
			thumbnailCache.put(key, thumbnail);
		}
	}

	public Thumbnail getThumbnailFromMemCache(String key) {
		// Null-safe, so lookups before setCache simply miss.
		return (thumbnailCache != null)? thumbnailCache.get(key):null;
	}
		
	/*-----------------------GETTERS/SETTERS-------------------------*/	
	
	public Context getInstance() {
		return instance;
	}
	
	public void setCurrentUser(AjaxUser currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * Re-reads the package info on every call instead of caching it, falling back to an empty
	 * string when the package cannot be found.
	 */
	public String getVersion() {
		setVersion();
		return version;
	}

	public void setVersion()  {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}
	}
	
	/**
	 * Loads the user lazily through UserController.setUpUser. When that reports failure, a
	 * placeholder user with id -1 and empty strings is returned without being stored, so the next
	 * call tries loading again.
	 */
	public AjaxUser getCurrentUser() {
		boolean userIsSet = true;
		
		if (currentUser == null) {
			userIsSet = UserController.setUpUser(this);
		}
		
		return (userIsSet)? currentUser:new AjaxUser(-1, "","");
	}
	
	public boolean userIsNull() {
		// Reads the field directly and never triggers the lazy load in getCurrentUser.
		return currentUser == null;
	}
	
	private HttpContext localContext;
	
	public void setLocalContext(HttpContext hc) {
		this.localContext = hc;
	}
	
	public HttpContext getLocalContext() {
		return localContext;
	}
	
	public void setCache(LruCache<String, Thumbnail> thumbnailCache) {
		this.thumbnailCache = thumbnailCache;
	}
	
	public LruCache<String, Thumbnail> getCache() {
		return thumbnailCache;
	}
	
	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
	
	public boolean cookieStoreIsNull() {
		return cookieStore == null;
		
	}
	
	public CookieStore getCookieStore() {
		return cookieStore;
	}
	
	public void setSourceName(String sourceName) {
		// A blank name hands the choice to UserController.setSourceName; any other name is stored
		// here and also saved to the session as the device name.
		if (sourceName.equals(BLANK) || sourceName.equals(null)) {
			Log.d("mitarenAplication", "Source name: " + sourceName);
			UserController.setSourceName(this, instance);
		} else {
			this.sourceName = sourceName;
			getSession().setDeviceName(sourceName);
		}
	}
	
	public String getSourceName() {
		// The field starts as BLANK and setEmptySourceName resets it to BLANK; in that state
		// UserController.setSourceName is asked to fill it before the value is returned.
		if (sourceName == BLANK) {
			UserController.setSourceName(this, instance);
		}
		return sourceName;
	}
	
	public void setEmptySourceName() {
		sourceName = BLANK;
	}
	
	/**
	 * With notify false the flashbox is stored silently and false is returned; with notify true
	 * the result of the notifying overload is returned.
	 */
	public boolean setFlashbox(Flashbox flashbox, boolean notify) {
		boolean result = false;
		if (notify) {
			result = setFlashbox(flashbox);
		} else {
			this.flashbox = flashbox;
		}
		return result;
	}
	
	public boolean setFlashbox(Flashbox flashbox) {	
		this.flashbox = flashbox;
		// Passes the registered handler to FlashboxController.notifyDataChanged and returns its
		// result.
		return FlashboxController.notifyDataChanged(getHandler());
	}
	
	public Flashbox getFlashbox() {
		return flashbox;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setHandler(Handler handler) {
		 this.handler = handler;
	}
	
	public void setFlashboxAdapter(FlashboxAdapter adapter) {
		this.flashboxAdapter = adapter;
	}
	
	public FlashboxAdapter getFlashboxAdapter() {	
		return flashboxAdapter;
	}
	
	public List<String> getPastAccounts() {
		return pastAccounts;
	}

	public void setPastAccounts(List<String> pastAccounts) {
		this.pastAccounts = pastAccounts;
	}
	
	/**
	 * Formats the current time as dd/MM/yyyy HH:mm; Locale.ENGLISH keeps the output independent of
	 * the device locale.
	 */
	public static String getTimestamp() {
		Calendar cal = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		return df.format(cal.getTime());
	}
	
	/**
	 * Treats the long's decimal digits as yyyyMMddHHmm and rearranges them into dd/MM/yyyy HH:mm,
	 * so the twelve digits become day, month, year, hour and minute.
	 */
	public static String getTimestamp(long date) {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
		Date time = null;
		
		try {
			time = df.parse(String.valueOf(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		df =  new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		return df.format(time);
	}
	
	public static String getCookieExpiry(Date date) {
		// kk is the hour in 1 to 24, so midnight prints as 24 rather than 00; the same pattern is
		// used to parse in the overload below.
		DateFormat df =  new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.ENGLISH);
		return df.format(date);
	}
	
	/**
	 * Unlike the other date helpers, a parse failure here is thrown to the caller.
	 */
	public static Date getCookieExpiry(String date) throws ParseException {
		DateFormat df =  new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.ENGLISH);
		return df.parse(date);
	}
	
	/**
	 * Inverse of getTimestamp(long): the display string is re-encoded as the twelve digits
	 * yyyyMMddHHmm and read as a long, which fits easily since a long holds nineteen digits.
	 */
	public static long getDBTimestamp(String date) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		Date time = null;
		
		try {
			time = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		df =  new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
				
		String dbDateStr = df.format(time);
		
		return Long.parseLong(dbDateStr);
	}
	
	/**
	 * Counter that is only ever increased by the shown code, by one or by a given step.
	 */
	private int dbIndex = 0;
	
	public int getDbIndex() {
		return dbIndex;
	}
	
	public void incDBIndex() {
		 dbIndex++;
	}
	
	public void incDbIndexBy(int inc) {
		dbIndex+=inc;
	}
	
	private SessionManager session;
	
	/**
	 * Creates the SessionManager on first use; setSession can replace it afterwards.
	 */
	public SessionManager getSession() {
		if (session == null) 
			session = new SessionManager(this);
		return session;
	}
	
	public void setSession(SessionManager session) {
		this.session = session;
	}

	public DropdownAdapterForEmailTextInSingIn getDropdownAdapter() {
		return dropdownAdapter;
	}

	public void setDropdownAdapter(DropdownAdapterForEmailTextInSingIn dropdownAdapter) {
		this.dropdownAdapter = dropdownAdapter;
	}

}
