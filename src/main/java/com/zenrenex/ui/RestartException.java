/*
 * UIException subtype with an optional message; it adds no state.
 */
package com.zenrenex.ui;

public class RestartException extends UIException {

  private static final long serialVersionUID = 1L;

  public RestartException() {
    super();
  }

  public RestartException(String message) {
    super(message);
  }

}
