/*
 * Builds animated chart views for a layout: a line chart, vertical bars, a donut with a legend,
 * and horizontal bar rows. Each public factory first checks its data and returns the Ui.empty
 * placeholder when there is too little to draw. Otherwise it builds a private view that extends
 * Anim. Anim runs a 700 ms animation of progress from 0 to 1 whenever the view is attached, and
 * onDraw uses progress to scale a clip width, bar heights or arc sweeps. hbars draws nothing
 * itself and only stacks Ui.barRow rows.
 */
package hu.dradatec.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import hu.dradatec.app.util.Fmt;

import java.util.List;
import java.util.function.Function;

/**
 * Animált diagramok: vonal, oszlop, vízszintes sávok és donut.
 */
public final class Charts {
        private Charts() {}

        private static final int[] PALETTE = {
                        0xFF6C5CE7, 0xFF2ECC8F, 0xFFF4C542, 0xFFEF5B5B, 0xFF38BDF8, 0xFFF39A3D, 0xFFD946EF, 0xFF8BD450};
        /**
         * The index wraps with a modulo over the eight colours, so for a non-negative i = 9 it
         * returns PALETTE[1].
         */
        public static int palette(int i) { return PALETTE[i % PALETTE.length]; }

        // ------------------------------ Vonal-diagram ------------------------------

    public static final class Pt {
        public final String label;
        /**
         * Plotted on a scale whose top is always fixed at 5.
         */
        public final double value;
        public Pt(String label, double value) { this.label = label; this.value = value; }
    }

    /** A cél-szint vékony szaggatott vízszintes vonal. */
    public static View line(Context ctx, List<Pt> pts, Double goal) {
        // At least two points are needed because the x spacing divides the width by n - 1.
        if (pts.size() < 2) return Ui.empty(ctx, "Még kevés adat a diagramhoz");
        return new LineView(ctx, pts, goal);
    }

