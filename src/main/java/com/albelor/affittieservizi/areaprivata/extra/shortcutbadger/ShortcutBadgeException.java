package com.albelor.affittieservizi.areaprivata.extra.shortcutbadger;

/**
 * Exception thrown when something goes wrong while badging
 */
public class ShortcutBadgeException extends Exception {
	/**
	 * Create a ShortcutBadgeException
	 *
	 * @param message the message to include
	 */
	public ShortcutBadgeException(String message) {
		super(message);
	}

	/**
	 * Create a ShortcutBadgeException
	 *
	 * @param message the message to include
	 * @param e       another exception
	 */
	public ShortcutBadgeException(String message, Exception e) {
		super(message, e);
	}
}
