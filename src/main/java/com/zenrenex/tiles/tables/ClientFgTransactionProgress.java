/*
 * Keeps one process-wide state machine that decides when a foreground operation and a sync may
 * run. The states are FG_ENDED, SYNCABLE, FG_STARTED and ERROR, and SINGLETON starts in FG_ENDED.
 * Callers use four synchronized methods, so each check followed by a transition happens atomically
 * on SINGLETON. The private accept overloads allow only four moves: ended to syncable, syncable to
 * started, started to ended, and ended to started. Any misuse sends the machine to ERROR, and no
 * public method leads out of ERROR.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.util.InvalidStateException;
import com.zenrenex.util.Log;
import com.zenrenex.util.State;

public final class ClientFgTransactionProgress {

  /**
   * These empty marker classes give each state its own type, so the typed accept overloads decide
   * at compile time which transitions exist.
   */
  public static final class FgEnded extends State { }
  public static final class FgStarted extends State { }
  public static final class Error extends State { }
  public static final class Syncable extends State {}

  public static final FgEnded FG_ENDED = new FgEnded();
  public static final FgStarted FG_STARTED = new FgStarted();
  public static final Syncable SYNCABLE = new Syncable();

  public static final Error ERROR = new Error();

  /**
   * There is one shared instance, and the constructor is private.
   */
  public static final ClientFgTransactionProgress SINGLETON = new ClientFgTransactionProgress(FG_ENDED);

  private static final String TAG = ClientFgTransactionProgress.class.getName();

  /**
   * mCur is read and written only through the synchronized public methods, and the private helpers
   * run only from inside them.
   */
  private State mCur;

  private ClientFgTransactionProgress(State pInit) {
    mCur = pInit;
  }

  /**
   * Precondition: pOld must equal mCur. If it does not, mCur is set to ERROR and an
   * IllegalArgumentException is thrown. When pOld equals pNew the call is a no-op, which lets
   * error() run while already in ERROR.
   */
  private void transition(State pOld, State pNew) {
    if (!pOld.equals(mCur)) {
      Log.w(TAG, "tansition. failure (will throw). cur: "
        + mCur + " pOld: " + pOld);
      mCur = ERROR;
      throw new IllegalArgumentException("current state: " + mCur
        + " doesn't match old state argument: " + pOld);
    }

    if (!pOld.equals(pNew)) {
      Log.w(TAG, "transition: " + pOld + " -> " + pNew);
      mCur = pNew;
    } // else nothing to do.
  }

  /**
   * The InvalidStateException is only logged, with its stack, the first time the machine enters
   * ERROR. The transition passes mCur as the old state, so it cannot throw.
   */
  private void error() {
    Log.w(TAG, "error. mCur: " + mCur);

    if (!mCur.equals(ERROR)) {
      Log.e(TAG, new InvalidStateException("transitioning to error state from " + mCur));
    }
    transition(mCur, ERROR);
  }

  private void accept(FgEnded pOld, Syncable pNew) { transition(pOld, pNew); }

  private void accept(Syncable pOld, FgStarted pNew) { transition(pOld, pNew); }

  private void accept(FgStarted pOld, FgEnded pNew) {
    transition(pOld, pNew);
  }

  private void accept(FgEnded pOld, FgStarted pNew) {
    transition(pOld, pNew);
  }

  /**
   * Returns true when a sync may proceed. FG_ENDED moves to SYNCABLE, and SYNCABLE stays as it is.
   * FG_STARTED and ERROR return false and leave the state unchanged.
   */
  public synchronized boolean startSync() {
    if (mCur.equals(FG_ENDED)) {
      // transition FG_ENDED => SYNCABLE
      Log.w(TAG, "startSync. success. state: " + mCur);
      accept(FG_ENDED, SYNCABLE);
      return true;
    } else if (mCur.equals(SYNCABLE)) {
      Log.w(TAG, "startSync. success 2. state: " + mCur);
      // no-op. stay in SYNCABLE
      return true;
    } else if (mCur.equals(FG_STARTED)) {
      Log.w(TAG, "startSync. failure. state: " + mCur);
      return false;
    } else {
      Log.w(TAG, "startSync. failure. state: " + mCur);
      return false;
    }
  }

  /**
   * Only reads the state; it is true only in SYNCABLE. A startOperation call after startSync moves
   * the state to FG_STARTED, so a later commit check by the sync then fails.
   */
  public synchronized boolean syncCommittable(final String pTag) {
    if (mCur.equals(FG_ENDED) || mCur.equals(FG_STARTED)) {
      // in either case, sync may not commit.
      Log.w(TAG, "syncCommittable. failure. state: " + mCur + " tag: " + pTag);
      return false;
    } else if (mCur.equals(SYNCABLE)) {
      Log.w(TAG, "syncCommittable. success. state: " + mCur + " tag: " + pTag);
      return true;
    } else {
      Log.w(TAG, "syncCommittable. failure. state: " + mCur + " tag: " + pTag);
      return false;
    }
  }

  /**
   * Starting from FG_ENDED or SYNCABLE moves to FG_STARTED and returns true. Starting from
   * FG_STARTED (a second start before an end) moves to ERROR, and starting from ERROR returns
   * false.
   */
  public synchronized boolean startOperation(String pTag, int pInstIdx) {
    if (mCur.equals(FG_ENDED)) {
      Log.w(TAG, "startOperation 1. success. state: " + mCur + " tag: "
        + pTag + " inst: " + pInstIdx);
      accept(FG_ENDED, FG_STARTED);
      return true;
    } else if (mCur.equals(SYNCABLE)) {
      Log.w(TAG, "startOperation 2. success. state: " + mCur + " tag: "
        + pTag + " inst: " + pInstIdx);
      accept(SYNCABLE, FG_STARTED);
      return true;
    } else if (mCur.equals(FG_STARTED)) {
      // There is no return here; control falls through to the failure log and returns false, now
      // in ERROR.
      error();
    }

    Log.w(TAG, "startOperation. failure. state: " + mCur + " tag: "
      + pTag + " inst: " + pInstIdx);
    return false;
  }

  /**
   * Only FG_STARTED succeeds, moving back to FG_ENDED. An end with no matching start, from
   * FG_ENDED or SYNCABLE, moves to ERROR.
   */
  public synchronized boolean endOperation(String pTag, int pInstIdx) {
    if (mCur.equals(FG_ENDED)) {
      Log.w(TAG, "endOperation. failure 1. state: "
        + mCur + " tag: " + pTag + " inst: " + pInstIdx);
      error();
    } else if (mCur.equals(SYNCABLE)) {
      Log.w(TAG, "endOperation. failure 2. state: "
        + mCur + " tag: " + pTag + " inst: " + pInstIdx);
      error();
    } else if (mCur.equals(FG_STARTED)) {
      Log.w(TAG, "endOperation. success. state: " + mCur
        + " tag: " + pTag + " inst: " + pInstIdx);
      accept(FG_STARTED, FG_ENDED);
      return true;
    }

    // Reached after either error() branch, and from ERROR, which no branch above handles.
    Log.w(TAG, "endOperation. failure 3. state: " + mCur
      + " tag: " + pTag + " inst: " + pInstIdx);
    return false;
  }
}
