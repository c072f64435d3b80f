/*
 * UIException subtype with an optional message; TAG holds the fully qualified class name.
 */
package com.zenrenex.ui;

public class RevertException extends UIException {

  private static final long serialVersionUID = 1L;
  public static final String TAG = RevertException.class.getName();

  public RevertException() {
    super();
  }

  public RevertException(String message) {
    super(message);
  }

}
