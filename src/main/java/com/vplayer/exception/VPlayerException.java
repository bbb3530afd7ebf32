/*
 * Checked exception built from an integer code; code 5 gives the message "VPlayer error 5".
 */
package com.vplayer.exception;

public class VPlayerException extends Exception {
	private static final long serialVersionUID = 1L;

public VPlayerException(int error) {
    super(String.format("VPlayer error %d", error));
  }
}
