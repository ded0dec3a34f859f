/*
 * Sorts shared text into site-specific categories with regular expressions and turns each into a
 * flashback sent through FlashbackTextController. parse is the entry point: it either hands
 * stream-backed shares to the Chrome path or asks getType for one of the int type codes, and
 * sendFlashbackFromType switches on that code. Most branches build a five-slot array laid out as
 * the I_ constants name it (name, link, source, tag, type), filling the name from the subject or
 * from a site-specific extractor below. Text that matches no site falls through to getNoteType,
 * which picks plain text, location or text-with-link from the first web URL. All state is static
 * and read-only: compiled patterns, the extension map and a few marker strings.
 */
package com.mitaren.android.controllers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.models.Flashback;
import com.mitaren.android.utils.AnalyticsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static, so the methods may be called from anywhere
 * without setup.
 */
public class TextParser {
	
	public static String TAG = "TextParser";
	
	/**
	 * Type codes returned by getType and used as the case labels of sendFlashbackFromType.
	 */
	public static final int TWEET = 0;
	public static final int DROPBOX = 1;
	public static final int INSTAGRAM = 2;
	public static final int SHAZAM = 3;
	public static final int URL = 4;
	public static final int YOUTUBE = 5;
	public static final int OTHER = 6;
	public static final int TWITTER_USER = 7;
	public static final int VINE = 8;
	public static final int IMAGE_URL = 9;
	public static final int WIKI = 10;
	public static final int DRIBBLE = 11;
	public static final int IMDB = 12;
	public static final int KNPK = 13;
	public static final int ETSY = 14;
	public static final int BEHANCE = 15;
	public static final int SCLOUD = 16;
	public static final int AMAZON = 17;
	public static final int FLICKR = 18;
	public static final int VK = 19;
	
	/**
	 * Slot positions in the five-element arrays built by sendFlashbackFromType, for example slot 1
	 * holds the link and slot 3 the handle or tag.
	 */
	public static final int I_NAME = 0;
	public static final int I_LINK = 1;
	public static final int I_SOURCE = 2;
	public static final int I_TAG = 3;
	public static final int I_TYPE = 4;
	
	/**
	 * Kinds placed in slot 0 by getNoteType; sendFlashbackFromNoteType compares slot 0 to these
	 * exact objects with ==, so arrays passed to it must carry these constants.
	 */
	public static final String TEXT = "text";
	public static final String URL_AND_TEXT = "url and text";
	public static final String LOCATION = "location";
	
	/**
	 * Only the key set is read, and every value is IMAGE; a text ending in "." plus any key counts
	 * as an image link in getType and keeps parse off the Chrome path. The match is
	 * case-sensitive, so ".JPG" does not count.
	 */
	private static final Map<String, Flashback.Kind> EXTENSION_KIND_MAP = new HashMap<String, Flashback.Kind>() {{
		put("ai", Flashback.Kind.IMAGE);
		put("bmp", Flashback.Kind.IMAGE);
		put("cb7", Flashback.Kind.IMAGE);
		put("cba", Flashback.Kind.IMAGE);
		put("cbr", Flashback.Kind.IMAGE);
		put("cbt", Flashback.Kind.IMAGE);
		put("cbz", Flashback.Kind.IMAGE);
		put("cmx", Flashback.Kind.IMAGE);
		put("dcr", Flashback.Kind.IMAGE);
		put("dib", Flashback.Kind.IMAGE);
		put("djv", Flashback.Kind.IMAGE);
		put("djvu", Flashback.Kind.IMAGE);
		put("emf", Flashback.Kind.IMAGE);
		put("emz", Flashback.Kind.IMAGE);
		put("eps", Flashback.Kind.IMAGE);
		put("gif", Flashback.Kind.IMAGE);
		put("ico", Flashback.Kind.IMAGE);
		put("jpe", Flashback.Kind.IMAGE);
		put("jpeg", Flashback.Kind.IMAGE);
		put("jpg", Flashback.Kind.IMAGE);
		put("mdi", Flashback.Kind.IMAGE);
		put("mng", Flashback.Kind.IMAGE);
		put("odi", Flashback.Kind.IMAGE);
		put("otf", Flashback.Kind.IMAGE);
		put("otg", Flashback.Kind.IMAGE);
		put("oti", Flashback.Kind.IMAGE);
		put("pbm", Flashback.Kind.IMAGE);
		put("pct", Flashback.Kind.IMAGE);
		put("pcx", Flashback.Kind.IMAGE);
		put("pfa", Flashback.Kind.IMAGE);
		put("pfb", Flashback.Kind.IMAGE);
		put("pfm", Flashback.Kind.IMAGE);
		put("pfr", Flashback.Kind.IMAGE);
		put("pgm", Flashback.Kind.IMAGE);
		put("pic", Flashback.Kind.IMAGE);
		put("pict", Flashback.Kind.IMAGE);
		put("png", Flashback.Kind.IMAGE);
		put("pnm", Flashback.Kind.IMAGE);
		put("ppm", Flashback.Kind.IMAGE);
		put("psb", Flashback.Kind.IMAGE);
		put("psd", Flashback.Kind.IMAGE);
		put("qti", Flashback.Kind.IMAGE);
		put("qtif", Flashback.Kind.IMAGE);
		put("rgb", Flashback.Kind.IMAGE);
		put("rif", Flashback.Kind.IMAGE);
		put("sid", Flashback.Kind.IMAGE);
		put("svg", Flashback.Kind.IMAGE);
		put("svgz", Flashback.Kind.IMAGE);
		put("tga", Flashback.Kind.IMAGE);
		put("tif", Flashback.Kind.IMAGE);
		put("tiff", Flashback.Kind.IMAGE);
		put("ttf", Flashback.Kind.IMAGE);
		put("webp", Flashback.Kind.IMAGE);
		put("woff", Flashback.Kind.IMAGE);
		put("xar", Flashback.Kind.IMAGE);
	}};
	
