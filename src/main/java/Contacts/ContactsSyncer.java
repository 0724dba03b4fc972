/*
 * Keeps a Notes address book and a Google Contacts account in step, with synchronize() as the
 * single run that does it all. It signs in, loads Google's groups and contacts, backs up those
 * contacts, and reads the Notes Person and Group documents. Both sides are turned into the shared
 * Contact shape (fromNotes, fromGoogle) so that their digests compare, and they are written back
 * through writeNotes and writeGoogle. A properties file per account and replica maps each Notes
 * UNID to the Google id and the digest at the last sync. Remembered pairs are reconciled first,
 * then unpaired Notes contacts go to Google and unpaired Google contacts go to Notes. The group
 * maps and notesGroups are filled early in synchronize and are read by the conversions, so those
 * methods depend on that order.
 */
package Contacts;

import Forms.SettingsDialog;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.ConfigHelper;
import Utils.HashUtils;
import Utils.LotusHelper;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextContent;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.util.common.xml.XmlWriter;

import interfaces.IMainFormListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Synchronizes the Notes address book of the Contacts/IBM Notes page with Google Contacts, as the
 * Contacts pages say: the direction and the conflict rule, the first run, removed contacts, the
 * category filter, and Notes categories and/or groups as Google groups. Each pair it synced is
 * remembered under the config home (the Notes UNID, the Google id and a digest of the contact as
 * synced), so the side that changed, or lost the contact, is known next time.
 */
public final class ContactsSyncer {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** Notes Person items and the contact fields they hold */
  static final String[][] NOTES_ITEMS = { { "givenName", "FirstName" }, { "familyName", "LastName" }, { "email", "MailAddress" },
      { "workPhone", "OfficePhoneNumber" }, { "mobilePhone", "CellPhoneNumber" }, { "homePhone", "PhoneNumber" },
      { "company", "CompanyName" }, { "jobTitle", "JobTitle" }, { "street", "OfficeStreetAddress" }, { "city", "OfficeCity" },
      { "region", "OfficeState" }, { "postcode", "OfficeZIP" }, { "country", "OfficeCountry" }, { "notes", "Comment" } };

  /** Google's system groups by id, with the names the Contacts page gives them */
  static final Map<String, String> SYSTEM_GROUPS = new LinkedHashMap<String, String>();

  static {
    // LinkedHashMap keeps this order; the "My Contacts" name is the one fromGoogle leaves out of a
    // contact's groups and writeGoogle adds back.
    SYSTEM_GROUPS.put(ContactsSync.MY_CONTACTS, "My Contacts");
    SYSTEM_GROUPS.put("Friends", "Friends");
    SYSTEM_GROUPS.put("Family", "Family");
    SYSTEM_GROUPS.put("Coworkers", "Coworkers");
  }

  /**
   * Prefix of the rel values; phones, emails, organizations and addresses use it plus "work",
   * "mobile" or "home".
   */
  private static final String GD = "http://schemas.google.com/g/2005#";

  /** Temporary files of the sync, removed when it ends */
  public TempFiles tempFiles = new TempFiles();

  private final Settings settings;
  private final Synchronizer synchronizer;
  private final boolean keepBackup;

  /**
   * Set at the start of synchronize; every method that talks to Google or Notes needs them, so
   * none of them works before that call.
   */
  private ContactsService service;
  private URL contactsFeed;
  private Database book;
  /** Google groups: name -> id, id -> name */
  private final Map<String, String> groupIds = new HashMap<String, String>();
  /**
   * Kept in step with groupIds: both are filled from the groups feed in synchronize and again in
   * writeGoogle whenever it creates a group.
   */
  private final Map<String, String> groupNames = new HashMap<String, String>();
  /** Notes Group documents by name */
  private final Map<String, Document> notesGroups = new TreeMap<String, Document>(String.CASE_INSENSITIVE_ORDER);

