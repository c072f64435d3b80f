/*
 * RevertException that also carries a retry interval in seconds, read back through interval.
 */
package com.zenrenex.ui;

public class RetryInException extends RevertException {

  private static final long serialVersionUID = 1L;
  /**
   * Stored as given, with no range check.
   */
  private final int mRetrySecs;

  public RetryInException(int retrySecs) {
    super();
    mRetrySecs = retrySecs;
  }

  public RetryInException(int retrySecs, String message) {
    super(message);
    mRetrySecs = retrySecs;
  }

  public int interval() {
    return mRetrySecs;
  }
}