	/**
	 * Both are the platform WEB_URL pattern; urlPattern is used with matches() to test whether the
	 * whole text is one URL and with find() to locate the first URL.
	 */
	public static Pattern urlPattern = Patterns.WEB_URL;
	public static Pattern imageUrlPattern = Patterns.WEB_URL;
	private static Pattern tweetUrlPattern1 = Pattern.compile("^https\\://twitter\\.com/( )*(.)+/status/( )*[0-9]+$");
	/**
	 * Built by appending tweetUrlPattern1's regex source to the share-message prefix.
	 */
	private static Pattern tweetPattern = Pattern.compile("^Check out @[^ ]+'s Tweet\\: " + tweetUrlPattern1);
	private static Pattern vineUrlPattern1 = Pattern.compile("https\\://vine\\.co/v/[A-Za-z0-9]+$");
	private static Pattern vinePattern = Pattern.compile("^Check out (.)+'s post on Vine!\n" + vineUrlPattern1);
	private static Pattern dropboxPattern = Pattern.compile("^https\\://(?:db\\.tt|www\\.dropbox\\.com)/\\S+$");
	private static Pattern instagramPattern = Pattern.compile("^http\\://instagram\\.com/\\S+$");
	/**
	 * Used only in getNoteType against the first URL; both forms are plain http.
	 */
	private static Pattern locationPattern1 = Pattern.compile("^http\\://goo\\.gl/maps/\\S+$");
	private static Pattern locationPattern2 = Pattern.compile("^http\\://maps\\.google\\.com/\\S+$");
	/**
	 * Not anchored at the start and used with find(), so the Shazam link may follow any text but
	 * must end it.
	 */
	private static Pattern shazamUrlPattern1 = Pattern.compile("http\\://shz\\.am/[A-Za-z0-9]+$");
	private static Pattern shazamUrlPattern2 = Pattern.compile("http\\://www\\.shazam\\.com/discover/track/[A-Za-z0-9]+$");
	private static Pattern youtubePattern = Pattern.compile("^.+?: http://youtu\\.be/.+$");
	
