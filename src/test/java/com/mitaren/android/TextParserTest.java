/*
 * Checks TextParser's static methods on fixed strings, with no network. getType sorts a whole
 * shared text into a kind, and getNoteType returns the kind of a note with its first link. The
 * name helpers build names, handles and links from a subject, the text and its link.
 */
package com.mitaren.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitaren.android.controllers.TextParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextParserTest {

	private static final String TWEET = "Check out @ann_lee's Tweet: https://twitter.com/ann_lee/status/123456";

	@Test
	public void textsAreSortedByKind() {
		assertEquals(TextParser.TWEET, TextParser.getType(TWEET));
		// A profile link with no status path is TWITTER_USER, not TWEET.
		assertEquals(TextParser.TWITTER_USER, TextParser.getType("Ann Lee (@ann_lee): https://twitter.com/ann_lee"));
		assertEquals(TextParser.YOUTUBE, TextParser.getType("Cats: http://youtu.be/abc123"));
		assertEquals(TextParser.WIKI, TextParser.getType("https://en.wikipedia.org/wiki/Robot"));
		assertEquals(TextParser.URL, TextParser.getType("http://example.com/page"));
		// A path that merely ends in letters stays URL; a .jpg ending gives IMAGE_URL.
		assertEquals(TextParser.URL, TextParser.getType("http://example.com/mai"));
		assertEquals(TextParser.IMAGE_URL, TextParser.getType("http://example.com/cat.jpg"));
		assertEquals(TextParser.OTHER, TextParser.getType("just some words"));
	}

	@Test
	public void notesAreSortedByTheirFirstLink() {
		assertArrayEquals(new String[] { TextParser.LOCATION, "http://maps.google.com/?q=52.5,13.4" },
				TextParser.getNoteType("meet here http://maps.google.com/?q=52.5,13.4"));
		assertArrayEquals(new String[] { TextParser.URL_AND_TEXT, "http://example.com/a" },
				TextParser.getNoteType("look http://example.com/a now"));
		// With no link, the second element is an empty string, not null.
		assertArrayEquals(new String[] { TextParser.TEXT, "" }, TextParser.getNoteType("nothing linked"));
	}

	@Test
	public void namesHandlesAndLinksComeFromTheText() {
		assertEquals("@ann_lee", TextParser.getHandleFromText(TWEET));
		assertEquals("https://twitter.com/ann_lee/status/123456", TextParser.getTweetLinkFromText(TWEET));
		// A bare tweet link comes back unchanged.
		assertEquals("https://twitter.com/ann_lee/status/1", TextParser.getTweetLinkFromText("https://twitter.com/ann_lee/status/1"));
		assertEquals("@ann_lee's tweet", TextParser.returnTweetName("", "'s tweet", "@ann_lee"));
		// A non-empty subject is used as it is, in place of the handle plus suffix.
		assertEquals("Subject wins", TextParser.returnTweetName("Subject wins", "'s tweet", "@ann_lee"));
		assertEquals("https://twitter.com/ann_lee",
				TextParser.getProfileLinkFromText("Ann Lee (@ann_lee): https://twitter.com/ann_lee"));
		assertEquals("Cats", TextParser.getYouTubeName("http://youtu.be/abc123", "Cats: http://youtu.be/abc123", ""));
		assertArrayEquals(new String[] { "Ann's Vine", "Ann" },
				TextParser.getVineNameAndTag("", "Check out Ann's post on Vine!\nhttps://vine.co/v/abc", "https://vine.co/v/abc"));
		assertEquals("Blue lamp", TextParser.getAmazonName("", "Blue lamp https://www.amazon.com/dp/B000000000/x",
				"https://www.amazon.com/dp/B000000000/x"));
		assertEquals("http://example.com/x", TextParser.getSubject("", "http://example.com/x"));
		// "Song - Band" turns into a name that starts with "Song by Band"; only the start is
		// checked.
		assertTrue(TextParser.getShazamName("http://shz.am/t1", "Song - Band http://shz.am/t1", "").startsWith("Song by Band"));
		// Text without the dash form comes back whole, link included.
		assertEquals("Heard it http://shz.am/t1", TextParser.getShazamName("http://shz.am/t1", "Heard it http://shz.am/t1", ""));
		assertArrayEquals(new String[] { "", "" },
				TextParser.getKnpkInfo("", "http://www.kinopoisk.ru/film/1/", "http://www.kinopoisk.ru/film/1/"));
		// A null second argument is accepted, and the source is the host name.
		assertEquals("example.com", TextParser.getSourceFromLink("http://example.com/x", null));
		// Only the first of several links is returned.
		assertEquals("http://example.com/a", TextParser.getFirstUrl("see http://example.com/a and http://example.com/b"));
	}
}
