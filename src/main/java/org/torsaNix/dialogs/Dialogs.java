package org.torsaNix.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.solbeVex.psl.R;

import app.core.i18n.Translator;

/**
 * Message, warning, error and question dialogs. A message dialog reports its closing through a
 * DialogCallback; a question reports the button pressed through an AnswerCallback, and going back
 * counts as the negative button.
 */
public class Dialogs {

	/**
	 * YES and NO come from YES_NO, OK and CANCEL from OK_CANCEL.
	 */
	public enum Answer {
		YES,
		NO,
		OK,
		CANCEL
	}

	/**
	 * The two buttons of a question: positive first, then negative.
	 */
	public enum ButtonSet {
		/**
		 * The labels are translation keys, translated only when the buttons are made.
		 */
		YES_NO(Answer.YES, "Yes", Answer.NO, "No"),
		OK_CANCEL(Answer.OK, "OK", Answer.CANCEL, "Cancel");

		public final Answer positive;
		public final String positiveLabel;
		public final Answer negative;
		public final String negativeLabel;

		private ButtonSet(Answer positive, String positiveLabel, Answer negative, String negativeLabel) {
			this.positive = positive;
			this.positiveLabel = positiveLabel;
			this.negative = negative;
			this.negativeLabel = negativeLabel;
		}
	}

	public enum IconType {
		/**
		 * The title is a translation key, translated in showMessageWithIcon.
		 */
		INFORMATION(R.drawable.information, "Information"),
		WARNING(R.drawable.warning, "Warning"),
		ERROR(R.drawable.error, "Error"),
		QUESTION(R.drawable.question, "Question");

		private final int iconRes;
		private final String title;

		private IconType(int iconRes, String title) {
			this.iconRes = iconRes;
			this.title = title;
		}

		public int getIconRes() {
			return iconRes;
		}
	}

	/**
	 * All message dialogs end here: one OK button, and the callback (if any) runs when the dialog
	 * goes away, whether by OK or by going back.
	 */
	public static void showAlert(Context context, String message, final DialogCallback callback, IconType icon, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(icon.getIconRes());
		// OK only closes the dialog; the callback comes from the dismiss listener.
		builder.setPositiveButton(Translator.translate("OK"), null);
		// With a null callback no listener is set and closing reports nothing.
		if (callback != null) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					callback.onDismissed();
				}
			});
		}
		builder.show();
	}

	public static void showMessage(Context context, String message) {
		showMessageWithIcon(context, message, null, IconType.INFORMATION);
	}

	public static void showMessageWithCallback(Context context, String message, DialogCallback callback) {
		showMessageWithIcon(context, message, callback, IconType.INFORMATION);
	}

	public static void showMessageWithIcon(Context context, String message, DialogCallback callback, IconType icon) {
		// The title is the icon type's translated name, e.g. "Warning".
		showAlert(context, message, callback, icon, Translator.translate(icon.title));
	}

	public static void showTitledMessage(Context context, String message, String title) {
		showAlert(context, message, null, IconType.INFORMATION, title);
	}

	/**
	 * The message comes before the context here, unlike in showMessage.
	 */
	public static void showWarning(String message, Context context) {
		showWarningWithCallback(message, context, null);
	}

	public static void showWarningWithCallback(String message, Context context, DialogCallback callback) {
		showMessageWithIcon(context, message, callback, IconType.WARNING);
	}

	/**
	 * The technical details follow the message, so they can be read and reported.
	 */
	public static void showUnexpectedError(String message, String technicalDetails, Context context) {
		// E.g. "Save failed" and "IOException" give "Save failed\n\nTechnical
		// details:\nIOException".
		String text = message + "\n\n" + Translator.translate("Technical details:") + "\n" + technicalDetails;
		showAlert(context, text, null, IconType.ERROR, Translator.translate("Unexpected Error"));
	}

	public static void showQuestion(Context context, AnswerCallback callback, String message, ButtonSet buttons, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(IconType.QUESTION.getIconRes());
		ask(builder, callback, buttons);
	}

	/**
	 * A question about one thing: the question is the title and the thing is described under it,
	 * with its icon.
	 */
	public static void showChoiceDialog(Context context, AnswerCallback callback, String message, ButtonSet buttons, String detail, Drawable icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The question goes in the title and the detail in the body.
		builder.setTitle(message);
		builder.setMessage(detail);
		builder.setIcon(icon);
		ask(builder, callback, buttons);
	}

	private static void ask(AlertDialog.Builder builder, final AnswerCallback callback, final ButtonSet buttons) {
		builder.setPositiveButton(Translator.translate(buttons.positiveLabel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike showAlert, a question needs a callback: it is called with no null check.
				callback.onAnswer(buttons.positive);
			}
		});
		builder.setNegativeButton(Translator.translate(buttons.negativeLabel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onAnswer(buttons.negative);
			}
		});
		// Going back gives the negative answer, so closing with back still reports an answer.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onAnswer(buttons.negative);
			}
		});
		builder.show();
	}
}