	private static Pattern youtubeUrlPattern1 = Pattern.compile("^http://youtu\\.be/.+$");
	private static Pattern youtubeUrlPattern2 = Pattern.compile("^https?://www.youtube.com/watch\\?.*?v=(.*?)(?:[&#].*)?$");
    private static Pattern youtubeUrlPattern3 = Pattern.compile("^https?://m.youtube.com/watch\\?.*?v=(.*?)(?:[&#].*)?$");
    private static Pattern wikipediaUrlPattern = Pattern.compile("https?://\\w\\w\\.(m\\.)?wikipedia\\.org/wiki/.+");
    /**
     * Title (tt plus digits) and person (nm plus digits) pages, plus the share-redirect forms
     * under imdb.com/rg/an_share.
     */
    private static Pattern imdbUrlPattern1 = Pattern.compile("http\\://www\\.imdb\\.com/title/tt\\d+/?");
	private static Pattern imdbUrlPattern2 = Pattern.compile("http\\://www\\.imdb\\.com/name/nm\\d+/?");
	private static Pattern imdbUrlPattern3 = Pattern.compile("http\\://imdb\\.com/rg/an\\_share/title/title/tt\\d+/?");
	private static Pattern imdbUrlPattern4 = Pattern.compile("http\\://imdb\\.com/rg/an\\_share/name/name/nm\\d+/?");
	/**
	 * Film and person pages, each also in the "/fb/" form.
	 */
	private static Pattern kinopoiskUrlPattern1 = Pattern.compile("http://www\\.kinopoisk\\.ru/film/\\d+/?$");
	private static Pattern kinopoiskUrlPattern2 = Pattern.compile("http://www\\.kinopoisk\\.ru/film/\\d+/fb/1?");
	private static Pattern kinopoiskUrlPattern3 = Pattern.compile("http://www\\.kinopoisk\\.ru/name/\\d+/?$");
	private static Pattern kinopoiskUrlPattern4 = Pattern.compile("http://www\\.kinopoisk\\.ru/name/\\d+/fb/1?");
	private static Pattern soundcloudUrlPattern = Pattern.compile("https?://(?:m\\.)?soundcloud\\.com/.+");
	private static Pattern etsyUrlPattern = Pattern.compile("https?://www\\.etsy\\.com/(\\w\\w/)?listing/\\d+");
	private static Pattern behanceUrlPattern1 = Pattern.compile("https?://www\\.behance\\.net/.+");
	private static Pattern behanceUrlPattern2 = Pattern.compile("https?://www\\.behance\\.net/gallery/\\d+");
	private static Pattern dribbleUrlPattern1 = Pattern.compile("https://dribbble\\.com/shots/\\d+");
	private static Pattern dribbleUrlPattern2 = Pattern.compile("http://dribbble\\.com/shots/\\d+");
	/**
	 * https only; the host may have stacked suffixes like amazon.co.uk, the product id after /dp/
	 * is exactly ten uppercase letters or digits, and at least one more character must follow its
	 * slash.
	 */
	private static Pattern amazonUrlPattern = Pattern.compile("https://www\\.amazon\\.[a-z]{2,3}(\\.[a-z]{2,3})*/dp/[A-Z0-9]{10}/.+");
	
	/**
	 * Also read by parse, which keeps Flickr shares that carry a stream off the Chrome path.
	 */
	public static Pattern flickrUrlPattern1 = Pattern.compile("https?://www\\.flickr\\.com/photos/[^/]+/\\d+");
	public static Pattern flickrUrlPattern2 = Pattern.compile("https?://flic\\.kr/p/.+");
	
	public static Pattern vkUrlPattern1 = Pattern.compile("http://vk\\.com/wall-?\\d+_\\d+");
	public static Pattern vkUrlPattern2 = Pattern.compile("http://vk\\.com/wall-\\d+_\\d+");
	
