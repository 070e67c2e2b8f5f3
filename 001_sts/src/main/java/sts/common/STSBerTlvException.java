/*
 * Carries the errors thrown while parsing, building and converting TLV values; its text is the
 * class name, plus the message when one exists.
 */
package sts.common;

public class STSBerTlvException
extends STSException {
  public STSBerTlvException(String msg) {
    super(msg);
  }

  public STSBerTlvException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public STSBerTlvException(Throwable cause) {
    super(cause);
  }

  public STSBerTlvException() {
    super();
  }

  public String toString() {
    String s = "STSBerTlvException";
    String message = getMessage();

    // A null message gives just the bare name instead of appending ": null".
    return (message != null)
            ? (s + ": " + message)
            : s;
  }
} // class STSBerTlvException
