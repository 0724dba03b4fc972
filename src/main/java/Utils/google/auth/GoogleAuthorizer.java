package Utils.google.auth;

import Syncronization.Settings;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Signs in to the Google account (OAuth 2 for installed applications).
 */
public final class GoogleAuthorizer {

  private GoogleAuthorizer() {
  }

  public static Credential authorize(Settings settings, boolean forceApproval, boolean interactive,
      AuthListeners.AccountConfirmation confirmation)
      throws ServiceException, GeneralSecurityException, AuthorizationException, IOException {
    throw new UnsupportedOperationException("[signin] GoogleAuthorizer");
  }
}
