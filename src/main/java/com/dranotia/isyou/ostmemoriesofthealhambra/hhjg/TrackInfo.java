package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the ID3v2 tag (v2.2, v2.3 or v2.4) at the start of the file; when that holds none of
	 * the three, the ID3v1 tag in the file's last 128 bytes, if the length is known (not negative).
	 * Unsynchronised ID3v2 tags are read as they are. Returns null when the file has no such tags.
	 * The stream is left partly read.
	 */
	static TrackInfo read(InputStream in, long length) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		long used = header.length;
		TrackInfo info = null;
		if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
			byte[] tag = new byte[syncsafe(header, 6)];
			data.readFully(tag);
			used += tag.length;
			info = fromId3v2(header[3], header[5], tag);
		}
		if (info == null && length >= used + 128) {
			long skip = length - used - 128;
			while (skip > 0) {
				long n = data.skip(skip);
				if (n <= 0)
					throw new EOFException();
				skip -= n;
			}
			byte[] tail = new byte[128];
			data.readFully(tail);
			info = fromId3v1(tail);
		}
		return info;
	}

	private static TrackInfo fromId3v2(int version, int flags, byte[] tag) {
		// v2.2 frames have 3-letter ids and 3-byte sizes; v2.4 sizes are syncsafe.
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		int pos = 0;
		if (version > 2 && (flags & 0x40) != 0)
			pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : syncsafe(tag, 0);
		TrackInfo info = new TrackInfo();
		while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + idLength, idLength);
			int start = pos + headerLength;
			if (size < 1 || size > tag.length - start)
				break;
			switch (id) {
				case "TPE1":
				case "TP1":
					info.artist = text(tag, start, size);
					break;
				case "TALB":
				case "TAL":
					info.album = text(tag, start, size);
					break;
				case "TYER":
				case "TYE":
				case "TDRC":
					// A v2.4 recording time such as "2018-05-01" gives its year.
					String year = text(tag, start, size);
					info.year = year != null && year.length() > 4 ? year.substring(0, 4) : year;
					break;
			}
			pos = start + size;
		}
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	private static TrackInfo fromId3v1(byte[] tail) {
		if (tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
			return null;
		TrackInfo info = new TrackInfo();
		info.artist = latin1(tail, 33, 30);
		info.album = latin1(tail, 63, 30);
		info.year = latin1(tail, 93, 4);
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	/** A text frame: an encoding byte, then the text; the first of several values, or null when empty. */
	private static String text(byte[] b, int start, int size) {
		Charset charset;
		switch (b[start]) {
			case 1:
				charset = StandardCharsets.UTF_16; // with a byte order mark
				break;
			case 2:
				charset = StandardCharsets.UTF_16BE;
				break;
			case 3:
				charset = StandardCharsets.UTF_8;
				break;
			default:
				charset = StandardCharsets.ISO_8859_1;
		}
		return firstValue(new String(b, start + 1, size - 1, charset));
	}

	private static String latin1(byte[] b, int start, int size) {
		return firstValue(new String(b, start, size, StandardCharsets.ISO_8859_1));
	}

	private static String firstValue(String s) {
		int end = s.indexOf('\0');
		if (end >= 0)
			s = s.substring(0, end);
		s = s.trim();
		return s.length() > 0 ? s : null;
	}

	private static int syncsafe(byte[] b, int pos) {
		return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
	}

	private static int bigEndian(byte[] b, int pos, int count) {
		int value = 0;
		for (int i = 0; i < count; i++)
			value = value << 8 | (b[pos + i] & 0xff);
		return value;
	}
}
