/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Gmail over IMAP: GreenMail on loopback, with AUTHENTICATE XOAUTH2 taking the access tokens the
 * sign-in stand-in issued. Every account that signs in gets a mailbox with Gmail's folders
 * ([Gmail] All Mail, Trash and Sent Mail; GreenMail separates levels with a dot).
 */
public final class GmailImap {

  /** Gmail's system folders */
  static final String[] SYSTEM_FOLDERS = { "[Gmail]", "[Gmail].All Mail", "[Gmail].Trash", "[Gmail].Sent Mail" };

  public final GreenMail greenMail;
  private final SignIn signIn;

  GmailImap(int port, SignIn signIn) {
    this.signIn = signIn;
    ServerSetup setup = new ServerSetup(port, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_IMAP);
    greenMail = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
    greenMail.start();
    signIn.accountListeners.add(this::mailbox);
  }

  public int getPort() {
    return greenMail.getImap().getPort();
  }

  /** The account's user, created with its mailbox at its first sign-in */
  public synchronized GreenMailUser mailbox(String account) {
    GreenMailUser user = greenMail.getUserManager().getUser(account);
    if (user == null) {
      user = greenMail.setUser(account, account, UUID.randomUUID().toString());
      ((UserImpl) user).setTokenValidator(token -> account.equalsIgnoreCase(signIn.accountOf(token)));
      ImapHostManager folders = greenMail.getManagers().getImapHostManager();
      try {
        for (String folder : SYSTEM_FOLDERS) {
          folders.createMailbox(user, folder);
        }
      }
      catch (FolderException | com.icegreen.greenmail.imap.AuthorizationException e) {
        throw new IllegalStateException(e);
      }
    }
    return user;
  }

  /** A folder of the account's mailbox by its full name, or null */
  public MailFolder folder(String account, String name) {
    return greenMail.getManagers().getImapHostManager().getFolder(mailbox(account), name);
  }

  void stop() {
    greenMail.stop();
  }
}