  /**
   * @param keepBackup Keep the backup of Google's contacts taken before the sync (in the config
   *          home's Backups folder); else it is a temporary file
   */
  public ContactsSyncer(Settings settings, Synchronizer synchronizer, boolean keepBackup) {
    this.settings = settings;
    this.synchronizer = synchronizer;
    this.keepBackup = keepBackup;
  }

  /** A contact as both sides hold it: its fields, its groups (categories) and when it changed */
  static final class Contact {
    /**
     * A sorted map, so its toString lists keys in a fixed order and the digest does not depend on
     * the order in which fields were put.
     */
    final TreeMap<String, String> fields = new TreeMap<String, String>();
    /**
     * Case-insensitive, so "Work" and "work" are one group.
     */
    final TreeSet<String> groups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Epoch when no date is known, so any real date compares as newer.
     */
    Date modified = new Date(0);

    String digest() {
      return HashUtils.hash(fields + "|" + groups.toString().toLowerCase());
    }

    boolean hasName() {
      return fields.containsKey("givenName") || fields.containsKey("familyName");
    }
  }

  public IMainFormListener.SyncStatus synchronize() throws Exception {
    // Google sign-in, the contacts feed address and the Notes address book are opened first; every
    // later step uses them.
    service = ContactsSync.connect(SettingsDialog.authorizeGoogleAccount(null, settings, null, false));
    contactsFeed = ContactsSync.feed(settings, "contacts");
    book = LotusHelper.openAddressBook(LotusHelper.openSession(settings.getNotesPassword(), settings), settings);

    // System groups are named by SYSTEM_GROUPS and others by title, so the ticked Google groups,
    // Notes categories and Notes groups are all compared by these names.
    for (ContactGroupEntry group : service.getFeed(ContactsSync.all(ContactsSync.feed(settings, "groups")), ContactGroupFeed.class).getEntries()) {
      String name = group.hasSystemGroup() ? SYSTEM_GROUPS.get(group.getSystemGroup().getId()) : group.getTitle().getPlainText();
      groupIds.put(name, group.getId());
      groupNames.put(group.getId(), name);
    }
    // Keyed by entry id, in feed order, so paired ids from the state file can be looked up.
    Map<String, ContactEntry> google = new LinkedHashMap<String, ContactEntry>();
    for (ContactEntry entry : service.getFeed(ContactsSync.all(contactsFeed), ContactFeed.class).getEntries()) {
      google.put(entry.getId(), entry);
    }
    // Taken before anything is changed, so it holds Google's contacts as they were before this
    // run.
    backup(google.values());
    Map<String, Document> notes = new LinkedHashMap<String, Document>();
    // One search brings both forms; the Group documents land in notesGroups before any fromNotes
    // call, which needs them for membership.
    DocumentCollection docs = book.search("Form=\"Person\" | Form=\"Group\"", null, 0);
    for (Document doc = docs.getFirstDocument(); doc != null; doc = docs.getNextDocument()) {
      if ("Group".equalsIgnoreCase(LotusHelper.getItemText(doc, "Form"))) {
        notesGroups.put(LotusHelper.getItemText(doc, "ListName"), doc);
      }
      else {
        notes.put(doc.getUniversalID(), doc);
      }
    }

    // One file per pairing of account and address book: config home, "contacts_", the first 20
    // characters of the hash of the lowercased "account_replicaID", then ".properties".
    File stateFile = new File(Settings.getConfigHome() + "contacts_"
        + HashUtils.hash((settings.getGoogleAccount() + "_" + book.getReplicaID()).toLowerCase()).substring(0, 20) + ".properties");
    Properties state = load(stateFile);
    Set<String> linkedGoogle = new HashSet<String>();
    // Each value is "googleId<TAB>digest"; the Google ids gathered here let the Google pass skip
    // contacts that already have a partner.
    for (String unid : state.stringPropertyNames()) {
      linkedGoogle.add(state.getProperty(unid).split("\t")[0]);
    }
    // The first-run mode applies only when nothing is remembered and the first run is not yet
    // marked done.
    if (state.isEmpty() && !settings.isFirstRunDone()) {
      firstRun(notes, google, linkedGoogle);
    }

    // Iterates a copy of the keys because syncPair removes and adds keys while this loop runs.
    for (String unid : new ArrayList<String>(state.stringPropertyNames())) {
      synchronizer.checkCancelled();
      String[] link = state.getProperty(unid).split("\t");
      // notes.get or google.get is null when that side no longer has the contact; link[1] is the
      // digest from the last sync.
      syncPair(state, unid, notes.get(unid), google.get(link[0]), link[1], linkedGoogle);
    }
    for (Map.Entry<String, Document> person : notes.entrySet()) {
      synchronizer.checkCancelled();
      Contact contact = fromNotes(person.getValue());
      // Unpaired Notes contacts go to Google only if the document is valid, in the filter and the
      // mode sends to Google.
      if (!state.containsKey(person.getKey()) && LotusHelper.isValid(person.getValue()) && inScope(contact, person.getValue())
          && sendsToGoogle()) {
        ContactEntry created = writeGoogle(contact, new ContactEntry());
        // Stores the digest of the entry Google returned, so the next run compares against
        // Google's own form of it.
        state.setProperty(person.getKey(), created.getId() + "\t" + fromGoogle(created).digest());
        synchronizer.notifyAddedToGoogle();
      }
    }
    // Entries created by the Notes pass are not in this map, so they are not copied back to Notes.
    for (ContactEntry entry : google.values()) {
      synchronizer.checkCancelled();
      Contact contact = fromGoogle(entry);
      if (!linkedGoogle.contains(entry.getId()) && inScope(contact, entry) && sendsToNotes()) {
        Document created = writeNotes(contact, book.createDocument());
        // The digest comes from the saved Notes document read back, for the same reason as on the
        // Google side.
        state.setProperty(created.getUniversalID(), entry.getId() + "\t" + fromNotes(created).digest());
        synchronizer.notifyAddedToNotes();
      }
    }
    // The state is written only here, after all three passes.
    save(state, stateFile);
    return IMainFormListener.SyncStatus.COMPLETED;
  }

