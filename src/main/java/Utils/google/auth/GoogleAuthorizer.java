/*
 * Gets a Google credential for the settings' account, keyed by client and email in a file store,
 * and reuses it while it can be refreshed. Without usable tokens, and only for interactive
 * callers, it runs the installed-app flow. LoopbackReceiver starts a one-off HTTP server, and its
 * callback completes a future that waitForCode blocks on. After sign-in, the userinfo endpoint
 * names the account that was actually accepted, and the confirmation callback can reject it. A
 * denied sign-in and a rejected account both delete the stored tokens.
 */
package Utils.google.auth;

import Syncronization.Settings;

import Utils.CommonUtils;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.gdata.util.ServiceException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Signs in to the Google account: OAuth 2 for installed applications. The consent page opens in
 * the system browser (its address is printed as well) and the code comes back to a receiver on
 * loopback. The tokens are stored per Google email under the config home and reused, refreshed
 * when needed, without a browser.
 */
public final class GoogleAuthorizer {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** The program's own client, used while "Use default" is ticked */
  static final String DEFAULT_CLIENT_ID = "mailbridge-desktop.apps.googleusercontent.com";
  static final String DEFAULT_CLIENT_SECRET = "mailbridge-desktop-client";

  /** Mail over IMAP, the contacts feeds, and who the account is */
  static final List<String> SCOPES = Arrays.asList("https://mail.google.com/", "https://www.google.com/m8/feeds",
      "https://www.googleapis.com/auth/userinfo.email");

  /** How long the receiver waits for the browser */
  private static final long CONSENT_TIMEOUT_MINUTES = 10;

  /** Opens the consent page */
  static AuthorizationCodeInstalledApp.Browser browser = new AuthorizationCodeInstalledApp.DefaultBrowser();

  private GoogleAuthorizer() {
  }

  /**
   * The credential of the settings' Google account.
   * @param forceApproval Ask for consent again even with stored tokens
   * @param interactive Open the browser when there are no stored tokens; else fail
   * @param confirmation Decides whether the account accepted in the browser may be used
   */
  public static Credential authorize(Settings settings, boolean forceApproval, boolean interactive,
      AuthListeners.AccountConfirmation confirmation)
      throws ServiceException, GeneralSecurityException, AuthorizationException, IOException {
    // Both values come from the same flag, so a default id is never paired with a custom secret.
    String clientId = settings.isUseDefaultOAuth() ? DEFAULT_CLIENT_ID : settings.getClientId();
    String clientSecret = settings.isUseDefaultOAuth() ? DEFAULT_CLIENT_SECRET : settings.getClientSecret();
    AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(),
        new NetHttpTransport(), GsonFactory.getDefaultInstance(), new GenericUrl(settings.getTokenUrl()),
        new ClientParametersAuthentication(clientId, clientSecret), clientId, settings.getAuthUrl()).setScopes(SCOPES)
        .setDataStoreFactory(new FileDataStoreFactory(new File(Settings.getConfigHome(), "tokens"))).build();
    String expected = settings.getGoogleEmail();
    String userId = (clientId + "/" + expected).toLowerCase();

    Credential stored = flow.loadCredential(userId);
    if (stored != null && !forceApproval) {
      Long expiresIn = stored.getExpiresInSeconds();
      // A token whose expiry is unknown or under 60 seconds is refreshed first; a refresh that
      // yields no new token ends here.
      if ((expiresIn == null || expiresIn < 60) && !stored.refreshToken()) {
        throw new AuthorizationException("Can't refresh the Google sign-in of " + expected + ".");
      }
      return stored;
    }
    // Non-interactive callers, such as scheduled syncs, fail rather than open a browser.
    if (!interactive) {
      throw new AuthorizationException("Sign in to Google " + expected + " in the settings first.");
    }
    // AuthorizationCodeInstalledApp.authorize returns a stored credential that still has a refresh
    // token without asking, so it must be dropped for a forced approval.
    flow.getCredentialDataStore().delete(userId);

