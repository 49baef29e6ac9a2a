package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds the track info of its helper classes (ShowTrackInfoCallback, ShowTrackInfoListener,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable, the callbacks of a track info lookup) and
 * shows it: dialog 3 while the lookup runs, dialog 2 with its result.
 */
public class Audio470103 extends AppCompatActivity {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The last stream URL whose status page could not be read (ERROR_PAGE or ERROR_REQUEST of
	 * MetadataFetchTask).
	 */
	String lastBadUrl;
	/**
	 * The running lookup, cancelled when dialog 3 is cancelled.
	 */
	MetadataTask<?, ?> metadataTask;
	private View trackInfoView;

	/**
	 * The lookup is over: the task is no longer running.
	 */
	static void resetTrackInfo(Audio470103 a) {
		a.metadataTask = null;
	}

	static void refreshTrackInfoText(Audio470103 a) {
		a.fillTrackInfoView();
	}

	/**
	 * A freshly shown info dialog starts scrolled to the top.
	 */
	static void prepareTrackInfoDialog(Audio470103 a) {
		a.trackInfoScrollY = 0;
	}

	/**
	 * Shows dialog 2 with the item's title and description and, for stats other than
	 * ListenerStats.empty(), the stream's song title and listener figures.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		resetTrackInfo(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				final String LINE_SEPARATOR = System.getProperty("line.separator");
				if (stats != null && stats != ListenerStats.empty()) {
					if (stats.getSongTitle().length() > 0)
						trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + stats.getSongTitle();
					else
						trackInfoTitle = item.title;
					int resId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					trackInfoShoutcast = getString(resId) + LINE_SEPARATOR +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + LINE_SEPARATOR +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR +
							getString(R.string.metadata_bitrate, stats.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog(Audio470103.this);
				refreshTrackInfoText(Audio470103.this);
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
						}
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo)
			fillTrackInfoView();
	}

	/**
	 * Each section hides its heading, divider and text together when its field is empty.
	 */
	private void fillTrackInfoView() {
		if (trackInfoView == null)
			return;
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		fillSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		fillSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		fillSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		fillSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		fillSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		// Posted so the scroll runs after the new text is laid out.
		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		});
	}

	private void fillSection(int headingId, int lineId, int textId, String value) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}
}
