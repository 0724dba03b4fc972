package Contacts;

import Syncronization.Settings;

import java.util.ArrayList;

/**
 * Puts contacts from backup files back into Google.
 */
public final class ContactsSync {

  private ContactsSync() {
  }

  public static void restore(ArrayList<String> files, Settings settings) throws Exception {
    throw new UnsupportedOperationException("[contacts] ContactsSync");
  }
}
