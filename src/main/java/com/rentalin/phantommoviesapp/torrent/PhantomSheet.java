/*
 * Builds a full-width white dialog pinned to the bottom of the window, with a bold 20sp title, an
 * optional 14sp subtitle and a public vertical body. Callers fill the body with views, often made
 * by the static text and button helpers. The constructor does all layout and window setup, so
 * callers only add to body and then show the sheet. setDismissible decides whether back or an
 * outside touch can close it, and every size passes through dp, which scales by screen density.
 */
package com.rentalin.phantommoviesapp.torrent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A sheet along the bottom of the screen: a bold title, an optional subtitle, then body. */
public class PhantomSheet extends Dialog {
    /**
     * Colours are ARGB ints; the 0xFF top byte makes each one fully opaque.
     */
    private static final int TEXT = 0xFF212121, ACCENT = 0xFF6A1B9A, ACCENT_PRESSED = 0xFF38006B, PRESSED = 0xFFE0E0E0;

    /** Callers add their views here. */
    public final LinearLayout body;

    public PhantomSheet(Activity activity, String title, String subtitle) {
        super(activity);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(activity);
        int padding = dp(activity, 20);
        root.setPadding(padding, padding, padding, padding);
        root.addView(text(activity, title, 20, true));
        // A null or empty subtitle adds no view, so the body follows the title directly.
        if (subtitle != null && !subtitle.isEmpty()) root.addView(text(activity, subtitle, 14, false));
        body = column(activity);
        body.setPadding(0, dp(activity, 12), 0, 0);
        root.addView(body);
        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        // Match-parent width spans the screen edge to edge, and wrap-content height makes the
        // sheet only as tall as its rows.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** When false, neither back nor a touch outside closes the sheet. */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    public static TextView text(Context context, String text, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(TEXT);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 20 dp at density 2.75 gives 55 px, and 12 dp at density 1.5
        // gives 18 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A primary button is filled, the other plain; both darken while pressed. */
    public static Button button(Context context, String label, boolean primary, Runnable onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(primary ? Color.WHITE : ACCENT);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the pressed entry must come
        // before the empty set, which matches every state.
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(primary ? ACCENT_PRESSED : PRESSED));
        background.addState(new int[0], new ColorDrawable(primary ? ACCENT : Color.TRANSPARENT));
        button.setBackground(background);
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
}
