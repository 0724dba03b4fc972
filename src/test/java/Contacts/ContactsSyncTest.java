/*
 * Runs whole contact synchronizations between a Notes address book kept as files and a Google
 * contacts account, then checks both sides. Each test starts StandIns, writes settings with mail
 * sync off and contact sync on, and connects a ContactsService for reading and changing Google
 * directly; the helpers create people on either side and list what each side holds. sync() runs
 * one full session through SyncRun and fails unless it ends COMPLETED. The last test calls
 * ContactsSyncer.notesWins directly against a table of modes and expected answers.
 */
package Contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.google.auth.GoogleAuthorizer;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;

import interfaces.IMainFormListener.SyncStatus;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Gmail;
import testsupport.NotesData;
import testsupport.StandInHome;
import testsupport.SyncRun;

class ContactsSyncTest {

  private StandIns standIns;
  private NotesData notes;
  private Settings settings;
  private ContactsService google;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    notes = new NotesData();
    // These settings are what the sync reads; tests that change them call save() before syncing.
    settings = StandInHome.create(standIns, "googleEmail=" + Gmail.ACCOUNT, "emailSyncEnabled=false", "contactsSyncEnabled=true");
    google = ContactsSync.connect(GoogleAuthorizer.authorize(settings, false, true, null));
  }

  @AfterEach
  void tearDown() {
    // Stopped after each test, since setUp starts a new StandIns every time.
    standIns.stop();
  }

  private File person(String name, String first, String last, String email, String categories) throws Exception {
    // Each argument after the name is one "Field: value" line of a Person document in the address
    // book, stored under the given file name; the File is returned so tests can read, rewrite or
    // delete it.
    return NotesData.write(notes.addressBook(), name, "Form: Person", "FirstName: " + first, "LastName: " + last,
        "MailAddress: " + email, "Categories: " + categories);
  }

  private ContactEntry addGoogle(String first, String last, String email) throws Exception {
    ContactEntry entry = new ContactEntry();
    Name name = new Name();
    name.setGivenName(new GivenName(first, null));
    name.setFamilyName(new FamilyName(last, null));
    entry.setName(name);
    Email address = new Email();
    address.setAddress(email);
    address.setRel("http://schemas.google.com/g/2005#work");
    entry.addEmailAddress(address);
    // Inserted straight into Google, so the Notes side learns of it only through a sync.
    return google.insert(ContactsSync.feed(settings, "contacts"), entry);
  }

  private List<ContactEntry> googleContacts() throws Exception {
    return google.getFeed(ContactsSync.all(ContactsSync.feed(settings, "contacts")), ContactFeed.class).getEntries();
  }

  private ContactEntry googleContact(String first) throws Exception {
    for (ContactEntry entry : googleContacts()) {
      // The first contact whose given name matches exactly; null when none does, which the removal
      // checks rely on.
      if (entry.getName().getGivenName().getValue().equals(first)) {
        return entry;
      }
    }
    return null;
  }

  private List<String> googleNames() throws Exception {
    List<String> names = new ArrayList<String>();
    for (ContactEntry entry : googleContacts()) {
      // Names as "Given Family", sorted so the assertions do not depend on feed order.
      names.add(entry.getName().getGivenName().getValue() + " " + entry.getName().getFamilyName().getValue());
    }
    names.sort(null);
    return names;
  }

  private List<String> notesFiles() {
    // The Notes side is counted by the file names in the address book directory, sorted.
    List<String> names = new ArrayList<String>(Arrays.asList(notes.addressBook().list()));
    names.sort(null);
    return names;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private SyncRun sync() throws Exception {
    SyncRun run = SyncRun.sync();
    // run.errors becomes the failure message, so a failed run shows what went wrong.
    assertEquals(SyncStatus.COMPLETED, run.result, run.errors.toString());
    return run;
  }

  @Test
  void aFirstMergeBringsEveryoneToBothSidesAndASecondSyncChangesNothing() throws Exception {
    person("alice", "Alice", "Smith", "alice@example.com", "Friends");
    person("bob", "Bob", "Brown", "bob@example.com", "Work");
    addGoogle("Carol", "White", "carol@example.com");

    sync();
    assertEquals(Arrays.asList("Alice Smith", "Bob Brown", "Carol White"), googleNames());
    assertEquals(3, notesFiles().size());
    // A new Settings reads the saved file, so this proves the first run was recorded.
    assertTrue(new Settings().isFirstRunDone());
    // Alice's Google update time is kept to show that the second sync does not write her again.
    String alice = googleContact("Alice").getUpdated().toString();

    sync();
    assertEquals(3, googleContacts().size());
    assertEquals(3, notesFiles().size());
    assertEquals(alice, googleContact("Alice").getUpdated().toString(), "an unchanged contact is not written again");
  }

  @Test
  void changesAndRemovalsGoBothWaysAndTheNewerWinsAConflict() throws Exception {
    // Removals are synced only with this setting on, which the Erin and Carol steps below need.
    settings.setSyncRemovedContacts(true);
    settings.save();
    File alice = person("alice", "Alice", "Smith", "alice@example.com", "Friends");
    File bob = person("bob", "Bob", "Brown", "bob@example.com", "Work");
    person("dave", "Dave", "Black", "dave@example.com", "Work");
    File erin = person("erin", "Erin", "Green", "erin@example.com", "Work");
    sync();

    // Rewrites Alice's file line by line with the new address, so for her only Notes changed.
    NotesData.write(notes.addressBook(), "alice", read(alice).replace("alice@example.com", "alice@new.example").split("\n"));
    ContactEntry bobInGoogle = googleContact("Bob");
    bobInGoogle.getEmailAddresses().get(0).setAddress("bob@new.example");
    google.update(new URL(bobInGoogle.getEditLink().getHref()), bobInGoogle);
    // Dave is changed on both sides: Google first, then Notes after the pause, so the Notes change
    // is more than a second newer and must win.
    ContactEntry daveInGoogle = googleContact("Dave");
    daveInGoogle.getEmailAddresses().get(0).setAddress("dave@google.example");
    google.update(new URL(daveInGoogle.getEditLink().getHref()), daveInGoogle);
    Thread.sleep(1100);
    NotesData.write(notes.addressBook(), "dave", "Form: Person", "FirstName: Dave", "LastName: Black", "MailAddress: dave@notes.example",
        "Categories: Work");
    // Erin is removed only in Notes; the next sync has to remove her from Google.
    assertTrue(erin.delete());
    // Carol is added in Google and synced into Notes, then deleted in Google and synced again, so
    // her removal must travel back to Notes.
    ContactEntry carol = addGoogle("Carol", "White", "carol@example.com");
    sync();
    google.delete(new URL(googleContact("Carol").getEditLink().getHref()));
    sync();

    assertEquals("alice@new.example", googleContact("Alice").getEmailAddresses().get(0).getAddress());
    assertTrue(read(bob).contains("MailAddress: bob@new.example"));
    assertEquals("dave@notes.example", googleContact("Dave").getEmailAddresses().get(0).getAddress(), "Notes changed last");
    assertNull(googleContact("Erin"));
    assertNull(googleContact("Carol"));
    // No Notes file name may still hold Carol's Google id.
    assertFalse(String.join("", notesFiles()).contains(carol.getId()));
    assertEquals(3, notesFiles().size(), "Alice, Bob and Dave; Carol came and went");
  }

  @Test
  void oneWayWithACategoryFilterSendsOnlyThatCategory() throws Exception {
    // One-way from Notes to Google, with only the Friends category selected.
    settings.setContSyncMode(Settings.ContSyncMode.OneWayLotusToGoogle);
    settings.setSyncAllContacts(false);
    settings.setSelectedCategories(new ArrayList<String>(Arrays.asList("Friends")));
    settings.save();
    person("alice", "Alice", "Smith", "alice@example.com", "Friends");
    person("bob", "Bob", "Brown", "bob@example.com", "Work");
    addGoogle("Carol", "White", "carol@example.com");

    sync();
    // Bob is left out by his Work category; Carol, already in Google, stays there.
    assertEquals(Arrays.asList("Alice Smith", "Carol White"), googleNames());
    assertEquals(2, notesFiles().size(), "one-way to Google leaves Notes alone");
    ContactEntry alice = googleContact("Alice");
    List<String> groups = new ArrayList<String>();
    for (GroupMembershipInfo membership : alice.getGroupMembershipInfos()) {
      // Keeps the last path segment of each group href, that is, the group's id.
      groups.add(membership.getHref().replaceAll(".*/", ""));
    }
    assertEquals(Arrays.asList("Friends", "Contacts"), groups, "the category is the Friends group, and it is in My Contacts");
  }

  @Test
  void restoreContactsPutsTheFilesContactsInGoogle() throws Exception {
    addGoogle("Alice", "Smith", "alice@example.com");
    person("bob", "Bob", "Brown", "bob@example.com", "Work");
    // Running a ContactsSyncer on its own writes a backup under the config home's Backups folder,
    // taken before Bob reaches Google.
    ContactsSyncer syncer = new ContactsSyncer(settings, new Synchronizer(null, Synchronizer.SyncInitiator.Settings, null), true);
    syncer.synchronize();
    // Listed before Google is emptied; the test expects the first file to be that backup.
    File[] backups = new File(Settings.getConfigHome(), "Backups").listFiles();
    for (ContactEntry entry : googleContacts()) {
      // Empties Google so the restore alone decides what is there.
      google.delete(new URL(entry.getEditLink().getHref()));
    }

    // A restore session with the backup path as its argument, run on this thread.
    SyncRun run = new SyncRun(Synchronizer.SyncType.ContRestoringToGoogle, Arrays.asList(backups[0].getPath()));
    run.synchronizer.run();
    assertEquals(Arrays.asList("Alice Smith"), googleNames(), "the backup holds Google's contacts from before the sync");
  }

  @Test
  void theFirstRunChoiceRemovesTheOtherSidesContacts() throws Exception {
    // With these first-time flags the first sync drops Google's Carol and leaves only Alice on
    // both sides.
    settings.setContactsFirstTimeMode(false, true, false);
    settings.save();
    person("alice", "Alice", "Smith", "alice@example.com", "");
    addGoogle("Carol", "White", "carol@example.com");
    sync();
    assertEquals(Arrays.asList("Alice Smith"), googleNames());
    assertEquals(1, notesFiles().size());

    // Reloaded from disk to check that the first run was marked done.
    settings = new Settings();
    assertTrue(settings.isFirstRunDone());
    // A different first-time choice is saved, yet the assertion below expects no contact removed.
    settings.setContactsFirstTimeMode(false, false, true);
    settings.save();
    addGoogle("Dan", "Grey", "dan@example.com");
    sync();
    assertEquals(Arrays.asList("Alice Smith", "Dan Grey"), googleNames(), "the choice is for the first run only");
  }

  @Test
  void notesGroupDocumentsAreGoogleGroupsBothWays() throws Exception {
    // In this mode the Notes Group document Team, not Alice's category, decides her Google group.
    settings.setContactsGroupType(Settings.ContactsGroupType.Groups);
    settings.save();
    person("alice", "Alice", "Smith", "alice@example.com", "Ignored");
    // Group members are listed by mail address.
    File team = NotesData.write(notes.addressBook(), "team", "Form: Group", "ListName: Team", "Members: alice@example.com");
    addGoogle("Carol", "White", "carol@example.com");
    sync();

    ContactEntry alice = googleContact("Alice");
    // Alice's first membership is taken as Team's id and then matched against the groups feed by
    // id and title.
    String teamId = alice.getGroupMembershipInfos().get(0).getHref();
    assertTrue(google.getFeed(ContactsSync.all(ContactsSync.feed(settings, "groups")), com.google.gdata.data.contacts.ContactGroupFeed.class)
        .getEntries().stream().anyMatch(group -> group.getId().equals(teamId) && group.getTitle().getPlainText().equals("Team")),
        "Alice is in the Google group Team");

    ContactEntry carol = googleContact("Carol");
    // Adding Carol to Team in Google must add her address to the Notes Group document.
    carol.addGroupMembershipInfo(new GroupMembershipInfo(false, teamId));
    google.update(new URL(carol.getEditLink().getHref()), carol);
    sync();
    // Members are joined with "; "; the document text is the failure message.
    assertTrue(read(team).contains("Members: alice@example.com; carol@example.com"), read(team));
  }

  @Test
  void eachModeChoosesTheWinnerOfAPairThatDiffers() {
    // No Synchronizer is needed to call notesWins.
    ContactsSyncer syncer = new ContactsSyncer(settings, null, false);
    ContactsSyncer.Contact older = new ContactsSyncer.Contact();
    ContactsSyncer.Contact newer = new ContactsSyncer.Contact();
    // 1000 and 2000 ms after the epoch make one contact older than the other; only their order
    // matters.
    older.modified = new Date(1000);
    newer.modified = new Date(2000);
    // Each row holds the mode, the first and second contact, the two flags passed to notesWins and
    // the expected answer, where null is a distinct result; TwoWaySelectNewer with the newer first
    // and both flags true expects true, and with the pair swapped expects false.
    Object[][] cases = {
        { Settings.ContSyncMode.OneWayLotusToGoogle, older, newer, false, true, true },
        { Settings.ContSyncMode.OneWayLotusToGoogleIfOlder, older, newer, true, false, null },
        { Settings.ContSyncMode.OneWayLotusToGoogleIfOlder, newer, older, true, false, true },
        { Settings.ContSyncMode.OneWayGoogleToLotus, newer, older, true, false, false },
        { Settings.ContSyncMode.OneWayGoogleToLotusIfOlder, newer, older, false, true, null },
        { Settings.ContSyncMode.TwoWayGoogleToLotus, older, newer, true, false, true },
        { Settings.ContSyncMode.TwoWayLotusToGoogle, older, newer, false, true, false },
        { Settings.ContSyncMode.TwoWayLotusToGoogle, older, newer, true, true, true },
        { Settings.ContSyncMode.TwoWayGoogleToLotus, newer, older, true, true, false },
        { Settings.ContSyncMode.TwoWaySelectNewer, newer, older, true, true, true },
        { Settings.ContSyncMode.TwoWaySelectNewer, older, newer, true, true, false } };
    for (Object[] c : cases) {
      // The syncer was built with this settings object, and the loop relies on it reading the mode
      // on each call.
      settings.setContSyncMode((Settings.ContSyncMode) c[0]);
      // Arrays.toString of the row names the failing case.
      assertEquals(c[5], syncer.notesWins((ContactsSyncer.Contact) c[1], (ContactsSyncer.Contact) c[2], (Boolean) c[3], (Boolean) c[4]),
          Arrays.toString(c));
    }
  }
}
