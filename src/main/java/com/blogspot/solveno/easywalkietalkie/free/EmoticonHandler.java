/*
 * Edits the EditText's text in place: the selection is put in order and replaced by the code, an
 * ImageSpan is laid over the new characters, and the cursor moves past them.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

/**
 * Puts emoticons into a message being written. The code stays in the text, so the message sent
 * carries it, and the emoticon's image is drawn over it.
 */
public class EmoticonHandler {
	private EditText editor;

	public EmoticonHandler(EditText editor) {
		this.editor = editor;
	}

	/**
	 * Replaces the selection, or inserts at the cursor, with code and shows drawable in its place.
	 */
	public void insert(String code, Drawable drawable) {
		Editable text = editor.getText();
		// The selection can run backwards, and it is -1 with no cursor, so min/max orders it and 0
		// is the lower bound. For example, a selection from 7 back to 3 gives start 3 and end 7,
		// and -1/-1 inserts at 0.
		int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
		int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
		text.replace(start, end, code);
		// An ImageSpan draws the drawable within its bounds, which would otherwise be empty.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// With exclusive edges, text typed just before or after the emoticon stays outside the
		// span.
		text.setSpan(new ImageSpan(drawable), start, start + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editor.setSelection(start + code.length());
	}
}