  // The rules
  // ///////////////////////////////////////////////

  private boolean isTwoWay() {
    // The mode is read by its enum name, so every TwoWay variant counts.
    return settings.getContSyncMode().name().startsWith("TwoWay");
  }

  boolean sendsToGoogle() {
    // The IfOlder variants share the prefix, so they also send to Google.
    return isTwoWay() || settings.getContSyncMode().name().startsWith("OneWayLotusToGoogle");
  }

  boolean sendsToNotes() {
    // The IfOlder variants share the prefix, so they also send to Notes.
    return isTwoWay() || settings.getContSyncMode().name().startsWith("OneWayGoogleToLotus");
  }

  /**
   * Which side's data wins for a pair that differs: true Notes, false Google, null neither.
   * @param notesChanged The Notes contact changed since the last sync
   * @param googleChanged The Google contact changed since the last sync
   */
  Boolean notesWins(Contact notes, Contact google, boolean notesChanged, boolean googleChanged) {
    // Example: TwoWaySelectNewer with only the Google side changed since the last sync gives
    // false; with both changed, the newer modified date wins and equal dates give false.
    switch (settings.getContSyncMode()) {
      case OneWayLotusToGoogle:
        return true;
      case OneWayLotusToGoogleIfOlder:
        // after is strict, so equal dates give null and nothing is written.
        return notes.modified.after(google.modified) ? Boolean.TRUE : null;
      case OneWayGoogleToLotus:
        return false;
      case OneWayGoogleToLotusIfOlder:
        return google.modified.after(notes.modified) ? Boolean.FALSE : null;
      default:
        if (notesChanged != googleChanged) {
          return notesChanged;
        }
        if (settings.getContSyncMode() == Settings.ContSyncMode.TwoWaySelectNewer) {
          return notes.modified.after(google.modified);
        }
        // Two-way modes other than SelectNewer settle a both-or-neither change by the mode:
        // TwoWayLotusToGoogle favours Notes, any other favours Google.
        return settings.getContSyncMode() == Settings.ContSyncMode.TwoWayLotusToGoogle;
    }
  }

