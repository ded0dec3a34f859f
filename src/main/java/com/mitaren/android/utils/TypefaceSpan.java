/*
 * A text span that sets a given typeface, colour and subpixel rendering flag on the paint used
 * both to measure and to draw the text it covers. Typefaces are shared through a static cache
 * keyed by name, so spans built with the same name reuse whichever typeface was stored first.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

        // An <code>LruCache</code> for previously used typefaces.
        private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

        private Typeface mTypeface;

        private int color;

        /**
         * Use the cached {@link Typeface} for this name, or cache and use the given one.
         */
        public TypefaceSpan(Context context, String typefaceName, Typeface tf, int color) {

            // If the name is already cached, the tf argument is ignored. Beyond 12 names the least
            // recently used entry is evicted, after which a new tf for that name is stored again.
            mTypeface = sTypefaceCache.get(typefaceName);

            if (mTypeface == null) {
                mTypeface = tf;

                // Cache the Typeface
                sTypefaceCache.put(typefaceName, mTypeface);
            }

            this.color = color;

        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(mTypeface);
            p.setColor(color);

            // The OR keeps the flags already set on the paint and only adds subpixel positioning.
            p.setFlags(p.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Drawing gets the same typeface, colour and flag as measuring, so the text is laid
            // out with the metrics it is drawn with.
            tp.setTypeface(mTypeface);
            tp.setColor(color);

            tp.setFlags(tp.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
        }

}