    private static final class LineView extends Anim {
            private final List<Pt> pts; private final Double goal; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            /**
             * Only the height is preferred; prefW stays 0, so onMeasure takes the width from the
             * parent.
             */
            LineView(Context c, List<Pt> pts, Double goal) { super(c); this.pts = pts; this.goal = goal; prefH = Ui.dp(200); }
            @Override protected void onDraw(Canvas cv) {
                    int n = pts.size(); float w = getWidth(), h = getHeight();
                    // A skála alja: fél jegyre kerekítve, fél jeggyel a legkisebb érték (vagy cél) alatt, de legalább 1.
                    double min = Double.MAX_VALUE; for (Pt x : pts) min = Math.min(min, x.value);
                    // Example: min 3.3 with no goal gives floor(6.6)/2 - 0.5 = 2.5; min 1.2 gives
                    // 0.5, which is raised to 1. With no goal, 5.0 caps the inner minimum, so
                    // minAxis stays at most 4.5 and 5 - minAxis never reaches zero.
                    double minAxis = Math.max(1.0, Math.floor(Math.min(min, (goal != null ? goal : 5.0)) * 2) / 2 - 0.5);
                    // The left padding holds the y labels and the bottom padding holds the x
                    // labels; gw and gh are the plot area left over.
                    float pl = Ui.dp(30), pr = Ui.dp(10), pt = Ui.dp(14), pb = Ui.dp(26); float gw = w - pl - pr, gh = h - pt - pb;
                    p.setTextSize(sp(11)); p.setTypeface(Typeface.DEFAULT); p.setStrokeWidth(Ui.dp(1));
                    // Draws a grid line at each integer from ceil(minAxis) to 5; value 5 maps to
                    // pt and minAxis maps to pt + gh, so minAxis 2.5 gives lines at 3, 4 and 5.
                    for (int v = (int) Math.ceil(minAxis); v <= 5; v++) { float y = (float) (pt + (5 - v) * gh / (5 - minAxis));
                            p.setColor(Theme.border); p.setStyle(Paint.Style.STROKE); cv.drawLine(pl, y, w - pr, y, p);
                            p.setColor(Theme.muted); p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.RIGHT); cv.drawText(String.valueOf(v), pl - Ui.dp(8), y + Ui.dp(4), p); }
                    // The goal line is drawn before the clip, so it shows at full width from the
                    // first frame.
                    if (goal != null) { float y = (float) (pt + (5 - goal) * gh / (5 - minAxis));
                            p.setColor(Theme.g[3]); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Ui.dp(1.4f));
                            p.setPathEffect(new DashPathEffect(new float[]{Ui.dp(5), Ui.dp(5)}, 0)); cv.drawLine(pl, y, w - pr, y, p);
                            // The dash effect is cleared because the same Paint is reused and
                            // later strokes must be solid.
                            p.setPathEffect(null); p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.RIGHT);
                            cv.drawText("cél " + Fmt.num(goal), w - pr, y - Ui.dp(5), p); }
                    cv.save();
                    // The clip width grows with progress and reveals the series from left to
                    // right; save/restore limits it to the series, so the x labels drawn
                    // afterwards appear at once.
                    cv.clipRect(0, 0, w * progress + 1, h);
                    Path line = new Path(), fill = new Path();
                    for (int i = 0; i < n; i++) {
                            // Point i sits at pl + i * gw / (n - 1), so the first point is on the
                            // left plot edge and the last on the right.
                            float x = pl + i * gw / (n - 1), y = (float) (pt + (5 - pts.get(i).value) * gh / (5 - minAxis));
                            if (i == 0) { line.moveTo(x, y); fill.moveTo(x, y); } else { line.lineTo(x, y); fill.lineTo(x, y); } }
                    // Closes the area down to the baseline across the full plot width so the
                    // gradient fills under the line.
                    float baseY = h - pb; fill.lineTo(pl + gw, baseY); fill.lineTo(pl, baseY); fill.close();
                    // The gradient fades from 35% accent at the top to transparent at the
                    // baseline; the shader is removed because it would otherwise override every
                    // later setColor.
                    p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(0, pt, 0, baseY, Theme.withAlpha(Theme.accent, 0.35f), Theme.withAlpha(Theme.accent, 0f), Shader.TileMode.CLAMP)); cv.drawPath(fill, p); p.setShader(null);
                    p.setStyle(Paint.Style.STROKE); p.setColor(Theme.accent); p.setStrokeWidth(Ui.dp(2.6f)); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND); cv.drawPath(line, p);
                    p.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < n; i++) { float x = pl + i * gw / (n - 1), y = (float) (pt + (5 - pts.get(i).value) * gh / (5 - minAxis));
                            // A 5 dp surface-coloured disc under a 3.5 dp accent disc gives each
                            // point a ring outline.
                            p.setColor(Theme.surface); cv.drawCircle(x, y, Ui.dp(5), p); p.setColor(Theme.accent); cv.drawCircle(x, y, Ui.dp(3.5f), p); }
                    cv.restore();
                    // step = ceil(n / 7) thins the labels: with n = 20, step is 3, which labels
                    // indices 0 to 18 every third plus 19, the last point.
                    int step = (int) Math.ceil(n / 7.0); p.setColor(Theme.muted); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(sp(11));
                    for (int i = 0; i < n; i++) if (i % step == 0 || i == n - 1) cv.drawText(pts.get(i).label, pl + i * gw / (n - 1), h - Ui.dp(6), p);
            }
    }

        // ------------------------------ Oszlop-diagram ------------------------------
        public static final class Item { public final String label; public final double value; public final Integer color; public Item(String l, double v) { this(l, v, null); }
                /**
                 * A null color lets the chart fall back to the caller's colour or the palette.
                 */
                public Item(String l, double v, Integer c) { label = l; value = v; color = c; } }

        /** Oszlopok, fölöttük az értékkel; alulról felfelé nőnek. */
        public static View bars(Context ctx, List<Item> items, Integer color, Function<Double, String> fmt) {
                // The empty check keeps the slot width from dividing by zero.
                if (items.isEmpty()) return Ui.empty(ctx, "Nincs adat");
                return new BarsView(ctx, items, color, fmt);
        }

        /** Oszlopok egészre kerekített értékekkel, palettaszínekkel. */
        public static View bars(Context ctx, List<Item> items) {
                // A null colour makes each bar use palette(i); values are shown rounded, so 2.5
                // becomes "3".
                return bars(ctx, items, null, d -> String.valueOf(Math.round(d)));
        }

    private static final class BarsView extends Anim {
            private final List<Item> items; private final Integer color; private final Function<Double, String> fmt;
            private final double max; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            BarsView(Context c, List<Item> items, Integer color, Function<Double, String> fmt) {
                    super(c); this.items = items; this.color = color; this.fmt = fmt;
                    // The scale starts at 1, so a list with all values at zero does not divide by
                    // zero, and values under 1 are drawn against 1 (0.5 fills half the height).
                    double m = 1; for (Item i : items) m = Math.max(m, i.value); max = m; prefH = Ui.dp(190);
            }
            @Override protected void onDraw(Canvas cv) {
                    int n = items.size(); float w = getWidth(), h = getHeight();
                    float edge = Ui.dp(6);
                    // Each bar gets an equal slot; its width is capped at 40 dp and leaves at
                    // least 8 dp of gap. For example, 300 dp of usable width with 10 items gives
                    // 30 dp slots and 22 dp bars.
                    float slot = (w - edge * 2f) / n, bw = Math.min(Ui.dp(40), slot - Ui.dp(8));
                    float top = Ui.dp(22), bot = Ui.dp(22); RectF r = new RectF();
                    for (int i = 0; i < n; i++) { Item it = items.get(i);
                            float cx = edge + i * slot + (slot - bw) / 2f;
                            // The height is the share of max times progress; the value label uses
                            // the same y, so it rises with the bar.
                            float barH = (float) ((h - top - bot) * it.value / max) * progress, y = h - bot - barH;
                            r.set(cx, y, cx + bw, h - bot);
                            // Colour precedence is the item colour, then the caller's colour, then
                            // palette(i).
                            p.setStyle(Paint.Style.FILL); p.setColor(it.color != null ? it.color : (color != null ? color : Charts.palette(i)));
                            // The corner radius is capped at half the bar width so narrow bars
                            // still get valid rounded ends.
                            cv.drawRoundRect(r, Math.min(Ui.dp(7), bw / 2), Math.min(Ui.dp(7), bw / 2), p);
                            p.setTextAlign(Paint.Align.CENTER); p.setColor(Theme.text); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(sp(12));
                            cv.drawText(fmt.apply(it.value), cx + bw / 2, y - Ui.dp(6), p);
                            p.setColor(Theme.muted); p.setTypeface(Typeface.DEFAULT); p.setTextSize(sp(11)); cv.drawText(it.label, cx + bw / 2, h - Ui.dp(5), p);
                    }
            }
    }

        private static final class DonutView extends Anim {
            private final List<Item> items; private final double total; private final String center; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            /**
             * total is the sum of all values; donut() only builds this view when that sum is
             * positive, so the fractions below are defined. The preferred size is a 140 dp square.
             */
            DonutView(Context c, List<Item> items, String center) { super(c); this.items = items; this.center = center; double t = 0; for (Item i : items) t += i.value; total = t; prefW = prefH = Ui.dp(140); }
            @Override protected void onDraw(Canvas cv) {
                    // Sizes scale from a 140-unit reference: at a width of 140 px the radius is 52
                    // and the stroke is 20, so the ring spans 42 to 62 from the centre.
                    float w = getWidth(), h = getHeight(), R = 52f * w / 140f, cx = w / 2, cy = h / 2;
                    RectF r = new RectF(cx - R, cy - R, cx + R, cy + R);
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(20f * w / 140f); p.setStrokeCap(Paint.Cap.BUTT);
                    // -90 degrees starts the first slice at twelve o'clock; the arcs run
                    // clockwise.
                    float a = -90f;
                    // Non-positive values are skipped and do not move the angle. Values 30 and 10
                    // sweep 270 and 90 degrees at full progress, each shortened by 0.8 degrees to
                    // leave a gap.
                    for (int i = 0; i < items.size(); i++) { Item it = items.get(i); if (it.value <= 0) continue; float sw = (float) (it.value / total * 360) * progress;
                            p.setColor(it.color != null ? it.color : Charts.palette(i)); cv.drawArc(r, a, Math.max(0, sw - 0.8f), false, p); a += (float) (it.value / total * 360) * progress; }
                    p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setColor(Theme.text); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(sp(22));
                    cv.drawText(center, cx, cy + Ui.dp(2), p);
                    p.setColor(Theme.muted); p.setTypeface(Typeface.DEFAULT); p.setTextSize(sp(11));
                    cv.drawText("összesen", cx, cy + Ui.dp(18), p); }
    }

        /**
         * Donut + jelmagyarázat. Adat: {label, value, color?}. Középen a megadott szöveg.
         */
        public static View donut(Context ctx, List<Item> items, String center) {
                // A zero or negative sum shows the placeholder instead of a donut.
                double t = 0; for (Item i : items) t += i.value; if (t <= 0) return Ui.empty(ctx, "Nincs adat");
                LinearLayout row = Ui.hbox(ctx, 18);
                row.addView(new DonutView(ctx, items, center));
                LinearLayout legend = Ui.vbox(ctx, 8);
                for (int i = 0; i < items.size(); i++) { Item it = items.get(i);
                        // The legend uses the same index i as the arcs, so palette colours match;
                        // zero-valued items still get a legend row.
                        LinearLayout item = Ui.hbox(ctx, 8); item.addView(Ui.dot(ctx, it.color != null ? it.color : Charts.palette(i)));
                        item.addView(Ui.body(ctx, it.label), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        item.addView(Ui.bold(ctx, String.valueOf(Math.round(it.value))));
                        legend.addView(item);
                }
                // A width of 0 with weight 1 gives the legend the row width left beside the donut.
                row.addView(legend, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.setGravity(Gravity.CENTER_VERTICAL);
                return row;
        }

        // ------------------------------ Vízszintes sávok ------------------------------
        /** Vízszintes sávok 0-tól a skáláig; ha nincs megadott max, a legnagyobb érték (legalább 1) a skála. */
        public static View hbars(Context ctx, List<Item> items, Double max, Function<Double, String> fmt, Integer color) {
                if (items.isEmpty()) return Ui.empty(ctx, "Nincs adat");
                // Without an explicit max, the scale is the largest value but at least 1, so
                // values 0.4 and 0.2 give fractions of 0.4 and 0.2.
                double m = max != null ? max : 1; if (max == null) for (Item i : items) m = Math.max(m, i.value);
                LinearLayout col = Ui.vbox(ctx, 12);
                for (Item i : items) col.addView(Ui.barRow(ctx, i.label, fmt.apply(i.value), (float) (i.value / m),
                                (i.color != null) ? i.color : (color != null ? color : Theme.accent)));
                return col;
        }

        // ------------------------------ Alap: animált nézet ------------------------------
        private abstract static class Anim extends View {
            /**
             * The animator writes this value and the subclasses' onDraw reads it.
             */
            float progress = 0f;
            private ValueAnimator anim;
            int prefW = 0, prefH = 0;
            Anim(Context c) { super(c); }
            @Override protected void onMeasure(int wSpec, int hSpec) {
                    // With no preferred width, the view takes the parent's size, or 300 dp when
                    // the parent leaves the width unspecified.
                    int w = prefW > 0 ? resolveSize(prefW, wSpec) : (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED ? Ui.dp(300) : MeasureSpec.getSize(wSpec));
                    setMeasuredDimension(w, resolveSize(prefH, hSpec)); }
            @Override protected void onAttachedToWindow() { super.onAttachedToWindow();
                    // A new animation starts on every attach, so re-attaching replays the chart
                    // from zero.
                    anim = ValueAnimator.ofFloat(0, 1); anim.setDuration(700);
                    anim.setInterpolator(new DecelerateInterpolator(1.6f));
                    anim.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); }); anim.start(); }
            /**
             * Cancelling stops the update callbacks from invalidating a detached view.
             */
            @Override protected void onDetachedFromWindow() { if (anim != null) anim.cancel(); super.onDetachedFromWindow(); }
            /**
             * Scales sp by the Theme.fs factor: sp(11) with a factor of 1.2 yields 13.2 sp in
             * pixels.
             */
            float sp(float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v * Theme.fs, getResources().getDisplayMetrics()); }
        }
}