  /** The contacts filter: names, and for Notes contacts the categories of the Filtering page */
  boolean inScope(Contact contact, Object source) {
    // Checked for both sides before any group or category rule.
    if (settings.isSkipEmptyName() && !contact.hasName()) {
      return false;
    }
    // Google contacts are filtered by the ticked Google group names; an empty list lets every
    // contact through.
    if (source instanceof ContactEntry) {
      List<String> ticked = settings.getGoogleGroups();
      if (ticked.isEmpty()) {
        return true;
      }
      for (GroupMembershipInfo membership : ((ContactEntry) source).getGroupMembershipInfos()) {
        if (ticked.contains(groupNames.get(membership.getHref()))) {
          return true;
        }
      }
      return false;
    }
    // Syncing all contacts overrides the category rules for Notes contacts.
    if (settings.isSyncAllContacts()) {
      return true;
    }
    List<String> categories;
    try {
      categories = LotusHelper.getTextValues((Document) source, "Categories");
    }
    catch (NotesException e) {
      return false;
    }
    if (categories.isEmpty()) {
      // Contacts without categories follow their own setting.
      return settings.isSyncNoCategory();
    }
    for (String category : categories) {
      // A category counts if it is selected, or if unlisted categories are allowed and it is not
      // one of the known categories.
      if (settings.getSelectedCategories().contains(category)
          || (settings.isSyncUnlistedCategories() && !settings.getCategories().contains(category))) {
        return true;
      }
    }
    return false;
  }

  /** On the first run, one side's contacts may make way for the other's */
  private void firstRun(Map<String, Document> notes, Map<String, ContactEntry> google, Set<String> linkedGoogle) throws Exception {
    Settings.ContactsFirstTimeMode mode = settings.getContactsFirstTimeMode();
    // Deletes the in-scope Google contacts before any pairing, so the Notes contacts are then
    // created afresh in Google; removing them from the map keeps the later passes from seeing
    // them.
    if (mode == Settings.ContactsFirstTimeMode.LotusOverwrites && sendsToGoogle()) {
      for (ContactEntry entry : new ArrayList<ContactEntry>(google.values())) {
        if (inScope(fromGoogle(entry), entry)) {
          service.delete(new URL(entry.getEditLink().getHref()));
          google.remove(entry.getId());
          synchronizer.notifyRemovedFromGoogle();
        }
      }
    }
    else if (mode == Settings.ContactsFirstTimeMode.GoogleOverwrites && sendsToNotes()) {
      // Iterates a copy because matching documents are removed from the map inside the loop.
      for (Document doc : new ArrayList<Document>(notes.values())) {
        if (inScope(fromNotes(doc), doc)) {
          // Removed from the map by UNID before the document itself is deleted, so the later
          // passes skip it.
          notes.remove(doc.getUniversalID());
          doc.remove(true);
          synchronizer.notifyRemovedFromNotes();
        }
      }
    }
  }

