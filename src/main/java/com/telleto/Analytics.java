/*
 * Turns app events and errors into java.util.logging records: track and trackStatus log one info
 * line that joins category, action, label and the status with spaces. trackEvent and logEvent only
 * forward to track. The two error methods log the exception with its stack trace at WARNING.
 */
package com.telleto;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the analytics service: every call is only logged.
 */
public class Analytics {
  private static final Logger LOGGER = Logger.getLogger(Analytics.class.getName());

  public static void track(String category, String action, String label) {
    LOGGER.info(category + ": " + action + " " + label);
  }

  public static void trackStatus(String category, String action, String label, int status) {
    LOGGER.info(category + ": " + action + " " + label + " " + status);
  }

  public static void trackEvent(String category, String action, String label) {
    track(category, action, label);
  }

  public static void logEvent(String name, String source, String label) {
    track(name, source, label);
  }

  public static void logError(Object source, Exception e) {
    // String.valueOf turns a null source into the text "null" instead of throwing.
    LOGGER.log(Level.WARNING, String.valueOf(source), e);
  }

  public static void logException(String source, Exception e) {
    LOGGER.log(Level.WARNING, source, e);
  }
}
