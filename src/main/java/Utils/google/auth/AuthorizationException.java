package Utils.google.auth;

/**
 * The Google sign-in was denied or refused.
 */
public class AuthorizationException extends Exception {

  private static final long serialVersionUID = 1L;

  public AuthorizationException(String message) {
    super(message);
  }
}
