/*
 * Calls the listeners and runnables that finish a track-info lookup directly, on activities built
 * by Robolectric, and reads the dialog each one leaves showing. Dialog 3 plays the lookup's
 * progress dialog: the tests show it first and expect the info path to remove it. Fields are
 * checked by view id for their text and visibility, using an asset item with a title and
 * description and a stream item with an empty description.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The info dialogs of Audio470082 and Audio470103, shown through their helper classes as the
 * callbacks of a track info lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperDialogsTest {
	/**
	 * An asset with both a title and a description, so both fields can be checked.
	 */
	private static final AudioItem ASSET = new AudioItem("theme.mp3", "Theme", "Opening theme", AudioItem.Type.ASSET);
	/**
	 * A stream with an empty description; its URI is what onItemError may keep as lastBadUrl.
	 */
	private static final AudioItem STREAM = new AudioItem("http://localhost/live", "Radio", "", AudioItem.Type.STREAM);

	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fileTagsReplaceTheProgressDialogWithTheInfoDialog() {
		Audio470082 activity = Robolectric.buildActivity(Audio470082.class).setup().get();
		activity.showDialog(3);
		TrackInfo tags = new TrackInfo();
		tags.artist = "Composer";
		tags.album = "OST";
		tags.year = "2018";
		new Audio470082_TagsListener(activity, ASSET).onTrackInfo(tags);

		// Handling the tags removes dialog 3 from the activity's managed dialogs.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Theme", text(info, R.id.title_text));
		assertEquals("Composer", text(info, R.id.artist_text));
		assertEquals("OST", text(info, R.id.album_text));
		assertEquals("2018", text(info, R.id.year_text));
		assertEquals("Opening theme", text(info, R.id.description_text));
		assertFalse(shown(info, R.id.shoutcast_heading));
		// A file without tags shows the same dialog again with the tag sections hidden.
		info.dismiss();
		// With null tags, the dismissed dialog is shown again rather than a new one.
		new Audio470082_TagsListener(activity, ASSET).onTrackInfo(null);
		assertTrue(info.isShowing());
		assertFalse(shown(info, R.id.artist_heading) || shown(info, R.id.album_line) || shown(info, R.id.year_text));
		assertTrue(shown(info, R.id.description_text));
	}

	@Test
	public void streamStatsShowTheSongAndTheListenerFigures() {
		Audio470103 activity = Robolectric.buildActivity(Audio470103.class).setup().get();
		// Only ERROR_PAGE and ERROR_REQUEST keep the stream's URL.
		new ShowTrackInfoCallback(activity, STREAM).onItemError(STREAM.uri, -2);
		// An error code of -2 leaves lastBadUrl null, while ERROR_REQUEST below stores the
		// stream's URI.
		assertNull(activity.lastBadUrl);
		new ShowTrackInfoCallback(activity, STREAM).onItemError(STREAM.uri, MetadataFetchTask.ERROR_REQUEST);
		assertEquals(STREAM.uri, activity.lastBadUrl);

		// 5 listeners (3 unique), on air, peak 9, max 100, 128 kbps, song "Song".
		new ShowTrackInfoCallback(activity, STREAM).onItemLoaded(new ListenerStats(5, 1, 9, 100, 3, 128, "Song"));
		Dialog info = ShadowDialog.getLatestDialog();
		String nl = System.getProperty("line.separator");
		// The title field is the item's title, a blank line, then the song from the stats; the
		// stats lines are joined with the platform line separator.
		assertEquals("Radio" + nl + nl + "Song", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 5 (3 unique)" + nl + "Peak listeners: 9" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertFalse(shown(info, R.id.description_heading));

		// The shared empty stats show the title alone.
		new ShowTrackInfoCallback(activity, STREAM).onItemLoaded(ListenerStats.empty());
		// The same dialog instance is reused: empty stats reset the title to the item's alone and
		// hide the stats text.
		assertEquals("Radio", text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));
	}

	@Test
	public void aFailedLookupToastsAndTheFallbackShowsTitleAndDescription() {
		Audio470103 activity = Robolectric.buildActivity(Audio470103.class).setup().get();
		activity.showDialog(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		new TrackInfoErrorRunnable(activity).run();
		// The error runnable removes the progress dialog and shows a toast but opens no dialog, so
		// the latest dialog is still the progress one.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(progress, ShadowDialog.getLatestDialog());

		// The fallback fills only the title and description, leaving the tag and stream sections
		// hidden.
		new ShowTrackInfoRunnable(activity, ASSET).run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Theme", text(info, R.id.title_text));
		assertEquals("Opening theme", text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text) || shown(info, R.id.shoutcast_text));
	}
}
