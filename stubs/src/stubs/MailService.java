/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.google.gson.Gson;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The program's mail web service: one address taking a JSON request line (for Append followed by
 * CRLF and the EML bytes) and doing what it asks on the Gmail stand-in's mailbox of the request's
 * account, after checking its access token: the message kept in All Mail, copies in its folders.
 * Answers {"Result":"OK","ResponseData":{...}}, or an Error.
 */
public final class MailService {

  public static final String PATH = "/mail";

  private static final String ALL_MAIL = "[Gmail].All Mail";
  private static final String TRASH = "[Gmail].Trash";

  /** The request as the program sends it */
  static final class Request {
    String action;
    String email;
    String access_token;
    String[] folders;
    String[] messageID;
    boolean[] seen;
    String[] idx_folders;
    String sess_id;
    String trial_header;
  }

  private final SignIn signIn;
  private final GmailImap gmail;
  /** Answers given instead of the next ones of an action, to try the program on the service's errors */
  private final Map<String, ConcurrentLinkedQueue<String>> nextAnswers = new java.util.concurrent.ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>();
  /** The requests served, by action */
  public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

  MailService(SignIn signIn, GmailImap gmail) {
    this.signIn = signIn;
    this.gmail = gmail;
  }

  void register(HttpServer http) {
    http.createContext(PATH, this::serve);
  }

  /** The next request of that action is answered with this JSON instead */
  public void answerNext(String action, String json) {
    nextAnswers.computeIfAbsent(action, key -> new ConcurrentLinkedQueue<String>()).add(json);
  }

  private void serve(HttpExchange exchange) throws IOException {
    byte[] body = StandIns.readBody(exchange);
    int lineEnd = indexOf(body, (byte) '\r');
    Request request;
    try {
      request = new Gson().fromJson(new String(body, 0, lineEnd < 0 ? body.length : lineEnd, StandardCharsets.UTF_8), Request.class);
    }
    catch (RuntimeException e) {
      request = null;
    }
    if (request == null || request.action == null) {
      StandIns.send(exchange, 200, "application/json", "{\"Result\":\"Bad\",\"Error\":\"Malformed request\"}");
      return;
    }
    served.add(request.action);
    String scripted = nextAnswers.containsKey(request.action) ? nextAnswers.get(request.action).poll() : null;
    if (scripted != null) {
      StandIns.send(exchange, 200, "application/json", scripted);
      return;
    }
    String account = signIn.accountOf(request.access_token);
    if (account == null || !account.equalsIgnoreCase(request.email)) {
      StandIns.send(exchange, 200, "application/json", "{\"Result\":\"Error\",\"Error\":\"[AUTHENTICATIONFAILED] Invalid credentials (Failure)\"}");
      return;
    }
    try {
      Map<String, Object> data = act(request, gmail.mailbox(account), lineEnd < 0 ? new byte[0]
          : Arrays.copyOfRange(body, Math.min(body.length, lineEnd + 2), body.length));
      Map<String, Object> answer = new LinkedHashMap<String, Object>();
      answer.put("Result", "OK");
      answer.put("ResponseData", data);
      StandIns.send(exchange, 200, "application/json", new Gson().toJson(answer));
    }
    catch (Exception e) {
      Map<String, Object> answer = new LinkedHashMap<String, Object>();
      answer.put("Result", "Error");
      answer.put("Error", String.valueOf(e.getMessage()));
      StandIns.send(exchange, 200, "application/json", new Gson().toJson(answer));
    }
  }