  /** Brings a remembered pair together, or handles a contact removed on one side */
  private void syncPair(Properties state, String unid, Document doc, ContactEntry entry, String synced, Set<String> linkedGoogle)
      throws Exception {
    Contact notes = doc == null ? null : fromNotes(doc);
    Contact google = entry == null ? null : fromGoogle(entry);
    // A pair with either side out of the filter is left untouched, and its state entry stays as it
    // was.
    if ((notes != null && !inScope(notes, doc)) || (google != null && !inScope(google, entry))) {
      return;
    }
    // Both sides are gone, so the pair is forgotten.
    if (notes == null && google == null) {
      state.remove(unid);
    }
    else if (notes == null) {
      // The Notes contact was removed: the Google one is deleted when removals are synced in
      // two-way mode, or in a mode that sends to Google.
      if (isTwoWay() ? settings.isSyncRemovedContacts() : sendsToGoogle() && settings.isSyncRemovedContacts()) {
        service.delete(new URL(entry.getEditLink().getHref()));
        synchronizer.notifyRemovedFromGoogle();
        state.remove(unid);
      }
      else if (isTwoWay() || settings.isRestoreRemoved()) {
        // Otherwise it is re-created in Notes; the new document's UNID replaces the old key.
        Document created = writeNotes(google, book.createDocument());
        state.remove(unid);
        state.setProperty(created.getUniversalID(), entry.getId() + "\t" + fromNotes(created).digest());
        synchronizer.notifyAddedToNotes();
      }
      else {
        // Otherwise the pair is forgotten, and the Google id stays in linkedGoogle so the Google
        // pass does not create it in Notes again.
        state.remove(unid);
        linkedGoogle.add(entry.getId());
      }
    }
    else if (google == null) {
      // The Google contact was removed: mirror of the case above for Notes.
      if (isTwoWay() ? settings.isSyncRemovedContacts() : sendsToNotes() && settings.isSyncRemovedContacts()) {
        doc.remove(true);
        synchronizer.notifyRemovedFromNotes();
        state.remove(unid);
      }
      else if (isTwoWay() || settings.isRestoreRemoved()) {
        // The key keeps the same UNID; only the Google id and digest are new.
        ContactEntry created = writeGoogle(notes, new ContactEntry());
        state.setProperty(unid, created.getId() + "\t" + fromGoogle(created).digest());
        synchronizer.notifyAddedToGoogle();
      }
      else {
        // Forgotten; the Notes pass then sees the contact as unpaired.
        state.remove(unid);
      }
    }
    else if (!notes.digest().equals(google.digest())) {
      // Each side's changed flag compares its digest with the stored one; e.g. stored D, Notes D,
      // Google E gives notesChanged false and googleChanged true.
      Boolean notesWins = notesWins(notes, google, !notes.digest().equals(synced), !google.digest().equals(synced));
      if (Boolean.TRUE.equals(notesWins)) {
        entry = writeGoogle(notes, entry);
        synchronizer.notifyUpdatedInGoogle();
      }
      else if (Boolean.FALSE.equals(notesWins)) {
        doc = writeNotes(google, doc);
        synchronizer.notifyUpdatedInNotes();
      }
      // Stores the Google entry's digest after any write, and also when neither side won, so the
      // new state becomes the baseline.
      state.setProperty(unid, entry.getId() + "\t" + fromGoogle(entry).digest());
    }
  }

  // The two sides
  // ///////////////////////////////////////////////

  private boolean usesCategories() {
    // Any group type other than Groups uses categories, and any other than Categories uses Notes
    // groups, so a further value uses both.
    return settings.getContactsGroupType() != Settings.ContactsGroupType.Groups;
  }

  private boolean usesGroups() {
    return settings.getContactsGroupType() != Settings.ContactsGroupType.Categories;
  }

  Contact fromNotes(Document doc) throws NotesException {
    Contact contact = new Contact();
    for (String[] item : NOTES_ITEMS) {
      // Blank items are skipped and values trimmed, the same rule put applies on the Google side,
      // so the digests of both sides compare.
      String value = LotusHelper.getItemText(doc, item[1]);
      if (value != null && !value.trim().isEmpty()) {
        contact.fields.put(item[0], value.trim());
      }
    }
    if (usesCategories()) {
      contact.groups.addAll(LotusHelper.getTextValues(doc, "Categories"));
    }
    if (usesGroups()) {
      for (Map.Entry<String, Document> group : notesGroups.entrySet()) {
        // Membership of a Notes group is found by email or full name in its Members item.
        if (isMember(group.getValue(), contact)) {
          contact.groups.add(group.getKey());
        }
      }
    }
    contact.modified = doc.getLastModified().toJavaDate();
    return contact;
  }

