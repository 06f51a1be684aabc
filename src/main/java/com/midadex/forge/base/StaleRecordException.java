package com.midadex.forge.base;

/**
 * Used internally by Forge when an attempt is made to use a Record for which
 * the process call is no longer in scope.
 * 
 */

public class StaleRecordException extends RuntimeException {

  /**
   * The default message covers use of a Record after it is emitted or after process returns.
   */
  public StaleRecordException()
  {
    super(
        "A component can not handle a record after it"
            + " emits the record or after it returns from the process method.");
  }

  public StaleRecordException(String message)
  {
    super(message);
  }

}