    Credential credential;
    try {
      // authorize gets the redirect address from the receiver, opens the consent page, waits for
      // the code, exchanges it for tokens and stores them under userId.
      credential = new AuthorizationCodeInstalledApp(flow, new LoopbackReceiver(), browser) {
        @Override
        protected void onAuthorization(AuthorizationCodeRequestUrl url) throws IOException {
          // offline access asks Google for a refresh token, and login_hint preselects the expected
          // account.
          url.set("access_type", "offline").set("login_hint", expected);
          if (forceApproval) {
            // Makes Google show the consent page again, even for a grant already given.
            url.set("prompt", "consent");
          }
          super.onAuthorization(url);
        }
      }.authorize(userId);
    }
    catch (AuthorizationException e) {
      // A denial or timeout from the receiver leaves no tokens under this key.
      flow.getCredentialDataStore().delete(userId);
      throw e;
    }

    // The user may pick a different account in the browser than the settings name.
    String accepted = getAccount(settings, credential);
    if (confirmation != null && !confirmation.confirmAccount(expected, accepted)) {
      // The tokens were stored under the expected email's key, so they are deleted; otherwise a
      // later call would load them as that account's.
      flow.getCredentialDataStore().delete(userId);
      throw new AuthorizationException("The Google account accepted in the browser (" + accepted + ") is not " + expected + ".");
    }
    LOG.info("Signed in to Google as " + accepted + ".");
    return credential;
  }

  /** The email of the signed-in account */
  static String getAccount(Settings settings, Credential credential) throws IOException {
    String answer = credential.getTransport().createRequestFactory(credential)
        .buildGetRequest(new GenericUrl(settings.getUserInfoUrl())).execute().parseAsString();
    // Reads the "email" field of the userinfo JSON.
    return JsonParser.parseString(answer).getAsJsonObject().get("email").getAsString();
  }

  /** Receives the code the consent page redirects to, on loopback */
  static final class LoopbackReceiver implements VerificationCodeReceiver {
    /**
     * Completed once by the callback; later calls to complete are ignored.
     */
    private final CompletableFuture<String> code = new CompletableFuture<String>();
    private HttpServer server;

    @Override
    public String getRedirectUri() throws IOException {
      // Port 0 lets the system pick a free port; binding to loopback keeps the server off the
      // network.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
      server.createContext("/Callback", exchange -> {
        Map<String, String> query = new java.util.HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Splits the raw query on '&' and '=', e.g. "state=a&code=x%2Fy" gives code "x/y"; a pair
        // without '=' gets "".
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
          String[] parts = pair.split("=", 2);
          query.put(parts[0], parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        // The page is sent before the future completes, so the browser always gets an answer.
        byte[] page = (query.containsKey("code") ? "Signed in. You may close this window." : "Sign-in denied.")
            .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(page);
        }
        if (query.containsKey("code")) {
          code.complete(query.get("code"));
        }
        else {
          // The error parameter, such as access_denied, reaches waitForCode through the future.
          code.completeExceptionally(new AuthorizationException("access_denied: the Google sign-in was denied ("
              + query.getOrDefault("error", "no code") + ")."));
        }
      });
      server.start();
      // getRedirectUri must run before waitForCode, since it creates the server and its handler.
      return "http://localhost:" + server.getAddress().getPort() + "/Callback";
    }

    @Override
    public String waitForCode() throws IOException {
      try {
        // Blocks until the callback fires or ten minutes pass.
        return code.get(CONSENT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
      }
      catch (ExecutionException e) {
        // Unwraps the receiver's AuthorizationException, so authorize's catch sees it.
        throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
      }
      catch (InterruptedException | TimeoutException e) {
        // An interrupted or timed-out wait counts as a failed sign-in, so the tokens are deleted.
        throw new AuthorizationException("No answer from the Google sign-in: " + CommonUtils.getErrorMessage(e));
      }
    }

    @Override
    public void stop() {
      // stop can be called before getRedirectUri has created a server.
      if (server != null) {
        server.stop(0);
      }
    }
  }
}