  /**
   * The full name is given and family name joined by a space and trimmed, e.g. only "Ann" gives
   * "Ann"; without an email, equalsIgnoreCase(null) is false.
   */
  private static boolean isMember(Document group, Contact contact) throws NotesException {
    String fullName = (contact.fields.getOrDefault("givenName", "") + " " + contact.fields.getOrDefault("familyName", "")).trim();
    for (String member : LotusHelper.getTextValues(group, "Members")) {
      if (member.equalsIgnoreCase(contact.fields.get("email")) || member.equalsIgnoreCase(fullName)) {
        return true;
      }
    }
    return false;
  }

  Document writeNotes(Contact contact, Document doc) throws NotesException {
    doc.replaceItemValue("Form", "Person");
    for (String[] item : NOTES_ITEMS) {
      // Every item is written, missing ones as "", so a field removed on the other side is cleared
      // here.
      doc.replaceItemValue(item[1], contact.fields.getOrDefault(item[0], ""));
    }
    // Starts as all of the contact's groups; names handled as Notes groups are taken out below, so
    // they don't also become categories.
    TreeSet<String> categories = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    categories.addAll(contact.groups);
    if (usesGroups()) {
      // The member entry is the email, else the full name, which are the values isMember matches.
      String member = contact.fields.getOrDefault("email", (contact.fields.getOrDefault("givenName", "") + " "
          + contact.fields.getOrDefault("familyName", "")).trim());
      for (String name : contact.groups) {
        // New Notes groups are only created when categories are not used; otherwise unknown names
        // stay categories.
        if (!notesGroups.containsKey(name) && !usesCategories()) {
          Document group = book.createDocument();
          group.replaceItemValue("Form", "Group");
          group.replaceItemValue("ListName", name);
          notesGroups.put(name, group);
        }
      }
      for (Map.Entry<String, Document> group : notesGroups.entrySet()) {
        Vector<String> members = new Vector<String>(LotusHelper.getTextValues(group.getValue(), "Members"));
        boolean wasMember = isMember(group.getValue(), contact);
        boolean isMember = contact.groups.contains(group.getKey());
        // A group is rewritten only when membership changes or it has no Members item yet.
        if (wasMember != isMember || !group.getValue().hasItem("Members")) {
          if (isMember) {
            members.add(member);
          }
          else {
            members.removeIf(name -> name.equalsIgnoreCase(member));
          }
          group.getValue().replaceItemValue("Members", members);
          group.getValue().save(true, false);
        }
        categories.remove(group.getKey());
      }
    }
    if (usesCategories()) {
      // Only when categories are in use, so the Groups type leaves the Categories item alone.
      doc.replaceItemValue("Categories", new Vector<String>(categories));
    }
    // The contact is saved after its groups, so both are stored before returning.
    doc.save(true, false);
    return doc;
  }

