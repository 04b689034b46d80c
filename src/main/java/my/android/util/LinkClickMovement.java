/*
 * Turns taps on a TextView into link callbacks. The touch handler stores the widget and its text,
 * then feeds each event to a gesture detector, whose listener works out what lies under the
 * finger. A confirmed single tap takes a URL span, or else an image span, and classifies the found
 * string as a web URL, phone number, email address or javascript link before reporting it to the
 * LinkListener. A long press reports the text instead. The gesture callbacks depend on the fields
 * that the most recent onTouchEvent set.
 */
package my.android.util;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import lombok.Data;

public class LinkClickMovement extends LinkMovementMethod {
    private final String tag= "MY:LinkClickMovement";
    private LinkListener listener;
    private GestureDetector gestureDetector;

    private Spannable spannable;

    private TextView textView;

    public LinkClickMovement(LinkListener listener, Context context) {
        super();
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The gesture callbacks receive only the MotionEvent, so the widget and buffer must be
        // stored before the event reaches the detector.
        textView = widget;
        spannable = buffer;
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed by this movement method, and the detector's
        // own return value is discarded.
        return false;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        private Item findLinkItem(TextView widget, Spannable buffer, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll: a touch at x=50 with 10 px of left padding and scrollX 30 gives x=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            //find url links
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            // Only the first span at the offset is used, and a URL span takes priority over an
            // image span at the same position.
            if (link.length != 0) {
                String url = link[0].getURL();
                return Item.of(LinkType.LINK, url);
            } else {//find images
                ImageSpan[] imageSpans = buffer.getSpans(off, off, ImageSpan.class);
                if (imageSpans.length != 0) {
                    String source = imageSpans[0].getSource();
                    return Item.of(LinkType.IMAGE, source);
                }
            }
            return Item.of(LinkType.NONE, "");
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true; the value goes only to gestureDetector.onTouchEvent, whose result is
            // ignored above.
            return true;
        }

        /**
         * Passes the plain characters of the whole buffer, not only the part under the finger.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            //strip html tags
            listener.onLongPress(spannable.toString());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            Item linkItem = findLinkItem(textView, spannable, event);
            LinkType itemType = linkItem.getItemType();
            String url = linkItem.getUrl();

            //find url type
            UrlType urlType = UrlType.NONE;
            // The patterns are tried in this order and the first match wins, so a string that
            // matches the web pattern and another pattern is reported as WEB_URL; image sources
            // are classified the same way.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                urlType = UrlType.WEB_URL;
            } else if (Patterns.PHONE.matcher(url).matches()) {
                urlType = UrlType.PHONE;
            } else if (Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
                urlType = UrlType.EMAIL_ADDRESS;
            } else if (url.startsWith("javascript:")) {
                urlType = UrlType.JAVASCRIPT;
            }

            if (urlType != UrlType.NONE) {
                listener.onLinkClick(url, urlType, itemType);
            }

            return false;
        }
    }

    /**
     * Link click listener
     */
    public interface LinkListener {
        void onLinkClick(String url, UrlType urlType, LinkType itemType);

        void onLongPress(String strippedText);
    }


    public enum UrlType {
        PHONE, WEB_URL, EMAIL_ADDRESS, JAVASCRIPT, NONE
    }

    public enum LinkType {
        IMAGE, LINK, NONE
    }

    @Data
    public static class Item {
        private LinkType itemType;
        private String url;

        public static Item of(LinkType linkType, String url) {
            Item item = new Item();
            item.setItemType(linkType);
            item.setUrl(url);
            return item;
        }

    }
}
