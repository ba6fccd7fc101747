/*
 * Holds a song's name, lyrics, translation, link and filter set, and the constructor replaces null
 * text with empty strings. Equality and hashing use the name, lyrics and translation. Ordering
 * compares only accent-stripped lowercase names, so two unequal songs can sort as equal.
 * getTextWithMetadata turns raw text into display text and reports where chorus lines fall.
 */
package torvivan.yoel.capoeira_tunes.data;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Song extends ObjectWithId implements Comparable<Song>
{
    /**
     * Line prefixes that mark a chorus line. They are matched against the lowercased line and
     * removed from the output.
     */
    private static final String[] CHORUS_SYMBOLS = new String[] {
        "coro:",
        "(coro)",
        "chorus:",
        "(chorus)",
    };

	private String mName;
	private String mLyrics;
	private String mTranslation;
	private YoutubeLink mYoutubeLink;
	private Set<Filter> mFilters;
	
	public Song (String name, String lyrics, String translation, String youtubeLink)
	{
		this(-1, name, lyrics, translation, youtubeLink);
	}

    public Song(long id, String name, String lyrics, String translation, String youtubeLink)
    {
        setName(name != null ? name.trim() : "");

        setRawLyrics(lyrics != null ? lyrics : "");
        setRawTranslation(translation);
        setYoutubeLink(youtubeLink);
        setFilters(null);

        if (id != -1) {
            setId(id);
        }
    }

	
	@Override
	public String toString() { return mName; }

    public void setName(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

	public String getRawLyrics() { return mLyrics; }
    public String getRawTranslation()
    {
        return mTranslation;
    }
	
	public void setRawTranslation(String translation)
	{
        mTranslation = translation != null ? translation : "";
	}
	
	public void setRawLyrics(String lyrics)
	{
		mLyrics = lyrics != null ? lyrics : "";
	}
	
	public void setYoutubeLink(String youtubeLink)
	{
		mYoutubeLink = new YoutubeLink(youtubeLink);
	}

    public YoutubeLink getYoutubeLink()
    {
        return mYoutubeLink;
    }

	/**
	 * Copies into a new HashSet each time, so a null argument gives an empty set and each filter
	 * is hashed by its current name and category.
	 */
	public void setFilters(Set<Filter> filters)
	{
		mFilters = new HashSet<Filter>();
		if (filters != null) {
			mFilters.addAll(filters);
		}
	}

    public Set<Filter> getFilters()
    {
        return mFilters;
    }
	
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Song)
		{
			Song other = (Song) o;
			if (mName.equals(other.mName) &&
					mLyrics.equals(other.mLyrics) &&
                    mTranslation.equals(other.mTranslation)) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int compareTo(Song other)
	{
		// NFD splits accented letters into a base letter plus a combining mark, and removing
		// non-ASCII characters drops the marks, so é sorts as e.
		String normalizedName = Normalizer.normalize(mName.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll(
				   "[^\\p{ASCII}]", "");
		String normalizedOtherName = Normalizer.normalize(other.mName.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll(
			   "[^\\p{ASCII}]", "");
		return normalizedName.compareTo(normalizedOtherName);
	}
	
	@Override
	public int hashCode()
	{
		return mName.hashCode() + mLyrics.hashCode() + mTranslation.hashCode();
	}

	public String getLyricsWithMetadata(List<int[]> chorusIndices) {
		return getTextWithMetadata(getRawLyrics(), chorusIndices);
	}
	public String getTranslationWithMetadata(List<int[]> chorusIndices) {
        return getTextWithMetadata(getRawTranslation(), chorusIndices);
    }

	public String getTextWithMetadata(String rawText, List<int[]> chorusIndices) {

		// Supports adding metadata to text to annotate such things as where the chorus is.
		String text = "";

		String lastChorus = "";
		boolean lastLineIsChorus = false;
		// Example: the lines "Coro: Ola" then "coro:" give the text "Ola\r\nOla" with chorus
		// ranges {0,3} and {5,8}. A bare prefix repeats the last chorus, and consecutive chorus
		// lines are joined into that remembered chorus.
		for (String line : rawText.split("\n")) {
			boolean lineIsChorus = false;
			for (String symbol : CHORUS_SYMBOLS) {
				if (line.toLowerCase(Locale.UK).startsWith(symbol)) {
					line = line.substring(symbol.length()).trim();
					if (line.length() == 0) {
						line = lastChorus;
					} else {
						if (lastLineIsChorus) {
							lastChorus += "\n" + line;
						} else {
							lastChorus = line;
						}
					}

					// Each range is start-inclusive and end-exclusive, given as offsets into the
					// returned text.
					chorusIndices.add(new int[] { text.length(), text.length() + line.length() });
					lineIsChorus = true;
					break;
				}
			}
			lastLineIsChorus = lineIsChorus;
			text += line + "\r\n";
		}

        // At least one line is always appended, so the separator is always found. Empty raw text
        // gives an empty result.
        return text.substring(0, text.lastIndexOf("\r\n"));
    }
}
