package org.torsaNix.dialogs;

/**
 * Receives the button the user answered a question dialog with.
 */
public interface AnswerCallback {
	/**
	 * Going back from a question also lands here, as the negative answer.
	 */
	void onAnswer(Dialogs.Answer answer);
}
