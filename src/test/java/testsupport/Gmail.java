package testsupport;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StandIns;

/**
 * Looks into and changes the Gmail stand-in's mailbox the way a person would in Gmail.
 */
public final class Gmail {

  public static final String ACCOUNT = "jdoe@example.com";
  public static final String ALL_MAIL = "[Gmail].All Mail";
  public static final String TRASH = "[Gmail].Trash";

  private Gmail() {
  }

  /** The subjects in the folder, sorted, each with " (read)" when read; empty for a missing folder */
  public static List<String> subjects(StandIns standIns, String folder) throws Exception {
    List<String> subjects = new ArrayList<String>();
    MailFolder mailFolder = standIns.gmail.folder(ACCOUNT, folder);
    for (StoredMessage message : mailFolder == null ? new ArrayList<StoredMessage>() : mailFolder.getNonDeletedMessages()) {
      subjects.add(message.getMimeMessage().getSubject() + (message.isSet(Flags.Flag.SEEN) ? " (read)" : ""));
    }
    Collections.sort(subjects);
    return subjects;
  }

  private static StoredMessage find(StandIns standIns, String folder, String subject) throws Exception {
    for (StoredMessage message : standIns.gmail.folder(ACCOUNT, folder).getNonDeletedMessages()) {
      if (subject.equals(message.getMimeMessage().getSubject())) {
        return message;
      }
    }
    throw new IllegalArgumentException(subject + " is not in " + folder);
  }

  public static void markRead(StandIns standIns, String subject) throws Exception {
    find(standIns, ALL_MAIL, subject).setFlag(Flags.Flag.SEEN, true);
  }

  /** Deletes the message from All Mail, as deleting in Gmail does */
  public static void delete(StandIns standIns, String subject) throws Exception {
    find(standIns, ALL_MAIL, subject).setFlag(Flags.Flag.DELETED, true);
    standIns.gmail.folder(ACCOUNT, ALL_MAIL).expunge();
  }
}
