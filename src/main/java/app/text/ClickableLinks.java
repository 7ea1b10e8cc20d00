/*
 * Rewires one link inside a TextView's existing text. Each URL span whose address equals the given
 * url is swapped for an underlined clickable span over the same characters, which forwards clicks
 * to the supplied listener. The edited text is then set back on the view.
 */
package app.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickableLinks {
    private static final Logger logger = LoggerFactory.getLogger(ClickableLinks.class);

    public static void setLinkClickListener(TextView textView, String url, View.OnClickListener listener) {
        logger.info("setClickableSpan START");
        CharSequence text = textView.getText();
        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(text);
        URLSpan[] urls = ssb.getSpans(0, text.length(), URLSpan.class);
        for(URLSpan urlSpan: urls){
            // The comparison is exact, so a link that differs only in case is left untouched.
            if(urlSpan.getURL().equals(url)) {
                // Replace the matching URL span with one that calls the given listener
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(view);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(true);
                    }
                }, ssb.getSpanStart(urlSpan), ssb.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Removed only after its start and end have been read for the new span, since a
                // removed span no longer has a position.
                ssb.removeSpan(urlSpan);
            }
        }
        textView.setText(ssb);
        logger.info("setClickableSpan END");
    }

}