	public static int getType(final String text) {
		
		Log.d(TAG, "text at getType: " + text);
		
		// TWEET when the share message or bare status URL matches, or when "twitter.com" and
		// "status" both appear anywhere in the text.
		if (tweetPattern.matcher(text).matches() || (text.contains(tweetUrl) && text.contains(statusText)) || tweetUrlPattern1.matcher(text).matches()){
			return TWEET;
		} else if (text.contains(tweetUrl)) {
			return TWITTER_USER;
		} else if (dropboxPattern.matcher(text).matches() && urlPattern.matcher(text).matches()) {
			return DROPBOX;
		} else if (shazamUrlPattern1.matcher(text).find()) {
			return SHAZAM;
		} else if (shazamUrlPattern2.matcher(text).find()) {
			return SHAZAM;
		} else if (instagramPattern.matcher(text).matches() && urlPattern.matcher(text).matches()) {
			return INSTAGRAM;
		} else if (youtubePattern.matcher(text).matches()) {
			return YOUTUBE;
		} else if (youtubeUrlPattern1.matcher(text).matches()) {
			return YOUTUBE;
		} else if (youtubeUrlPattern2.matcher(text).matches()) {
			return YOUTUBE;
		} else if (youtubeUrlPattern3.matcher(text).matches()) {
			return YOUTUBE;
		} else if (vinePattern.matcher(text).matches()) {
			return VINE;
		} else if (vineUrlPattern1.matcher(text).matches()) {
			return VINE;
		} else if (wikipediaUrlPattern.matcher(text).find()) {
			return WIKI;
		} else if (imdbUrlPattern1.matcher(text).find()) {
			return IMDB;
		} else if (imdbUrlPattern2.matcher(text).find()) {
			return IMDB;
		} else if (imdbUrlPattern3.matcher(text).find()) {
			return IMDB;
		} else if (imdbUrlPattern4.matcher(text).find()) {
			return IMDB;
		} else if (kinopoiskUrlPattern1.matcher(text).find()) {
			return KNPK;
		} else if (kinopoiskUrlPattern2.matcher(text).find()) {
			return KNPK;
		} else if (kinopoiskUrlPattern3.matcher(text).find()) {
			return KNPK;
		} else if (kinopoiskUrlPattern4.matcher(text).find()) {
			return KNPK;
		} else if (etsyUrlPattern.matcher(text).find()) {
			return ETSY;
		} else if (wikipediaUrlPattern.matcher(text).find()) {
			return WIKI;
		} else if (dribbleUrlPattern1.matcher(text).find()) {
			return DRIBBLE;
		} else if (dribbleUrlPattern2.matcher(text).find()) {
			return DRIBBLE;
		} else if (behanceUrlPattern1.matcher(text).find()) {
			return BEHANCE;
		} else if (behanceUrlPattern2.matcher(text).find()) {
			return BEHANCE;
		} else if (soundcloudUrlPattern.matcher(text).find()) {
			return SCLOUD;
		} else if (amazonUrlPattern.matcher(text).find()) {
			return AMAZON;
		} else if (flickrUrlPattern1.matcher(text).find()) {
			return FLICKR;
		} else if (flickrUrlPattern2.matcher(text).find()) {
			return FLICKR;
		} else if (vkUrlPattern1.matcher(text).find()) {
			return VK;
		} else if (vkUrlPattern1.matcher(text).find()) {
			return VK;
		} else if (urlPattern.matcher(text).matches()) {
			for (String ext : EXTENSION_KIND_MAP.keySet()) {
				if (text.endsWith("." + ext)) return IMAGE_URL;
			}
			return URL;
		} else {
			return OTHER;
		}
		
	}
	