  Contact fromGoogle(ContactEntry entry) {
    Contact contact = new Contact();
    if (entry.hasName()) {
      Name name = entry.getName();
      put(contact, "givenName", name.hasGivenName() ? name.getGivenName().getValue() : null);
      put(contact, "familyName", name.hasFamilyName() ? name.getFamilyName().getValue() : null);
    }
    // Only the first email address is taken.
    put(contact, "email", entry.getEmailAddresses().isEmpty() ? null : entry.getEmailAddresses().get(0).getAddress());
    for (PhoneNumber phone : entry.getPhoneNumbers()) {
      // A mobile rel gives mobilePhone, home gives homePhone and any other rel workPhone; only the
      // first number of each kind is kept.
      String key = (GD + "mobile").equals(phone.getRel()) ? "mobilePhone" : (GD + "home").equals(phone.getRel()) ? "homePhone" : "workPhone";
      if (!contact.fields.containsKey(key)) {
        put(contact, key, phone.getPhoneNumber());
      }
    }
    if (!entry.getOrganizations().isEmpty()) {
      Organization organization = entry.getOrganizations().get(0);
      put(contact, "company", organization.hasOrgName() ? organization.getOrgName().getValue() : null);
      put(contact, "jobTitle", organization.hasOrgTitle() ? organization.getOrgTitle().getValue() : null);
    }
    if (!entry.getStructuredPostalAddresses().isEmpty()) {
      StructuredPostalAddress address = entry.getStructuredPostalAddresses().get(0);
      put(contact, "street", address.hasStreet() ? address.getStreet().getValue() : null);
      put(contact, "city", address.hasCity() ? address.getCity().getValue() : null);
      put(contact, "region", address.hasRegion() ? address.getRegion().getValue() : null);
      put(contact, "postcode", address.hasPostcode() ? address.getPostcode().getValue() : null);
      put(contact, "country", address.hasCountry() ? address.getCountry().getValue() : null);
    }
    if (entry.getContent() instanceof TextContent) {
      // Notes come from plain text content only.
      put(contact, "notes", ((TextContent) entry.getContent()).getContent().getPlainText());
    }
    for (GroupMembershipInfo membership : entry.getGroupMembershipInfos()) {
      String group = groupNames.get(membership.getHref());
      // Unknown ids, memberships marked deleted and My Contacts are left out of the contact's
      // groups.
      if (group != null && !Boolean.TRUE.equals(membership.getDeleted()) && !group.equals(SYSTEM_GROUPS.get(ContactsSync.MY_CONTACTS))) {
        contact.groups.add(group);
      }
    }
    // The updated time, or epoch when the entry has none.
    contact.modified = entry.getUpdated() == null ? new Date(0) : new Date(entry.getUpdated().getValue());
    return contact;
  }

  private static void put(Contact contact, String key, String value) {
    // Blank values are ignored and others trimmed, matching fromNotes.
    if (value != null && !value.trim().isEmpty()) {
      contact.fields.put(key, value.trim());
    }
  }

  /** Writes the contact into the entry and stores it in Google; returns the stored entry */
  ContactEntry writeGoogle(Contact contact, ContactEntry entry) throws Exception {
    // Each list on the entry is cleared and rebuilt from the fields, so it ends with at most one
    // email, organization and address.
    Map<String, String> f = contact.fields;
    Name name = new Name();
    if (f.containsKey("givenName")) {
      name.setGivenName(new GivenName(f.get("givenName"), null));
    }
    if (f.containsKey("familyName")) {
      name.setFamilyName(new FamilyName(f.get("familyName"), null));
    }
    entry.setName(name);
    entry.getEmailAddresses().clear();
    if (f.containsKey("email")) {
      Email email = new Email();
      email.setAddress(f.get("email"));
      email.setRel(GD + "work");
      entry.addEmailAddress(email);
    }
    entry.getPhoneNumbers().clear();
    for (String[] phone : new String[][] { { "workPhone", "work" }, { "mobilePhone", "mobile" }, { "homePhone", "home" } }) {
      if (f.containsKey(phone[0])) {
        PhoneNumber number = new PhoneNumber();
        number.setPhoneNumber(f.get(phone[0]));
        number.setRel(GD + phone[1]);
        entry.addPhoneNumber(number);
      }
    }
    entry.getOrganizations().clear();
    if (f.containsKey("company") || f.containsKey("jobTitle")) {
      Organization organization = new Organization();
      organization.setRel(GD + "work");
      organization.setOrgName(f.containsKey("company") ? new OrgName(f.get("company")) : null);
      organization.setOrgTitle(f.containsKey("jobTitle") ? new OrgTitle(f.get("jobTitle")) : null);
      entry.addOrganization(organization);
    }
    entry.getStructuredPostalAddresses().clear();
    if (f.containsKey("street") || f.containsKey("city") || f.containsKey("region") || f.containsKey("postcode") || f.containsKey("country")) {
      StructuredPostalAddress address = new StructuredPostalAddress();
      address.setRel(GD + "work");
      address.setStreet(f.containsKey("street") ? new Street(f.get("street")) : null);
      address.setCity(f.containsKey("city") ? new City(f.get("city")) : null);
      address.setRegion(f.containsKey("region") ? new Region(f.get("region")) : null);
      address.setPostcode(f.containsKey("postcode") ? new PostCode(f.get("postcode")) : null);
      address.setCountry(f.containsKey("country") ? new Country(null, f.get("country")) : null);
      entry.getStructuredPostalAddresses().add(address);
    }
    // Content is always set, to an empty string when there are no notes.
    entry.setContent(new PlainTextConstruct(f.getOrDefault("notes", "")));
    String myContacts = SYSTEM_GROUPS.get(ContactsSync.MY_CONTACTS);
    // Worked out before the memberships are cleared: the entry stays in My Contacts if it was in
    // it, or if the setting moves every contact there.
    boolean inMyContacts = settings.isMoveToMyContacts()
        || entry.getGroupMembershipInfos().stream().anyMatch(membership -> myContacts.equals(groupNames.get(membership.getHref())));
    entry.getGroupMembershipInfos().clear();
    for (String group : contact.groups) {
      // A group unknown to Google is created there and added to both maps, so later contacts reuse
      // it.
      if (!groupIds.containsKey(group)) {
        ContactGroupEntry created = new ContactGroupEntry();
        created.setTitle(new PlainTextConstruct(group));
        created = service.insert(ContactsSync.feed(settings, "groups"), created);
        groupIds.put(group, created.getId());
        groupNames.put(created.getId(), group);
      }
      entry.addGroupMembershipInfo(new GroupMembershipInfo(false, groupIds.get(group)));
    }
    // My Contacts is added back only when its id is known.
    if (inMyContacts && groupIds.containsKey(myContacts)) {
      entry.addGroupMembershipInfo(new GroupMembershipInfo(false, groupIds.get(myContacts)));
    }
    // An entry without an edit link is new and is inserted; otherwise it is updated at that link;
    // the stored entry, with its id, is returned.
    return entry.getEditLink() == null ? service.insert(contactsFeed, entry) : service.update(new URL(entry.getEditLink().getHref()), entry);
  }

