/*
 * Parses a YouTube URL into the link text and its 11-character video id, and carries both through
 * a Parcel. The constructor treats null or empty input as no link, leaving both fields null;
 * otherwise it matches the trimmed text and throws IllegalArgumentException if it does not match.
 * Equality and hash code use only the stored link text.
 */
package torvivan.yoel.capoeira_tunes.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeLink implements Parcelable {
	private String mLink;
	private String mId;

	public static Creator<YoutubeLink> CREATOR = new Creator<YoutubeLink>() {

		@Override
		public YoutubeLink[] newArray(int size) {
			return new YoutubeLink[size];
		}

		@Override
		public YoutubeLink createFromParcel(Parcel source) {
			// Uses the null-link constructor so no regex runs, then reads the two strings in the
			// same order writeToParcel writes them.
			YoutubeLink res = new YoutubeLink(null);
			res.mLink = source.readString();
			res.mId = source.readString();
			return res;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in createFromParcel.
		dest.writeString(mLink);
		dest.writeString(mId);
	};

	public YoutubeLink(String link) {
		if (link == null) {
			link = "";
		}
		if (link.equals("")) {
			mLink = null;
			mId = null;
		} else {
			Pattern rex = Pattern
					.compile("^(?:http|https|)(?:://|)(?:www.|)(?:youtu\\.be/|youtube\\.com(?:/embed/|/v/|/watch\\?v=|/ytscreeningroom\\?v=|/feeds/api/videos/|/user\\S*[^\\w\\-\\s]|\\S*[^\\w\\-\\s]))([\\w\\-]{11})[a-z0-9;:@?&%=+/\\$_.-]*$");
			Matcher m = rex.matcher(link.trim());
			if (!m.find()) {
				throw new IllegalArgumentException("youtube link is illegal: " + link);
			} else {
				// Keeps the untrimmed input, so equals compares the text exactly as it was given.
				mLink = link;
				mId = m.group(1);
			}
		}
	}

	public String getLink() {
		return mLink;
	}

	public String getId() {
		return mId;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof YoutubeLink) {
			YoutubeLink other = (YoutubeLink) o;
			// Two links with no link text are equal to each other.
			if (other.mLink == null) {
				equal = mLink == null;
			} else {
				equal = other.mLink.equals(mLink);
			}
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		return mLink == null ? 0 : mLink.hashCode();
	}

}
