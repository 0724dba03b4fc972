package Utils.google.auth;

import java.io.IOException;

/**
 * The Google sign-in was denied in the browser, or the account accepted there was refused.
 */
public class AuthorizationException extends IOException {

  private static final long serialVersionUID = 1L;

  public AuthorizationException(String message) {
    super(message);
  }
}
