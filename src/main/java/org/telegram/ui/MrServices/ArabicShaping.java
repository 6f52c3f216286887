/*
 * Shapes Arabic-script text through one ICU shaper held for the whole process, and falls back to
 * the input when shaping fails.
 */
package org.telegram.ui.MrServices;

import android.icu.text.ArabicShapingException;

/**
 * Joins Arabic and Persian letters into their contextual forms, for views and notifications that
 * draw the text as it is stored.
 */
public class ArabicShaping {

	/**
	 * The shaper is built once with LETTERS_SHAPE and reused by every call.
	 */
	private static final android.icu.text.ArabicShaping LETTERS =
			new android.icu.text.ArabicShaping(android.icu.text.ArabicShaping.LETTERS_SHAPE);

	public static String shape(String text) {
		try {
			return LETTERS.shape(text);
		} catch (ArabicShapingException e) {
			// On a shaping error the caller gets its own text back unchanged and never sees the
			// exception.
			return text;
		}
	}
}
