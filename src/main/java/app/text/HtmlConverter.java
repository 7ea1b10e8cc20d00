/*
 * Turns an HTML string into styled text and treats a custom li2 tag as a bullet item. HtmlCompat
 * parses the markup in legacy mode and passes each tag it does not know to the handler. For li2,
 * the opening tag leaves an empty marker span at the current end. The closing tag finds that
 * marker, removes it, and lays an indent and a bullet over the text written since.
 */
package app.text;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import androidx.core.text.HtmlCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.XMLReader;

public class HtmlConverter {
    private static final Logger logger = LoggerFactory.getLogger(HtmlConverter.class);

    public static Spanned fromHtml(String html, int indentDp, int gapInDp) {
        logger.info("fromHtml START");
        Spanned result;
        result = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, null, new HtmlConverter.BulletTagHandler(indentDp, gapInDp));

        logger.info(String.format("fromHtml end, returning '%s'", result.toString()));
        return result;
    }

    /** Renders the custom "li2" tag as an indented bullet item. */
    private static class BulletTagHandler implements Html.TagHandler {

        private final int indent;
        private final int gapWidth;

        BulletTagHandler(int indent, int gapWidth) {
            this.gapWidth = gapWidth;
            this.indent = indent;
        }

        /**
         * Walks the spans from last to first and returns the newest one still flagged
         * SPAN_MARK_MARK, the marker of the item being closed; returns null when there is none.
         */
        private Object findLastSpan(Editable text, Class kind) {
            Object[] spans = text.getSpans(0, text.length(), kind);
            if (spans.length == 0) {
                return null;
            }

            for (int i = spans.length; i > 0; i--) {
                if (text.getSpanFlags(spans[i - 1]) == Spanned.SPAN_MARK_MARK) {
                    return spans[i - 1];
                }
            }
            return null;
        }

        private void appendListItem(boolean opening, Editable text) {
            if (opening) {
                text.setSpan(new BulletSpan(), text.length(), text.length(), Spanned.SPAN_MARK_MARK);
            } else {
                // The two line breaks are appended before the range is measured, so each item ends
                // with a blank line inside its own bullet.
                text.append("\n\n");
                BulletSpan lastSpan = (BulletSpan) findLastSpan(text, BulletSpan.class);

                int start = text.getSpanStart(lastSpan);
                text.removeSpan(lastSpan);
                if (start < text.length()) {
                    BulletSpan bulletSpan = new BulletSpan(gapWidth);
                    // The first line and later lines get the same indent, so wrapped lines line up
                    // with the first.
                    text.setSpan(new LeadingMarginSpan.Standard(indent, indent), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(bulletSpan, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("li2")) {
                appendListItem(opening, output);
            }
        }
    }
}
