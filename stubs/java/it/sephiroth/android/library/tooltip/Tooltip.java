// Stand-in for the tooltip library, whose version with this API no registry here serves: shows the
// text in the given style and width in a PopupWindow beside the anchor. Only the members the app
// calls are here.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    public enum Gravity { LEFT }

    private Tooltip() {}

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class Builder {
        View anchor;
        CharSequence text;
        int styleId;
        int maxWidth;
        long showDelay;

        /**
         * The gravity is dropped and the popup always sits left of the anchor, while the library
         * places the tooltip by the given gravity.
         */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder text(CharSequence value) {
            text = value;
            return this;
        }

        /**
         * The flag is ignored here, while the library draws an overlay on the anchor when it is
         * true.
         */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withStyleId(int id) {
            styleId = id;
            return this;
        }

        public Builder maxWidth(int width) {
            maxWidth = width;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class TooltipView implements Runnable {
        private final Builder builder;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            TextView textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            textView.setMaxWidth(builder.maxWidth);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void show() {
            builder.anchor.postDelayed(this, builder.showDelay);
        }

        @Override
        public void run() {
            // Gravity.LEFT: the popup's right edge meets the anchor's left edge, level with its top.
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.showAsDropDown(builder.anchor, -content.getMeasuredWidth(), -builder.anchor.getHeight());
        }

        public void hide() {
            builder.anchor.removeCallbacks(this);
            popup.dismiss();
        }
    }
}
