package net.nend.android.internal.utilities.s;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every error reported while parsing, in order, for the caller to read.
 */
public class ErrorReporter {

  private final List<VastError> errors = new ArrayList<>();

  public void report(VastError error) {
    errors.add(error);
  }

  public List<VastError> getErrors() {
    return errors;
  }
}
