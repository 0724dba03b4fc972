package Utils.google.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Forms.SettingsDialog;

import Syncronization.Settings;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.StandInHome;

class GoogleAuthorizerTest {

  private StandIns standIns;
  private Settings settings;
  /**
   * JUnit builds a new test instance for each test, so this count starts at zero every time.
   */
  private final AtomicInteger consents = new AtomicInteger();

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    settings = StandInHome.create(standIns, "googleEmail=jdoe@example.com");
    // Replaces the browser that StandInHome.create set up with the counting one; the empty extra
    // means plain approval for the entered account.
    approveAs("");
  }

  @AfterEach
  void tearDown() {
    standIns.stop();
  }

  /** Plays the browser: opens the consent address with these extra parameters */
  private void approveAs(String extra) {
    GoogleAuthorizer.browser = url -> {
      consents.incrementAndGet();
      HttpURLConnection connection = (HttpURLConnection) new URL(url + extra).openConnection();
      connection.getResponseCode();
    };
  }

  /**
   * Accepts a signed-in account only when it matches the entered one, ignoring case.
   */
  private static final AuthListeners.AccountConfirmation SAME_ACCOUNT = (expected, accepted) -> expected.equalsIgnoreCase(accepted);

  @Test
  void signInGivesACredentialAndTheNextOneNeedsNoBrowser() throws Exception {
    Credential credential = SettingsDialog.authorizeGoogleAccount(null, settings, null, false);
    assertEquals("jdoe@example.com", standIns.signIn.accountOf(credential.getAccessToken()));

    // A browser that throws shows that the second sign-in uses stored tokens, and consents stays
    // at 1.
    GoogleAuthorizer.browser = url -> {
      throw new IOException("no browser now");
    };
    Credential again = SettingsDialog.authorizeGoogleAccount(null, settings, null, false);
    assertEquals("jdoe@example.com", standIns.signIn.accountOf(again.getAccessToken()));
    assertEquals(1, consents.get());
  }

  @Test
  void anotherAccountThanTheEnteredOneIsRefusedAndNotStored() throws Exception {
    approveAs("&account=someone.else@example.com");
    AuthorizationException refused = assertThrows(AuthorizationException.class,
        () -> GoogleAuthorizer.authorize(settings, false, true, SAME_ACCOUNT));
    assertTrue(refused.getMessage().contains("someone.else@example.com"));
    // The refused sign-in stored nothing, so a sign-in that may not open the browser fails as
    // well.
    assertThrows(AuthorizationException.class, () -> GoogleAuthorizer.authorize(settings, false, false, SAME_ACCOUNT),
        "nothing stored to sign in without the browser");
  }

  @Test
  void aDeniedConsentEndsTheSignIn() {
    approveAs("&deny=1");
    AuthorizationException denied = assertThrows(AuthorizationException.class,
        () -> GoogleAuthorizer.authorize(settings, false, true, SAME_ACCOUNT));
    assertTrue(denied.getMessage().contains("access_denied"));
  }

  @Test
  void aCustomClientSignsInOnItsOwnAndForcedApprovalAsksAgain() throws Exception {
    settings.setUseDefaultOAuth(false);
    settings.setClientId("custom-client");
    settings.setClientSecret("custom-secret");
    Credential credential = GoogleAuthorizer.authorize(settings, false, true, SAME_ACCOUNT);
    assertEquals("custom-client", standIns.signIn.clientOf(credential.getAccessToken()));

    // Forced approval asks again although the custom client has tokens, and the default client
    // then needs a consent of its own.
    GoogleAuthorizer.authorize(settings, true, true, SAME_ACCOUNT);
    assertEquals(2, consents.get());
    settings.setUseDefaultOAuth(true);
    GoogleAuthorizer.authorize(settings, false, true, SAME_ACCOUNT);
    assertEquals(3, consents.get(), "the default client has tokens of its own");
  }
}
