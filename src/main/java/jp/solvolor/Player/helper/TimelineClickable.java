package jp.solvolor.Player.helper;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.feed.FeedItem;

/**
 * Timeline (SNS) text with its t.co links turned into clickable spans; written from the program
 * detail screen's timeline rows, which show the text with getSnsTextAsClickable and route a tap
 * to ClickListener.
 */
public class TimelineClickable {

	public interface ClickListener {
		boolean isBlue();

		void onClick(String caption, String url);
	}

	static final int LINK_COLOR_BLUE = 0xff0b7ac9;
	static final int LINK_COLOR_PINK = 0xffe4387c;

	/**
	 * The item's text with each link range (startIndex..endIndex of extra.urls) replaced by its
	 * display URL; a tap reports the expanded URL as caption and the t.co URL as url.
	 * Ranges that do not fit the text are left as plain text.
	 */
	public static CharSequence getSnsTextAsClickable(FeedItem item, final ClickListener listener) {
		String text = item.text == null ? "" : item.text;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (item.extra == null || item.extra.urls == null) {
			sb.append(text);
			return sb;
		}
		final int color = listener.isBlue() ? LINK_COLOR_BLUE : LINK_COLOR_PINK;
		int pos = 0; // in code points
		int length = text.codePointCount(0, text.length());
		for (final FeedItem.SnsTwitterUrl url : item.extra.urls) {
			if (url.startIndex < pos || url.endIndex > length || url.endIndex < url.startIndex) continue;
			sb.append(text, text.offsetByCodePoints(0, pos), text.offsetByCodePoints(0, url.startIndex));
			int start = sb.length();
			sb.append(url.displayUrl);
			sb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onClick(url.expandedUrl, url.tcoUrl);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(color);
				}
			}, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = url.endIndex;
		}
		sb.append(text, text.offsetByCodePoints(0, pos), text.length());
		return sb;
	}
}
