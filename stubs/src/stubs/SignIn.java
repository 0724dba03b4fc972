/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Google sign-in (OAuth 2) stand-in. The consent address approves at once for the account it is
 * given ("account", else "login_hint") and redirects with a code, or with error=access_denied when
 * "deny" is set; the token address exchanges codes and refresh tokens for access tokens valid an
 * hour; the userinfo address names the account of a token.
 */
public final class SignIn {

  public static final String AUTH_PATH = "/o/oauth2/auth";
  public static final String TOKEN_PATH = "/token";
  public static final String USERINFO_PATH = "/userinfo";

  /** What a code or token was issued for */
  private static final class Grant {
    final String account;
    final String clientId;
    final long expires;

    Grant(String account, String clientId, long expires) {
      this.account = account;
      this.clientId = clientId;
      this.expires = expires;
    }
  }

  private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
  private final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
  private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
  /** Told of every account that signs in */
  final List<Consumer<String>> accountListeners = new CopyOnWriteArrayList<Consumer<String>>();

  void register(HttpServer http) {
    http.createContext(AUTH_PATH, this::consent);
    http.createContext(TOKEN_PATH, this::token);
    http.createContext(USERINFO_PATH, this::userInfo);
  }

  /** The account of a valid access token, or null */
  public String accountOf(String accessToken) {
    Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
    return grant == null || grant.expires < System.currentTimeMillis() ? null : grant.account;
  }

  /** The client an access token was issued to, or null */
  public String clientOf(String accessToken) {
    Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
    return grant == null ? null : grant.clientId;
  }

  private void consent(HttpExchange exchange) throws IOException {
    Map<String, String> query = StandIns.parse(exchange.getRequestURI().getRawQuery());
    String account = query.getOrDefault("account", query.getOrDefault("login_hint", "")).trim().toLowerCase();
    String redirect = query.get("redirect_uri");
    if (redirect == null || query.get("client_id") == null) {
      StandIns.send(exchange, 400, "text/plain", "redirect_uri and client_id are required");
      return;
    }
    String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "";
    String target;
    if (query.containsKey("deny") || account.isEmpty()) {
      target = redirect + "?error=access_denied" + state;
    }
    else {
      String code = UUID.randomUUID().toString();
      codes.put(code, new Grant(account, query.get("client_id"), System.currentTimeMillis() + 600000));
      target = redirect + "?code=" + code + state;
    }
    exchange.getResponseHeaders().set("Location", target);
    StandIns.send(exchange, 302, "text/plain", "");
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = StandIns.parse(new String(StandIns.readBody(exchange), StandardCharsets.UTF_8));
    Grant grant;
    String refreshToken;
    if ("authorization_code".equals(form.get("grant_type"))) {
      grant = codes.remove(String.valueOf(form.get("code")));
      refreshToken = UUID.randomUUID().toString();
    }
    else {
      refreshToken = String.valueOf(form.get("refresh_token"));
      grant = "refresh_token".equals(form.get("grant_type")) ? refreshTokens.get(refreshToken) : null;
    }
    if (grant == null || grant.expires < System.currentTimeMillis() || !grant.clientId.equals(form.get("client_id"))) {
      StandIns.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
      return;
    }
    refreshTokens.put(refreshToken, new Grant(grant.account, grant.clientId, Long.MAX_VALUE));
    String accessToken = UUID.randomUUID().toString().replace("-", "");
    accessTokens.put(accessToken, new Grant(grant.account, grant.clientId, System.currentTimeMillis() + 3600000));
    accountListeners.forEach(listener -> listener.accept(grant.account));

    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("access_token", accessToken);
    answer.put("token_type", "Bearer");
    answer.put("expires_in", 3600);
    answer.put("refresh_token", refreshToken);
    StandIns.send(exchange, 200, "application/json", new Gson().toJson(answer));
  }

  private void userInfo(HttpExchange exchange) throws IOException {
    String account = accountOf(StandIns.bearer(exchange));
    if (account == null) {
      StandIns.send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
    }
    else {
      StandIns.send(exchange, 200, "application/json", "{\"email\":\"" + account + "\",\"email_verified\":true}");
    }
  }
}