	/**
	 * Returns the first WEB_URL match, or "" when there is none. The loop stops after the first
	 * find, so later URLs are ignored. URLUtil.isValidUrl then accepts only URLs with a recognised
	 * scheme prefix, so "read example.com now" finds "example.com" but still returns "".
	 */
	public static String getFirstUrl(final String text) {
		final Matcher m = urlPattern.matcher(text);
		String result = "";
		while (m.find()) {
			if (result.equals("")) {
				result = m.group();
				m.start();
				break;
			}
		}
		if (!URLUtil.isValidUrl(result)) {
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Start index of the first WEB_URL match, or -1 if none. Unlike getFirstUrl it does not check
	 * the scheme, so it may point at a match that getFirstUrl rejects.
	 */
	public static int getPosFirstUrl(final String text) {
		final Matcher m = urlPattern.matcher(text);
		int result = -1;
		while (m.find()) {
			if (result == -1) {
				result = m.start();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Substrings that getType looks for anywhere in the text to detect Twitter shares.
	 */
	private static String tweetUrl = "twitter.com";
	private static String statusText = "status";
	/**
	 * Phrase that follows the photo title in Flickr share text; getFlickrName cuts the name just
	 * before it.
	 */
	static String flickrPosFinder = "Just follow this link to see and comment";
	
	/**
	 * Returns {kind, firstUrl}, where firstUrl is "" for TEXT. Only the first valid URL decides:
	 * LOCATION when it is a short goo.gl/maps or maps.google.com link, URL_AND_TEXT for any other
	 * URL.
	 */
	public static String[] getNoteType(final String text) {
		String result[] = new String[2];
		final String firstUrl = TextParser.getFirstUrl(text);
		
		if (firstUrl.equals("")) {
			result[0] = TEXT;
			result[1] = firstUrl;
		} else if (locationPattern1.matcher(firstUrl).matches() || locationPattern2.matcher(firstUrl).matches()) {
			Log.d(TAG, "return location");
			result[0] = LOCATION;
			result[1] = firstUrl;
		} else {
			Log.d(TAG, "return url and text");
			result[0] = URL_AND_TEXT;
			result[1] = firstUrl;
		}
		
		return result;
	}
	
	/**
	 * Entry point for a share; text must be non-null because it is matched and searched directly.
	 * With a stream and no Flickr link, a text that does not end in a known image extension goes
	 * to the Chrome path together with the stream. Otherwise, and always when there is no stream,
	 * getType decides. Flickr shares keep their stream so that getThumbId can register it as a
	 * thumbnail.
	 */
	public static void parse(String text, String subject, Uri stream, Context context) {
		int type = 0;
		if (stream != null && !(flickrUrlPattern1.matcher(text).find()) && !(flickrUrlPattern2.matcher(text).find())) {
			boolean do_chrome_case = true;
			for (final String ext : EXTENSION_KIND_MAP.keySet()) {
				if (text.endsWith("." + ext)) {
					do_chrome_case = false;
				}
			}
			if (do_chrome_case) {
				FlashbackTextController.sendChromeFlashback(text, subject, stream, context);
			} else {
				type = getType(text);
				sendFlashbackFromType(type, text, subject, context, stream);
			}
			
		} else {
			type = getType(text);
			sendFlashbackFromType(type, text, subject, context, stream);
		}
	}
	
	/**
	 * A null subject becomes "" first, because every name helper calls subject.length(). Each case
	 * fills {name, link, source, tag, type} and passes an icon code; a type outside the listed
	 * constants sends nothing. Most cases take the link from getFirstUrl, while Dropbox and
	 * Instagram use the whole text, which getType has already checked to be one URL.
	 */
	public static void sendFlashbackFromType(int type, String text, String subject,
			Context context, Uri stream) {
		if (subject == null) {
			subject = "";
		}
		Log.d(TAG, "text: " + text +  " subject: " + subject + " type: " + type);
		switch(type) {
		case TWEET:
			// The link comes from after "'s Tweet: " (or is the whole text), and the handle from
			// the text or else the link; with no subject the name becomes e.g. "@ann's tweet".
			String [] str_flashback_tweet = new String[] {"", getTweetLinkFromText(text), "twitter","", "tweet"};
			str_flashback_tweet[3] = getHandle(text, str_flashback_tweet[1]);
			str_flashback_tweet[0] = returnTweetName(subject, "'s tweet", str_flashback_tweet[3]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_tweet, MitarenApplication.ICON_PERM_CODE_TWITTER);
			break;
		case TWITTER_USER:
			String [] str_flashback_twit_prof = new String[] {"", getProfileLinkFromText(text), "twitter","", "tweet"};
			str_flashback_twit_prof[3] = getHandle(text, str_flashback_twit_prof[1]);
			str_flashback_twit_prof[0] = returnTweetName(subject, "'s profile", str_flashback_twit_prof[3]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_twit_prof, MitarenApplication.ICON_PERM_CODE_TWITTER);
			break;
		case DROPBOX:
			// Uses the subject as the name, or the link when the subject is empty.
			String [] str_flashback_dropbox = new String[] {"", text, "dropbox","",""};
			str_flashback_dropbox[0] = getSubject(subject,str_flashback_dropbox[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_dropbox, MitarenApplication.ICON_PERM_CODE_DROPBOX);
			break;
		case INSTAGRAM:
			String [] str_flashback_instagram = new String[] {"", text, "instagram","",""};
			str_flashback_instagram[0] = getSubject(subject,str_flashback_instagram[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_instagram, MitarenApplication.ICON_PERM_CODE_INSTAGRAM);
			break;
		case SHAZAM:
			String [] str_flashback_shazam = new String[] {"", getFirstUrl(text), "shazam", "", "shazam tag"};
			str_flashback_shazam[0] = getShazamName(str_flashback_shazam[1], text, subject);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_shazam, MitarenApplication.ICON_PERM_CODE_SHAZAM);
			break;
		case YOUTUBE:
			// The name is the subject, the bare link when the text is only the link, or the text
			// before ": http".
			String [] str_flashback_youtube = new String[] {"", getFirstUrl(text), "youtube", "", ""};
			str_flashback_youtube[0] = getYouTubeName(str_flashback_youtube[1], text, subject);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_youtube, MitarenApplication.ICON_PERM_CODE_YOUTUBE);
			break;
		case VINE:
			String [] str_flashback_vine = new String[] {"", getFirstUrl(text), "vine", "", ""};
			// Slot 3 gets the poster's name from the share message, or "user" when there is none.
			String[] name_and_tag = getVineNameAndTag(subject, text, str_flashback_vine[1]);
			str_flashback_vine[0] = name_and_tag[0];
			str_flashback_vine[3] = name_and_tag[1];
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_vine, MitarenApplication.ICON_PERM_CODE_VINE);
			break;
		case URL:
			FlashbackTextController.sendLinkFlashback(text, subject, context);
			break;
		case IMAGE_URL:
			FlashbackTextController.sendImageFromURLFlashback(subject, text, context);
			break;
		case WIKI:
			// The source slot is the link's host, e.g. "en.wikipedia.org", or "" if the link
			// cannot be parsed.
			String [] str_flashback_wiki = new String[] {"", getFirstUrl(text), "", "", "article"};
			str_flashback_wiki[0] = getSubject(subject,str_flashback_wiki[1]);
			str_flashback_wiki[2] = getSourceFromLink(str_flashback_wiki[1], context);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_wiki, MitarenApplication.ICON_PERM_CODE_WIKI);
			break;
		case KNPK:
			String [] str_flashback_knpk = new String[] {"", getFirstUrl(text), "kinopoisk", "", ""};
			// Name and tag are cut from the text before the link, split at the last '#'.
			String[] knpk_info = getKnpkInfo(subject, text, str_flashback_knpk[1]);
			str_flashback_knpk[0] = knpk_info[0];
			str_flashback_knpk[3] = knpk_info[1];
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_knpk, MitarenApplication.ICON_PERM_CODE_KNPK);
			break;
		case ETSY:
			String [] str_flashback_etsy = new String[] {"", getFirstUrl(text), "etsy", "", ""};
			str_flashback_etsy[0] = getSubject(subject,str_flashback_etsy[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_etsy, MitarenApplication.ICON_PERM_CODE_ETSY);
			break;
		case IMDB:
			String [] str_flashback_imdb = new String[] {"", getFirstUrl(text), "imdb", "", ""};
			str_flashback_imdb[0] = getSubject(subject,str_flashback_imdb[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_imdb, MitarenApplication.ICON_PERM_CODE_IMDB);
			break;
		case DRIBBLE:
			String [] str_flashback_dribble = new String[] {"", getFirstUrl(text), "dribbble", "", ""};
			str_flashback_dribble[0] = getSubject(subject,str_flashback_dribble[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_dribble, MitarenApplication.ICON_PERM_CODE_DRIBBBLE);
			break;
		case BEHANCE:
			String [] str_flashback_behance = new String[] {"", getFirstUrl(text), "behance", "", ""};
			str_flashback_behance[0] = getSubject(subject,str_flashback_behance[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_behance, MitarenApplication.ICON_PERM_CODE_BEHANCE);
			break;
		case SCLOUD:
			// The subject goes in unchanged and may be "" here, since no link fallback is applied.
			String [] str_flashback_scloud = new String[] {subject, getFirstUrl(text), "soundcloud", "", ""};
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_scloud, MitarenApplication.ICON_PERM_CODE_SOUNDCLOUD);
			break;
		case AMAZON:
			String [] str_flashback_amazon = new String[] {"", getFirstUrl(text), "amazon", "", ""};
			str_flashback_amazon[0] = getAmazonName(subject, text, str_flashback_amazon[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_amazon, MitarenApplication.ICON_PERM_CODE_AMAZON);
			break;
		case FLICKR:
			String [] str_flashback_flickr = new String[] {"", getFirstUrl(text), "flickr", "", ""};
			// Registers the stream's file under a new map ID before the name is built. Without a
			// stream it is the Flickr icon code.
			int thumb_id = getThumbId(context, stream);
			str_flashback_flickr[0] = getFlickrName(subject, text, str_flashback_flickr[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_flickr, thumb_id);
			break;
		case VK:
			String [] str_flashback_vk = new String[] {"", getFirstUrl(text), "vk", "", ""};
			str_flashback_vk[0] = getSubject(subject,str_flashback_vk[1]);
			FlashbackTextController.sendTextShareFlashback(context, str_flashback_vk, MitarenApplication.ICON_PERM_CODE_VK);
			break;
		case OTHER:
			// No site matched, so the first URL decides between a plain note, a location and a
			// text-with-link share.
			String[] noteTypeAndText = getNoteType(text);
			sendFlashbackFromNoteType(noteTypeAndText, text, subject, context);
		}
	}
	
	/**
	 * Expects the array from getNoteType. The plain-text path passes {"", text} and drops the
	 * subject; the other two paths pass the first URL from slot 1. A slot 0 that is none of the
	 * three constants sends nothing.
	 */
	public static void sendFlashbackFromNoteType(String [] noteTypeAndText, 
				String text, String subject, Context context){
		if (noteTypeAndText[0] == TEXT) {
			String [] params = {"", text};
			FlashbackTextController.sendFlashbackFromNote(null, context, true, params);
		} else if (noteTypeAndText[0] == URL_AND_TEXT) {
			FlashbackTextController.sendTextAndLinkFlashback(true, subject, noteTypeAndText[1], text, context);
		} else if (noteTypeAndText[0] == LOCATION) {
			FlashbackTextController.sendLocationFlashback(noteTypeAndText[1], subject, context);
		}
	}
	
	public static String getProfileLinkFromText(String text) {
		String result = "";
		// Without the marker the whole text is the link.
		int linkBegin = text.contains("): ") ? text.indexOf("): ") + 3 : 0;
		result = text.substring(linkBegin);
		result = result.replace(" ", "");
		return result;
	}
	
	/**
	 * Prefers the handle found in the message text and falls back to the one taken from the link
	 * when that is empty.
	 */
	private static String getHandle(String text, String str_flashback_field) {
		String result = getHandleFromText(text);
		if (result.length() <= 0) {
			result = getHandleFromLink(str_flashback_field);
		}
		return result;
	}
	
	public static String getHandleFromText(String text) {
		// the handle runs from '@' up to the next apostrophe or closing parenthesis
		int initpos = text.indexOf('@');
		// With no '@' in the text the handle is "", which makes getHandle fall back to the link.
		if (initpos == -1) {
			return "";
		}
		// Example: "Check out @ann's Tweet: ..." cuts to "@ann's Tweet: ...", the apostrophe is at
		// 4, and the result is "@ann".
		String first_cut = text.substring(initpos);
		int pos = first_cut.indexOf('\'');		
		if (pos == -1) {
			pos = first_cut.indexOf(')');
			if (pos == -1) {
				// Neither an apostrophe nor ')' follows the '@', so the cut is empty and getHandle
				// falls back to the link.
				pos = 0;
			}
		}
		String second_cut = first_cut.substring(0, pos);
		return second_cut.replace(" ", "");
	}
	
	private static String getHandleFromLink(String link) {
		String [] two_possible_indexes = new String[] {"https://twitter.com/",
				"https://mobile.twitter.com/"};
		
		String to_find = two_possible_indexes[0];
		if (!(link.contains(to_find))) {
			to_find = two_possible_indexes[1];
		}
		
		int indx = link.indexOf(to_find) + to_find.length();
		String first_cut = link.substring(indx);
		int pos = first_cut.indexOf("/");
		String second_cut = (pos == -1) ? first_cut : first_cut.substring(0, pos);
		return "@" + second_cut;
	}
	
	public static String returnTweetName(String subject, String ending, String twit_user) {
		String name = twit_user + ending;
		if (subject.length() > 0) {
			name = subject;
		}
		return name;
	}
	
	public static String getTweetLinkFromText(String text) {
		// Without the marker the whole text is the link.
		int linkBegin = text.contains("'s Tweet: ") ? text.indexOf("'s Tweet: ") + 10 : 0;
		// Removing every space also undoes the stray spaces that tweetUrlPattern1 allows inside
		// the URL.
		String result = text.substring(linkBegin);
		result = result.replace(" ", "");
		return result;
	}
	
	/**
	 * Name order is: the subject if non-empty, else the trimmed text before the first occurrence
	 * of the link, else the link itself when the link is not found in the text.
	 */
	public static String getAmazonName(String subject, String text, String first_url) {
		String name = first_url;
		if (subject.length() > 0) {
			name = subject;
		} else {
			int second_part_ind = text.indexOf(first_url);
			if (second_part_ind != -1) {
				name = text.substring(0, second_part_ind).trim();
			}
		}
		return name;
	}

	public static String getShazamName(String first_url,
			String text, String subject) {
		String name = "";
		if (subject.length() > 0) {
			// if subject is provided then use it
			name = subject;
		} else if(first_url.equals(text)){
			// if only the shazam link is provided then use it as the name
			if (name.length() < 1) {
				name = text;
			}
		} else {
			// try to build "track by artist" from a "track - artist" string
			String [] trackAndArtistName = text.split(" - ");
			if (trackAndArtistName.length > 1) {
				name = trackAndArtistName[0] + " by " + trackAndArtistName[1];
			} else {
				String init_str_name = "discover ";
				int second_part_ind = text.indexOf(". http");
				int beg_ind = text.indexOf(init_str_name) + init_str_name.length();
				// Without ". http" after the start there is no name here, and the fallback below runs.
				name = (second_part_ind < beg_ind) ? "" : text.substring(beg_ind, second_part_ind);
				
				if (name.length() == 0) {
					// fall back to the split name
					name = trackAndArtistName[0];
					
					// if there is no any information then use first url
					if (name.length() == 0){
						name = first_url;
					}
				}
			}
		}
		return name;
	}
	
	public static String getYouTubeName(String first_url, String text, String subject) {
		String name;
		if (subject.length() > 0) {
			name = subject;
		} else if (first_url.equals(text)) {
			name = first_url;
		} else {
			int special_chars_offset = 2;
			int second_part_ind = getPosFirstUrl(text) - special_chars_offset;
			name = text.substring(0, second_part_ind);
		}
		return name;
	}
	
	/**
	 * Returns {name, tag}. The tag defaults to "user"; with the "Check out " marker it is the text
	 * up to the next apostrophe, e.g. "Check out Ann's post on Vine!" gives tag "Ann" and, with no
	 * subject, the name "Ann's Vine". With the marker present an apostrophe must follow it, or
	 * substring throws.
	 */
	public static String[] getVineNameAndTag(String subject, String text, String first_url) {
		String name_and_tag[] = new String[2];
		name_and_tag[0] = subject;
		name_and_tag[1] = "user";
		if (!(text.contains("Check out"))) {
			if (subject.length() < 1){
				name_and_tag[0] = first_url;
			}
		} else {
			int pos = text.indexOf("Check out ") + "Check out ".length();
			String firstCut = text.substring(pos);
			pos = firstCut.indexOf('\'');
			name_and_tag[1] = firstCut.substring(0, pos);
			if (subject.length() < 1) {
				name_and_tag[0] = name_and_tag[1] + "'s Vine";
			}
		}
		return name_and_tag;
	}
	
	/**
	 * Returns the link's host, or "" when the link cannot be parsed; an empty link from
	 * getFirstUrl also ends up as "". Parse errors are reported through AnalyticsUtil before
	 * returning.
	 */
	public static String getSourceFromLink(String link, Context context) {
		URL url;
		String source = "";
		try {
			url = new URL(link);
			source = url.getHost();
		} catch (MalformedURLException e) {
			(new AnalyticsUtil(context)).sendError("MitarenNoteController", false, e);
			e.printStackTrace();
		}
		return source;
	}
	
	/**
	 * The subject if it is non-empty, otherwise the link.
	 */
	public static String getSubject(String subject, String link) {
		String result = "";
		if (subject.length() > 0) {
			result = subject;
		} else {
			result = link;
		}
		return result;
	}
	
	public static String[] getKnpkInfo(String subject, String text, String link) {
		String name = "";
		String[] result = new String[2];
		int first = text.indexOf(link);		
		String first_cut_str = text.substring(0, first);
		int second =first_cut_str.lastIndexOf('#');
		// Without a '#' there is no tag, and all the text before the link is the name.
		if (second == -1) {
			second = first_cut_str.length();
		}
		String tag = first_cut_str.substring(second);
		result[1] = tag.trim();
		name = first_cut_str.substring(0, second);
		if (subject.length() > 0) {
			name = subject;
		}
		result[0] = name.trim();
		return result;
	}
	
	/**
	 * With a stream, resolves it to a file path, takes a new map ID from the application object
	 * and records the file's absolute path under it, so the returned ID names that file. Without a
	 * stream it returns the fixed Flickr icon code. The caller passes either value on as the
	 * flashback's icon code.
	 */
	public static int getThumbId(Context context, Uri stream) {
		int thumb_id = -1;
		if (stream != null) {
			String filePath = UriParser.parseImageUri(context, stream, null);
			MitarenApplication appState = ((MitarenApplication) context.getApplicationContext());
			thumb_id = appState.getNewMapID();
			appState.addFilepathMap(thumb_id, UriParser.getFile(filePath, context).getAbsolutePath());
		} else {
			thumb_id = MitarenApplication.ICON_PERM_CODE_FLICKR;
		}
		return thumb_id;
	}
	
	public static String getFlickrName(String subject,
			String text, String link) {
		String result_name = link;
		// if text is just the link then prefer the subject
		if (text.equals(link)) {
			if (subject.length() > 0) {
				result_name = subject;
			}
		} else {
			//  else grab name from  text body
			int pos_first_url_and_text = text.indexOf(flickrPosFinder);
			String announce_text;
			if (pos_first_url_and_text == -1) {
				announce_text = link;
			} else {
				announce_text = flickrPosFinder;
			}
			int announce_text_pos = text.indexOf(announce_text);
			result_name = text.substring(0, announce_text_pos);
		}
		return result_name.trim();
	}
}
