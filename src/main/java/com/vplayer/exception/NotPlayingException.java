/*
 * Checked exception with no fields of its own; its three constructors pass message and cause
 * straight to Exception.
 */
package com.vplayer.exception;

public class NotPlayingException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotPlayingException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public NotPlayingException(String message) {
    super(message);
  }
  
  public NotPlayingException() {
    super();
  }
}