  // Files
  // ///////////////////////////////////////////////

  /** Writes Google's contacts to a file restore-contacts takes: kept, or temporary */
  private void backup(java.util.Collection<ContactEntry> entries) throws IOException {
    // Kept backups are named with the current time in the Backups folder; otherwise a temporary
    // file is registered for deletion.
    File file = keepBackup
        ? new File(ConfigHelper.getDirectory("Backups") + "contacts-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".xml")
        : File.createTempFile("contacts-", ".xml");
    if (!keepBackup) {
      tempFiles.add(file);
    }
    // Written as a contact feed, the form ContactsSync.read takes as a feed.
    ContactFeed feed = new ContactFeed();
    feed.getEntries().addAll(entries);
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      XmlWriter writer = new XmlWriter(out);
      feed.generateAtom(writer, service.getExtensionProfile());
      writer.flush();
    }
  }

  private static Properties load(File file) throws IOException {
    Properties state = new Properties();
    // A missing file gives an empty state, which lets the first-run mode apply.
    if (file.isFile()) {
      try (FileInputStream in = new FileInputStream(file)) {
        state.load(in);
      }
    }
    return state;
  }

  private static void save(Properties state, File file) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The whole file is replaced with the current pairs.
      state.store(out, "Contacts synced: Notes UNID = Google id, digest");
    }
  }

  /** Files to delete when the sync ends */
  public static final class TempFiles {
    private final List<File> files = new ArrayList<File>();

    /**
     * add and deleteAll lock the same object, so no file is added while the list is being deleted.
     */
    public synchronized void add(File file) {
      files.add(file);
    }

    public synchronized void deleteAll() {
      for (File file : files) {
        // Files already gone are skipped; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
          LOG.warn("Can't delete " + file);
        }
      }
      // The list is cleared either way, so files that couldn't be deleted are forgotten.
      files.clear();
    }
  }
}
