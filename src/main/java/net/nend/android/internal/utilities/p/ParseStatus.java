package net.nend.android.internal.utilities.p;

/**
 * How parsing an {@link XmlDocument} ended: NONE when it succeeded, else the kind of exception.
 */
public enum ParseStatus {
  NONE,
  PARSE_CONFIGURATION_EXCEPTION,
  SAX_EXCEPTION,
  IO_EXCEPTION,
}
