package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stands in for an obfuscated Support Library name (an AlertDialog and its builder a_2) that no
 * package serves. c is the real AlertDialog; each builder call hands on to its setters.
 */
public class c extends AlertDialog {
	protected c(Context context) {
		super(context);
	}

	public static class a_2 {
		private final c dialog;

		public a_2(Context context) {
			dialog = new c(context);
		}

		/** Title. */
		public a_2 a(CharSequence title) {
			dialog.setTitle(title);
			return this;
		}

		/** Message. */
		public a_2 b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/** Cancelable. */
		public a_2 a() {
			dialog.setCancelable(true);
			return this;
		}

		/** Content view. */
		public a_2 a(View view) {
			dialog.setView(view);
			return this;
		}

		/** Positive button with its own text. */
		public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
			return this;
		}

		/** Negative button with its own text. */
		public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
			return this;
		}

		/** Positive button, OK. */
		public a_2 a(DialogInterface.OnClickListener listener) {
			return a(dialog.getContext().getText(android.R.string.ok), listener);
		}

		/** Negative button, Cancel. */
		public a_2 b(DialogInterface.OnClickListener listener) {
			return b(dialog.getContext().getText(android.R.string.cancel), listener);
		}

		public a_2 a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** The dialog. */
		public c b() {
			return dialog;
		}
	}
}
