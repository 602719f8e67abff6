/*
 * Applies font resources to views. getTypeface() resolves one of the font ids above through the
 * application context. The setTypeface() overloads apply it to a single TextView or, by default,
 * walk a view tree and set it on each TextView found. get() instead loads a font file from assets
 * on every call.
 */
package com.melvato.movecoachlib.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * Loads and manages the shared typeface
 */

public class FontManager {

	private static final String TAG = FontManager.class.getSimpleName();

	public static final int FONTAWESOME = R.font.fontawesome_updated;
	public static final int OPENSANS_REGULAR = R.font.regular;
	public static final int OPENSANS_ITALIC = R.font.italic;
	public static final int OPENSANS_SEMIBOLD = R.font.semibold;
	public static final int OPENSANS_BOLD = R.font.bold;
	public static final int OPENSANS_LIGHT = R.font.light;

	private static final Hashtable<String, SoftReference<Typeface>> typefaceCache = new Hashtable<>();

	/**
	 * Uses the application context from App.getContext(), so callers need no context of their own.
	 */
	public static Typeface getTypeface(int id){
		return ResourcesCompat.getFont(App.getContext(), id);
	}

	public static Typeface get(Context context, String name) {
		return Typeface.createFromAsset(context.getAssets(), name);
	}

	/**
	 * A TextView or Button gets the typeface directly; any other view is searched only when
	 * recursive is true and it is a ViewGroup, descending depth-first into each child with
	 * recursion kept on.
	 */
	public static void setTypeface(View view, Typeface t, boolean recursive) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(t);
		} else if (view instanceof Button) {
			((Button) view).setTypeface(t);
		} else if (recursive && (view instanceof ViewGroup)) {
			final ViewGroup g = (ViewGroup) view;
			final int len = g.getChildCount();
			for (int i = 0; i < len; ++i) {
				setTypeface(g.getChildAt(i), t, true);
			}
		}
	}

	public static void setTypeface(View view, Typeface t) {
		setTypeface(view, t, true);
	}

	/**
	 * The id is resolved once, and that same Typeface is applied to the whole tree.
	 */
	public static void setTypeface(View view, int id, boolean recursive) {
		setTypeface(view, getTypeface(id), recursive);
	}

	public static void setTypeface(View view, int id) {
		setTypeface(view, id, true);
	}
}
