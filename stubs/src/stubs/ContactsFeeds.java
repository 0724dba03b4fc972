/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.SystemGroup;
import com.google.gdata.util.common.xml.XmlWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Google Contacts: the GData contacts and groups feeds (PATH/contacts/USER/full and
 * PATH/groups/USER/full): list (start-index, max-results), read, insert, update and delete, for the
 * account of the request's access token. Each account starts with Google's system groups.
 */
public final class ContactsFeeds {

  public static final String PATH = "/m8/feeds";

  /** Google's system groups: id and title */
  private static final String[][] SYSTEM_GROUPS = { { "Contacts", "System Group: My Contacts" },
      { "Friends", "System Group: Friends" }, { "Family", "System Group: Family" }, { "Coworkers", "System Group: Coworkers" } };

  private final SignIn signIn;
  private final ExtensionProfile profile = new ContactsService("stand-in").getExtensionProfile();
  /** account/kind -> id -> entry */
  private final Map<String, Map<String, BaseEntry<?>>> store = new HashMap<String, Map<String, BaseEntry<?>>>();

  ContactsFeeds(SignIn signIn) {
    this.signIn = signIn;
  }

  void register(HttpServer http) {
    http.createContext(PATH, this::serve);
  }

  /** The entries of an account's feed; the base address names the system groups created first */
  private Map<String, BaseEntry<?>> entries(String account, String kind, String base) {
    Map<String, BaseEntry<?>> entries = store.get(account + "/" + kind);
    if (entries == null) {
      entries = new LinkedHashMap<String, BaseEntry<?>>();
      store.put(account + "/" + kind, entries);
      if (kind.equals("groups")) {
        for (String[] group : SYSTEM_GROUPS) {
          ContactGroupEntry entry = new ContactGroupEntry();
          entry.setTitle(new PlainTextConstruct(group[1]));
          entry.setSystemGroup(new SystemGroup(group[0]));
          entry.setId(base + "/base/" + group[0]);
          entry.addLink(Link.Rel.SELF, Link.Type.ATOM, base + "/full/" + group[0]);
          entry.setUpdated(DateTime.now());
          entries.put(group[0], entry);
        }
      }
    }
    return entries;
  }

  private synchronized void serve(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
    String account = signIn.accountOf(StandIns.bearer(exchange));
    if (parts.length < 4 || !(parts[1].equals("contacts") || parts[1].equals("groups")) || !parts[3].equals("full")) {
      StandIns.send(exchange, 404, "text/plain", "Not found");
      return;
    }
    String user = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
    if (account == null || !(user.equalsIgnoreCase(account) || user.equals("default"))) {
      StandIns.send(exchange, 401, "text/plain", "Token invalid");
      return;
    }
    String kind = parts[1];
    String id = parts.length > 4 ? parts[4] : null;
    // Ids and links keep the user segment as sent, so a request made with default gets default in
    // them, whereas Google writes the account's address there.
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "/" + kind + "/" + parts[2];
    Map<String, BaseEntry<?>> entries = entries(account, kind, base);
    String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
        ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
    try {
      if (id != null && !entries.containsKey(id)) {
        StandIns.send(exchange, 404, "text/plain", "No entry " + id);
      }
      else if (method.equals("GET") && id == null) {
        Map<String, String> query = StandIns.parse(exchange.getRequestURI().getRawQuery());
        int start = Integer.parseInt(query.getOrDefault("start-index", "1"));
        int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
        BaseFeed<?, ?> feed = kind.equals("contacts") ? new ContactFeed() : new ContactGroupFeed();
        List<BaseEntry<?>> all = new ArrayList<BaseEntry<?>>(entries.values());
        for (BaseEntry<?> entry : all.subList(Math.min(all.size(), start - 1), Math.min(all.size(), start - 1 + max))) {
          addTo(feed, entry);
        }
        feed.setId(base + "/full");
        feed.setUpdated(DateTime.now());
        feed.setTotalResults(all.size());
        feed.setStartIndex(start);
        feed.setItemsPerPage(max);
        answer(exchange, 200, feed::generateAtom);
      }
      else if (method.equals("GET")) {
        BaseEntry<?> entry = entries.get(id);
        answer(exchange, 200, entry::generateAtom);
      }
      else if (method.equals("POST") || method.equals("PUT")) {
        BaseEntry<?> entry = kind.equals("contacts") ? new ContactEntry() : new ContactGroupEntry();
        entry.parseAtom(profile, new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        String key = id == null ? UUID.randomUUID().toString().replace("-", "").substring(0, 16) : id;
        entry.setId(base + "/base/" + key);
        entry.getLinks().clear();
        entry.addLink(Link.Rel.SELF, Link.Type.ATOM, base + "/full/" + key);
        entry.addLink(Link.Rel.ENTRY_EDIT, Link.Type.ATOM, base + "/full/" + key);
        entry.setUpdated(DateTime.now());
        // Each stored entry gets a new etag, but no If-Match header is ever checked, so an update
        // or delete with a stale etag never gets the 412 that Google's feeds answer.
        entry.setEtag("\"" + UUID.randomUUID() + "\"");
        entries.put(key, entry);
        answer(exchange, id == null ? 201 : 200, entry::generateAtom);
      }
      else if (method.equals("DELETE")) {
        entries.remove(id);
        StandIns.send(exchange, 200, "text/plain", "");
      }
      else {
        StandIns.send(exchange, 405, "text/plain", method);
      }
    }
    catch (Exception e) {
      StandIns.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void addTo(BaseFeed feed, BaseEntry<?> entry) {
    feed.getEntries().add(entry);
  }

  /** Writes Atom XML */
  private interface Generator {
    void generate(XmlWriter writer, ExtensionProfile profile) throws IOException;
  }

  private void answer(HttpExchange exchange, int status, Generator generator) throws IOException {
    StringWriter text = new StringWriter();
    XmlWriter writer = new XmlWriter(text);
    generator.generate(writer, profile);
    writer.flush();
    StandIns.send(exchange, status, "application/atom+xml", text.toString());
  }
}