  private static int indexOf(byte[] bytes, byte value) {
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == value) {
        return i;
      }
    }
    return -1;
  }

  private Map<String, Object> act(Request request, GreenMailUser user, byte[] eml) throws Exception {
    Map<String, Object> data = new HashMap<String, Object>();
    String[] ids = request.messageID == null ? new String[0] : request.messageID;
    switch (request.action) {
      case "Append":
        LinkedHashSet<String> everywhere = new LinkedHashSet<String>(names(request.idx_folders));
        everywhere.addAll(names(request.folders));
        everywhere.add(ALL_MAIL);
        for (String folder : everywhere) {
          remove(folder(user, folder), ids[0]);
        }
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml));
        Flags flags = new Flags();
        if (request.seen != null && request.seen[0]) {
          flags.add(Flags.Flag.SEEN);
        }
        folder(user, ALL_MAIL).appendMessage(message, flags, new Date());
        for (String folder : names(request.folders)) {
          folder(user, folder).appendMessage(message, flags, new Date());
        }
        data.put("is_processed", true);
        break;
      case "Seen":
        boolean found = false;
        for (String folder : withAllMail(request.folders)) {
          StoredMessage stored = find(folder(user, folder), ids[0]);
          if (stored != null) {
            stored.setFlag(Flags.Flag.SEEN, request.seen[0]);
            found = true;
          }
        }
        data.put("is_processed", found);
        break;
      case "SeenBack":
        Map<String, Boolean> seenBack = new HashMap<String, Boolean>();
        for (int i = 0; i < ids.length; i++) {
          StoredMessage stored = find(folder(user, ALL_MAIL), ids[i]);
          if (stored != null && stored.isSet(Flags.Flag.SEEN) != request.seen[i]) {
            seenBack.put(ids[i], stored.isSet(Flags.Flag.SEEN));
          }
        }
        data.put("seen_back", seenBack);
        break;
      case "DeleteBack":
        List<String> gone = new ArrayList<String>();
        for (String id : ids) {
          if (find(folder(user, ALL_MAIL), id) == null) {
            gone.add(id);
          }
        }
        data.put("delete_back", gone);
        break;
      case "Delete":
        StoredMessage stored = find(folder(user, ALL_MAIL), ids[0]);
        if (stored != null) {
          folder(user, ALL_MAIL).copyMessage(stored.getUid(), folder(user, TRASH));
          for (String folder : withAllMail(request.folders)) {
            remove(folder(user, folder), ids[0]);
          }
        }
        data.put("is_processed", stored != null);
        break;
      case "CheckTrial":
        for (String id : ids) {
          StoredMessage trial = find(folder(user, ALL_MAIL), id);
          String[] marks = trial == null || request.trial_header == null ? null : trial.getMimeMessage().getHeader(request.trial_header);
          if (marks != null) {
            data.put("trial", marks[0].trim());
            break;
          }
        }
        break;
      case "Folders":
        List<String> folders = new ArrayList<String>();
        for (MailFolder folder : host().listMailboxes(user, "*")) {
          if (folder.isSelectable()) {
            folders.add(folder.getFullName().replaceFirst("^#mail\\.[^.]+\\.", ""));
          }
        }
        data.put("custom_folders", folders);
        break;
      case "CreateFolder":
        folder(user, name(request.folders[0]));
        break;
      case "Bye":
        break;
      default:
        throw new IllegalArgumentException("Unknown action " + request.action);
    }
    return data;
  }

  private ImapHostManager host() {
    return gmail.greenMail.getManagers().getImapHostManager();
  }

  /** The program names folder levels with "/", GreenMail with "." */
  private static String name(String folder) {
    return folder.replace('/', '.');
  }

  private static List<String> names(String[] folders) {
    List<String> names = new ArrayList<String>();
    for (String folder : folders == null ? new String[0] : folders) {
      names.add(name(folder));
    }
    return names;
  }

  private static List<String> withAllMail(String[] folders) {
    List<String> names = names(folders);
    names.add(0, ALL_MAIL);
    return names;
  }

  /** The folder, created when missing */
  private MailFolder folder(GreenMailUser user, String name) throws Exception {
    MailFolder folder = host().getFolder(user, name);
    return folder != null ? folder : host().createMailbox(user, name);
  }

  private static StoredMessage find(MailFolder folder, String messageId) throws Exception {
    for (StoredMessage message : folder.getNonDeletedMessages()) {
      if (messageId != null && messageId.equalsIgnoreCase(message.getMimeMessage().getMessageID())) {
        return message;
      }
    }
    return null;
  }

  private static void remove(MailFolder folder, String messageId) throws Exception {
    StoredMessage message = find(folder, messageId);
    if (message != null) {
      message.setFlag(Flags.Flag.DELETED, true);
      folder.expunge();
    }
  }
}
