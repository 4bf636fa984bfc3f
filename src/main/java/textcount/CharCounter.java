package textcount;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts a post's length the way Twitter does for its character limit (used by ShareFragment):
 * each character counts once, surrogate pairs included, and each http(s) URL counts as the
 * length of the shortened link Twitter puts in its place.
 */
public class CharCounter {
	/** Length Twitter gives every link after shortening it. */
	public static final int URL_LENGTH = 23;

	static final Pattern urlPattern = Pattern.compile("https?://[\\x21-\\x7e]+");

	public int count(String text) {
		if (text == null) return 0;
		int count = 0;
		int offset = 0;
		Matcher m = urlPattern.matcher(text);
		while (m.find()) {
			count += text.codePointCount(offset, m.start()) + URL_LENGTH;
			offset = m.end();
		}
		return count + text.codePointCount(offset, text.length());
	}
}
