package Contacts;

import Forms.AppInfo;
import Forms.SettingsDialog;

import Syncronization.Settings;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Google Contacts through the GData contacts client: the service of the settings' account, its
 * feeds, and the restore of contacts files (GData contact entries or feeds, as the client writes
 * them) into Google.
 */
public final class ContactsSync {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** The id of Google's "My Contacts" system group */
  static final String MY_CONTACTS = "Contacts";

  private ContactsSync() {
  }

  /** The contacts service signed in with the credential */
  static ContactsService connect(Credential credential) {
    ContactsService service = new ContactsService(AppInfo.NAME + "-" + AppInfo.VERSION);
    service.setOAuth2Credentials(credential);
    return service;
  }

  /** The address of the account's "contacts" or "groups" feed */
  static URL feed(Settings settings, String kind) throws java.net.MalformedURLException {
    return new URL(settings.getContactsUrl() + "/" + kind + "/" + URLEncoder.encode(settings.getGoogleAccount(), StandardCharsets.UTF_8) + "/full");
  }

  /** Every entry of a feed */
  static URL all(URL feed) throws java.net.MalformedURLException {
    return new URL(feed + "?max-results=100000");
  }

  /** The id of the "My Contacts" group */
  static String myContactsId(ContactsService service, Settings settings) throws Exception {
    for (ContactGroupEntry group : service.getFeed(all(feed(settings, "groups")), ContactGroupFeed.class).getEntries()) {
      if (group.hasSystemGroup() && MY_CONTACTS.equals(group.getSystemGroup().getId())) {
        return group.getId();
      }
    }
    return null;
  }

  /** The contacts of a file holding a feed or a single entry */
  static List<ContactEntry> read(File file, ContactsService service) throws Exception {
    String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    if (xml.matches("(?s).*<(\\w+:)?feed[\\s>].*")) {
      ContactFeed feed = new ContactFeed();
      feed.parseAtom(service.getExtensionProfile(), new StringReader(xml));
      return feed.getEntries();
    }
    ContactEntry entry = new ContactEntry();
    entry.parseAtom(service.getExtensionProfile(), new StringReader(xml));
    List<ContactEntry> entries = new ArrayList<ContactEntry>();
    entries.add(entry);
    return entries;
  }

  /** Puts the contacts of the files back into Google, in My Contacts */
  public static void restore(ArrayList<String> files, Settings settings) throws Exception {
    Credential credential = SettingsDialog.authorizeGoogleAccount(null, settings, null, false);
    ContactsService service = connect(credential);
    String myContacts = myContactsId(service, settings);
    int restored = 0;
    for (String path : files) {
      for (ContactEntry entry : read(new File(path), service)) {
        entry.setId(null);
        entry.getLinks().clear();
        entry.getGroupMembershipInfos().clear();
        if (myContacts != null) {
          entry.addGroupMembershipInfo(new GroupMembershipInfo(false, myContacts));
        }
        service.insert(feed(settings, "contacts"), entry);
        restored++;
      }
    }
    LOG.info("Restored " + restored + " contact(s) to Google.");
  }
}
