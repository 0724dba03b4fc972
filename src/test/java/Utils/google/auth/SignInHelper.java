package Utils.google.auth;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lets tests of other packages play the browser of the Google sign-in.
 */
public final class SignInHelper {

  private SignInHelper() {
  }

  /** Every consent page opened from now on is approved for the entered account */
  public static void approveEverySignIn() {
    GoogleAuthorizer.browser = url -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
  }
}
