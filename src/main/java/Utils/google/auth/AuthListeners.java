package Utils.google.auth;

/**
 * Callbacks of the Google sign-in.
 */
public final class AuthListeners {

  private AuthListeners() {
  }

  /** Decides whether the account accepted in the browser may be used */
  public interface AccountConfirmation {
    boolean confirmAccount(String expectedAccount, String acceptedAccount);
  }
}
