/*
 * Starts MainActivity once through Shell.start and prints the URL the WebView last loaded and its
 * user agent, for reading by hand rather than asserting.
 */
package com.norleza.admin;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -q test -Dtest=Launch): Android starts this app by creating MainActivity;
 * here Robolectric is that host. Prints what the app did. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    MainActivity a = Shell.start();
    System.out.println("Loaded URL: " + shadowOf(Shell.web(a)).getLastLoadedUrl());
    System.out.println("User agent: " + Shell.web(a).getSettings().getUserAgentString());
  }
}
