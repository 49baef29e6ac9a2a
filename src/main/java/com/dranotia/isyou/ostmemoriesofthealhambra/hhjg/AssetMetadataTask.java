package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset track, executed with its AssetFileDescriptor (which it
 * closes), and hands them, or null when there are none or the file cannot be read, to the
 * listener.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try (InputStream in = file.createInputStream()) {
			return TrackInfo.read(in, file.getLength());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
