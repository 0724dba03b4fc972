/*
 * Edits the application's settings in a modal dialog whose pages sit in a tabbed pane with its tab
 * strip hidden; a tree on the left picks the page through the tab index each node carries. The
 * constructor builds the components, then the tree, then a Settings object, copies stored values
 * into the controls and attaches listeners that show, hide or enable dependent controls. OK runs
 * validateAndSave, which writes the form into a Settings through fillSettings,
 * saveContactsSettings and saveProxySettings, then saves it. Verify, refresh, create-folder and
 * retrieve actions fill a separate Settings copy the same way before opening an IBM Notes session
 * or reaching Google. Saving needs the Notes password to equal lastNotesPassword and the Google
 * email to match AccountTracker.
 */
package Forms;

import Contacts.SystemInfo;

import Syncronization.EmailSyncTask;
import Syncronization.FolderNames;
import Syncronization.FolderResolver;
import Syncronization.Pushers.BasePusher;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.Autorun;
import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.UpdateChecker;
import Utils.google.auth.AuthListeners;
import Utils.google.auth.AuthorizationException;
import Utils.google.auth.GoogleAuthorizer;
import Utils.license.LicenseChecker;
import Utils.license.TrialPeriod;

import Forms.dialogs.CreateFolderDialog;
import Forms.dialogs.FolderSelectionDialog;
import Forms.dialogs.MainDialog;
import Forms.dialogs.OAuthDialog;
import Forms.dialogs.WindowLinkable;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.util.ServiceException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lotus.domino.Database;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Tree tab indices run 0 to 11 in the order $$$setupUI$$$ adds pages: 0 to 5 are general pages, 6
 * to 8 contacts pages and 9 to 11 mail pages. The static helpers further down (activation, Google
 * verification, icon loading, the buy page) take their window and Settings as arguments instead of
 * reading instance fields.
 */
public class SettingsDialog extends MainDialog {
   private JPanel contentPanel;
   private JButton okButton;
   private JButton cancelButton;
   private JTree settingsTree;
   private JCheckBox enableContactsSyncBox;
   private JRadioButton oneWayRadio;
   private JRadioButton latestWinsRadio;
   private JRadioButton googleWinsRadio;
   private JRadioButton notesWinsRadio;
   private JPanel twoWayConflictPanel;
   /**
    * Holds one JPanel per settings page. A page is tied to a tree node by its index, not its
    * title, so the order of addTab calls in $$$setupUI$$$ must stay in step with the tabIndex
    * values given in buildTree.
    */
   public JTabbedPane tabbedPane;
   private JLabel syncModeLabel;
   private JCheckBox syncRemovedContactsBox;
   private JCheckBox skipEmptyNameBox;
   private JRadioButton lotusOverwritesRadio;
   private JRadioButton googleOverwritesRadio;
   private JRadioButton mergeRadio;
   private JCheckBox moveToGroupBox;
   private JCheckBox syncAllContactsBox;
   private JCheckBox syncNoCategoryBox;
   private JCheckBox syncUnlistedCategoriesBox;
   private JButton retrieveCategoriesButton;
   private JRadioButton mainAddressBookRadio;
   private JRadioButton mailDatabaseRadio;
   private JRadioButton manualDatabaseRadio;
   private JRadioButton serverRadio;
   private JRadioButton localWorkstationRadio;
   private JTextField serverField;
   private JTextField databaseField;
   private JRadioButton categoriesRadio;
   private JRadioButton groupsRadio;
   private JRadioButton bothRadio;
   private JRadioButton notesToGoogleRadio;
   private JRadioButton googleToNotesRadio;
   private JRadioButton alwaysOverwriteRadio;
   private JRadioButton newerOverwriteRadio;
   private JPanel directionPanel;
   private JPanel conflictModePanel;
   private JPanel contactsSyncPanel;
   private JRadioButton twoWayRadio;
   private JPanel addressBookPathPanel;
   private JPanel filteringPanel;
   private JPanel categoriesListPanel;
   private JPanel groupsPanel;
   private JCheckBox restoreRemovedBox;
   private JPanel firstRunPanel;
   private JCheckBox autoSyncBox;
   private JSpinner autoSyncSpinner;
   private JCheckBox autorunBox;
   /**
    * Read by fillSettings and compared there with lastNotesPassword. Its current text, verified or
    * not, is also the password used when Verify or Select Folders opens a Notes session.
    */
   public JPasswordField notesPasswordField;
   private JButton verifyPasswordButton;
   private JRadioButton mailLocalRadio;
   private JRadioButton mailServerRadio;
   private JTextField mailServerField;
   private JCheckBox allFoldersBox;
   private JButton selectFoldersButton;
   private JSpinner daysSpinner;
   private JCheckBox encryptedEmailBox;
   private JCheckBox markReadBox;
   private JTextField mailDatabaseField;
   private JPanel proxyPanel;
   private JCheckBox useProxyBox;
   private JComboBox folderComboBox;
   private JButton refreshFoldersButton;
   private JButton createFolderButton;
   private JCheckBox addToInboxBox;
   private JPanel unreadPanel;
   private JCheckBox syncUnreadBox;
   private JLabel unreadForLabel;
   private JSpinner unreadDaysSpinner;
   private JLabel unreadDaysLabel;
   private JCheckBox deletionsToNotesBox;
   private JLabel deletionsForLabel;
   private JSpinner deletionsDaysSpinner;
   private JLabel deletionsDaysLabel;
   private JButton verifyGoogleButton;
   private JTextField googleEmailField;
   private JButton checkUpdateButton;
   private JLabel lastCheckedLabel;
   private JCheckBox checkUpdateStartBox;
   private JCheckBox checkUpdateDailyBox;
   public JLabel activationDescriptionLabel;
   public JTextField productKeyField;
   private JButton activateButton;
   private JButton buyNowButton;
   private JPanel expiryNotifyPanel;
   private JCheckBox notifyExpiringBox;
   private JSpinner notifyDaysSpinner;
   private JTextField activationCodeField;
   private JButton aboutButton;
   private JCheckBox proxyAuthBox;
   private JTextField proxyUserField;
   private JPasswordField proxyPasswordField;
   private JTextField proxyServerField;
   private JTextField proxyPortField;
   private JCheckBox sslBox;
   private JCheckBox useOsProxyBox;
   private JCheckBox enableEmailSyncBox;
   private JLabel passwordStatusLabel;
   private JCheckBox minimizeStartBox;
   private JCheckBox useDefaultOAuthBox;
   private JButton oauthHelpButton;
   private JLabel clientIdLabel;
   private JTextField clientIdField;
   private JLabel clientSecretLabel;
   private JTextField clientSecretField;
   private JCheckBox deletionsToGoogleBox;
   /**
    * The child nodes of Contacts and Mail are kept in these lists so they can be detached from the
    * tree when a sync kind is switched off and reattached in the same order when it is switched on
    * again. buildTree fills each list once.
    */
   private ArrayList<DefaultMutableTreeNode> contactsChildNodes;
   private ArrayList<DefaultMutableTreeNode> mailChildNodes;
   /**
    * The dialog's own Settings, created in the constructor. OK fills and saves it. Verify and
    * refresh work on copies from buildSettings, and retrieving categories uses a new Settings, so
    * testing values leaves it alone. Activation, refreshFolderList and createNotesFolder write
    * into it directly.
    */
   private Settings settings;
   private DefaultMutableTreeNode contactsNode;
   private DefaultMutableTreeNode mailNode;
   /**
    * Header panels of the pages, collected by TreeItem as it renames them. setEnabledRecursive
    * does not walk into these panels, so page titles and icons keep their look when a page is
    * disabled.
    */
   private ArrayList<JPanel> tabPanels;
   /**
    * Remembers the Google account last confirmed in the browser. fillSettings refuses to save
    * while it differs from the email in the dialog's Settings.
    */
   private AccountTracker accountTracker;
   /**
    * Password last loaded from storage or accepted by a Notes session in verifyPasswordOnNotes,
    * and reset to empty when a verification fails. fillSettings requires the password field to
    * equal it. Example: stored "abc", the user types "abd" and presses OK without Verify, so
    * fillSettings warns and returns false.
    */
   private String lastNotesPassword;
   /**
    * Loaded from storage and replaced by LotusHelper.getSettingsFlag after a successful password
    * check; fillSettings passes it through to Settings unchanged.
    */
   private int notesSettingsFlag;
   /**
    * The mode getSelectedSyncMode returned last time. It is returned again when the two-way branch
    * finds no conflict radio selected yet, so the description and saved mode do not fall back to
    * null.
    */
   private Settings.ContSyncMode lastSyncMode;
   /**
    * Cache shared by all instances. The first successful loadAppIcons call fills it; after a
    * failure it stays null, so a later call tries again.
    */
   private static ArrayList<Image> appIcons = null;

   /**
    * Copies the parent's background onto the component. The component must already be added to a
    * parent, because getParent is dereferenced. It is used for checkboxes placed on panels painted
    * with the text-field background.
    */
   private static void inheritBackground(Component component) {
      component.setBackground(component.getParent().getBackground());
   }

   /**
    * Resolves the path against the classpath root by prefixing a slash. A resource that cannot be
    * found is logged and yields null, which TreeItem then stores as its icon.
    */
   protected final ImageIcon loadIcon(String path, String description) {
      URL resource = this.getClass().getResource("/" + path);
      if (resource != null) {
         return new ImageIcon(resource, description);
      }

      logger.error("Couldn't find file: " + path);
      return null;
   }

   /**
    * Order matters here. $$$setupUI$$$ creates every component the rest of the constructor
    * touches. The lists must be initialised before buildTree, because buildTree adds to the node
    * lists and TreeItem adds to tabPanels. buildTree must follow $$$setupUI$$$, because each
    * TreeItem looks up its page in tabbedPane.
    */
   public SettingsDialog(Window owner) {
      super(owner, "Settings");
      this.$$$setupUI$$$();
      this.contactsChildNodes = new ArrayList<>();
      this.mailChildNodes = new ArrayList<>();
      this.settings = null;
      this.contactsNode = null;
      this.mailNode = null;
      this.tabPanels = new ArrayList<>();
      this.lastNotesPassword = "";
      this.notesSettingsFlag = 0;

      // Any exception from loading or wiring ends this block: it is logged and shown, and the
      // dialog is still constructed. Listeners that come after the failing step in this block are
      // then not attached. The ones added after the catch are attached in every case.
      try {
         this.setIconImages(loadAppIcons());
         this.buildTree();
         this.settings = new Settings();
         this.loadGeneralSettings(this.settings);
         this.loadContactsSettings();
         this.useProxyBox.setSelected(this.settings.isUseProxy());
         // This first pass runs before the OS-proxy and authentication boxes hold their stored
         // values. The second call further down recomputes the enabled states from the final
         // checkbox values.
         this.updateProxyEnabled();
         // Use of the operating system proxy is offered only on Windows. Elsewhere the box is
         // forced off and hidden, so updateProxyEnabled always treats the proxy server and port as
         // entered by hand.
         if (SystemInfo.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS) {
            this.useOsProxyBox.setSelected(this.settings.isUseOsProxy());
         } else {
            this.useOsProxyBox.setSelected(false);
            this.useOsProxyBox.setVisible(false);
         }

         // The stored protocol maps to the SSL box without regard to case: "HTTPS" or "https"
         // checks it, and any other value leaves it clear. saveProxySettings writes back lowercase
         // "https" or "http".
         this.sslBox.setSelected(this.settings.getProtocol().equalsIgnoreCase("https"));
         this.proxyServerField.setText(this.settings.getProxyServer());
         this.proxyPortField.setText(Integer.toString(this.settings.getProxyPort()));
         this.proxyAuthBox.setSelected(this.settings.isProxyAuth());
         this.proxyUserField.setText(this.settings.getProxyUser());

         // Reading the stored proxy password can throw. The failure is logged and the field keeps
         // the empty text it was created with, so the dialog still opens.
         try {
            this.proxyPasswordField.setText(this.settings.getProxyPassword());
         } catch (Exception e) {
            logger.warn("Can't set password: " + CommonUtils.getMessage(e), e);
         }

         this.updateProxyEnabled();
         this.updateConflictPanels();
         // Rows count only visible nodes and the root is hidden, so row 0 is General. The
         // selection listener is attached further down, so this call does not switch pages by
         // itself; the tabbed pane already shows page 0 because it was added first.
         this.settingsTree.setSelectionRow(0);
         this.setContentPane(this.contentPanel);
         this.setModal(true);
         // Enter anywhere in the dialog triggers OK through the root pane's default button.
         this.getRootPane().setDefaultButton(this.okButton);
         // OK runs full validation including the Google account check. A false result leaves the
         // dialog open after the warning has been shown. Only after validation succeeds are
         // autorun applied and the settings saved. An exception from either step is shown and also
         // keeps the dialog open.
         this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               try {
                  if (!SettingsDialog.this.validateAndSave(SettingsDialog.this.settings, true, true)) {
                     return;
                  }

                  Autorun.setEnabled(SettingsDialog.this.settings.isAutorun());
                  SettingsDialog.this.settings.save();
               } catch (Exception ex) {
                  logger.error("Error: " + CommonUtils.getMessage(ex), ex);
                  JOptionPane.showMessageDialog(SettingsDialog.this, "Error: " + CommonUtils.getMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                  return;
               }

               SettingsDialog.this.dispose();
            }
         });
         this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.dispose();
            }
         });
         // Closing the window, Cancel and Escape only dispose the dialog; none of these paths
         // calls save. DO_NOTHING_ON_CLOSE hands window closing to this listener so that all three
         // behave alike.
         this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
               SettingsDialog.this.dispose();
            }
         });
         // Escape is registered for the ancestor-of-focused-component condition, so it fires while
         // focus is on any component inside the content panel.
         this.contentPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.dispose();
            }
         }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
         // Maps the newly selected node to its page through the TreeItem's tabIndex. A null lead
         // path, as when the selection is cleared, is ignored and the current page stays.
         this.settingsTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
               TreePath selectedPath = e.getNewLeadSelectionPath();
               if (selectedPath != null) {
                  DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)selectedPath.getPathComponent(selectedPath.getPathCount() - 1);
                  SettingsDialog.TreeItem item = (SettingsDialog.TreeItem)selectedNode.getUserObject();
                  SettingsDialog.this.tabbedPane.setSelectedIndex(item.tabIndex);
               }
            }
         });
         // Listeners are attached only after both load methods have run, so loading never triggers
         // them; the load code calls the matching update methods itself. Radio change listeners
         // also fire on arming and pressing, so updateConflictPanels can run several times per
         // click, and each run gives the same result.
         this.twoWayRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         });
         this.oneWayRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         });
         // Toggling contacts sync adds or removes the Contacts child nodes and enables or disables
         // the contacts page; see onContactsSyncToggled.
         this.enableContactsSyncBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.onContactsSyncToggled();
            }
         });
         this.notesToGoogleRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         });
         this.googleToNotesRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         });
         // One listener instance serves both overwrite-policy radios, and the next one serves the
         // three two-way conflict radios. All of them only refresh panel visibility and the mode
         // description.
         ChangeListener syncDirectionListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         };
         this.alwaysOverwriteRadio.addChangeListener(syncDirectionListener);
         this.newerOverwriteRadio.addChangeListener(syncDirectionListener);
         ChangeListener conflictListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateConflictPanels();
            }
         };
         this.latestWinsRadio.addChangeListener(conflictListener);
         this.googleWinsRadio.addChangeListener(conflictListener);
         this.notesWinsRadio.addChangeListener(conflictListener);
         // Both the type radios and the location radios refresh the path panel. The panel is
         // editable only for a manually defined database, and its server field also needs the
         // Server radio.
         ChangeListener addrBookTypeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateAddressBookPathEnabled();
            }
         };
         this.mainAddressBookRadio.addChangeListener(addrBookTypeListener);
         this.mailDatabaseRadio.addChangeListener(addrBookTypeListener);
         this.manualDatabaseRadio.addChangeListener(addrBookTypeListener);
         ChangeListener addrBookLocationListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateAddressBookPathEnabled();
            }
         };
         this.serverRadio.addChangeListener(addrBookLocationListener);
         this.localWorkstationRadio.addChangeListener(addrBookLocationListener);
         ChangeListener groupTypeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
            }
         };
         this.categoriesRadio.addChangeListener(groupTypeListener);
         this.groupsRadio.addChangeListener(groupTypeListener);
         this.bothRadio.addChangeListener(groupTypeListener);
         // Checking sync-all disables the rest of the filtering page, and clearing it enables the
         // page again.
         this.syncAllContactsBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updateFilterPanelEnabled();
            }
         });
         // Fills a new Settings from the form with full validation and the account check, so
         // categories are fetched with the values on screen without touching the dialog's own
         // Settings. The list shown comes from that scratch object's getNotesCategories, while the
         // checked boxes follow the dialog's stored selection. Returning early inside the try
         // still runs the finally block.
         this.retrieveCategoriesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               try {
                  // The finally block restores the default cursor on every exit.
                  SettingsDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  Settings settings = new Settings();
                  if (!SettingsDialog.this.validateAndSave(settings, true, true)) {
                     return;
                  }

                  SettingsDialog.this.fillCategoryCheckboxes(settings.getNotesCategories(), SettingsDialog.this.settings.getSelectedCategories());
               } catch (Throwable t) {
                  logger.error(CommonUtils.getMessage(t), t);
                  JOptionPane.showMessageDialog(SettingsDialog.this, CommonUtils.getMessage(t), "Error", JOptionPane.ERROR_MESSAGE);
               } finally {
                  SettingsDialog.this.setCursor(Cursor.getDefaultCursor());
               }
            }
         });
         this.restoreRemovedBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
            }
         });
         // autoSyncBox and the boxes below use action listeners, which fire on user clicks.
         // Changing them programmatically later does not call these listeners.
         this.autoSyncBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateAutoSyncSpinner();
            }
         });
         this.useProxyBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateProxyEnabled();
            }
         });
         // The update check uses the dialog's Settings together with a copy that carries the proxy
         // fields from the form; see checkForUpdates.
         this.checkUpdateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.checkForUpdates(e, SettingsDialog.this.settings);
            }
         });
         this.verifyGoogleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.checkGoogleCredentials();
            }
         });
         // The clicked button is passed so focus can go back to it after a failed check.
         this.verifyPasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.verifyPasswordOnNotes(new String(SettingsDialog.this.notesPasswordField.getPassword()), (Component)e.getSource());
            }
         });
         // Switching between local and server mail refreshes which mail fields are enabled.
         this.mailLocalRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updatePasswordSourceFields();
            }
         });
         this.mailServerRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               SettingsDialog.this.updatePasswordSourceFields();
            }
         });
         this.allFoldersBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateSelectFoldersButton();
            }
         });
         // Lists folders from the Notes mail database named on the form and opens the folder
         // selection dialog.
         this.selectFoldersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.showFoldersFromNotes(e);
            }
         });
         this.markReadBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
         });
         this.refreshFoldersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.refreshFolderList();
            }
         });
         // Creates the folder against the dialog's own Settings. createNotesFolder saves that
         // object immediately when a new folder is recorded.
         this.createFolderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.createNotesFolder(SettingsDialog.this.settings);
            }
         });
         this.syncUnreadBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateUnreadControls();
            }
         });
         this.deletionsToNotesBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateDeletionControls();
            }
         });
         // The proxy fields are written into the dialog's Settings first, so activation runs with
         // the proxy values on screen. After a successful activation, the button, the description
         // label and the expiry panel are refreshed, because the license state they read has
         // changed.
         this.activateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               if (!SettingsDialog.this.saveProxySettings(SettingsDialog.this.settings)) {
                  return;
               }

               if (SettingsDialog.activateProductKey(SettingsDialog.this.settings, SettingsDialog.this, SettingsDialog.this.productKeyField)) {
                  SettingsDialog.this.updateActivateButton();
                  SettingsDialog.updateActivationLabel(SettingsDialog.this.settings, SettingsDialog.this.activationDescriptionLabel);
                  SettingsDialog.this.updateExpiryPanelVisibility();
               }
            }
         });
         this.buyNowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.openBuyPage();
            }
         });
         // The expiry notification checkbox enables or disables the day spinner and labels next to
         // it.
         this.notifyExpiringBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.this.updateExpiryOptions();
            }
         });
         // About opens SyncDialog over this dialog, using the dialog's own Settings.
         this.aboutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               SettingsDialog.showSyncDialog(SettingsDialog.this, SettingsDialog.this.settings);
            }
         });
      } catch (Exception e) {
         logger.error(CommonUtils.getMessage(e), e);
         JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
      }

      // These listeners are added outside the try, so they exist even when loading failed above.
      this.useOsProxyBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            SettingsDialog.this.updateProxyEnabled();
         }
      });
      this.proxyAuthBox.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            SettingsDialog.this.updateProxyEnabled();
         }
      });
      this.enableEmailSyncBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            SettingsDialog.this.onEmailSyncToggled();
         }
      });
      // Every insertion, removal or attribute change in the key field runs the key check again,
      // which enables or disables Activate.
      this.productKeyField.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            SettingsDialog.this.updateActivateButton();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            SettingsDialog.this.updateActivateButton();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            SettingsDialog.this.updateActivateButton();
         }
      });
      // Help passes no HTML and no link, so what the dialog shows is left to OAuthDialog.
      this.oauthHelpButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            showHtmlDialog(null, null, SettingsDialog.this);
         }
      });
      this.useDefaultOAuthBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            SettingsDialog.this.updateOAuthControls();
         }
      });
   }

   /**
    * Copies the general, Google, mail and activation values from the given Settings into the
    * controls and creates the AccountTracker seeded with the stored Google email. Dependent update
    * methods are called directly, because no listeners are attached yet. A failure is logged and
    * shown; controls set before it keep their loaded values, and the rest keep their defaults.
    */
   private void loadGeneralSettings(Settings settings) {
      try {
         this.setTitle("MailBridge Settings");
         this.accountTracker = new AccountTracker(this, settings);
         // Either stored flag checks the single auto-sync box, but fillSettings writes back only
         // through setAutoSync.
         this.autoSyncBox.setSelected(settings.isScheduledSync() || settings.isAutoSync());
         this.autoSyncSpinner.setValue(settings.getAutoSyncInterval());
         this.updateAutoSyncSpinner();
         this.autorunBox.setSelected(settings.isAutorun());
         this.minimizeStartBox.setSelected(settings.isMinimizeOnStart());
         this.checkUpdateStartBox.setSelected(settings.isCheckUpdateOnStart());
         this.checkUpdateDailyBox.setSelected(settings.isCheckUpdateDaily());
         // A last-check time at or before settings.minDate means no check has run and shows
         // "never". Any later date is shown in the medium date style.
         this.lastCheckedLabel.setText(settings.getLastUpdateCheck().getTime() <= settings.minDate.getTime() ? "never"
               : DateFormat.getDateInstance(DateFormat.MEDIUM).format(settings.getLastUpdateCheck()));
         this.useDefaultOAuthBox.setSelected(settings.isUseDefaultOAuth());
         this.updateOAuthControls();
         this.clientIdField.setText(settings.getClientId());
         this.clientSecretField.setText(settings.getClientSecret());
         this.googleEmailField.setText(settings.getGoogleEmail());
         // Combo items are the display halves of the stored "display|name" entries. The stored
         // target's display name is then selected; a name not in the list leaves the selection as
         // it was, since the combo is not editable.
         fillFolderCombo(settings.getGoogleFolders(), this.folderComboBox);
         this.folderComboBox.setSelectedItem(settings.getTargetFolderDisplayName());
         this.notesPasswordField.setText(settings.getNotesPassword());
         // Seeding the verified password with the stored one lets OK succeed while the password
         // field is left unchanged.
         this.lastNotesPassword = settings.getNotesPassword();
         this.mailServerField.setText(settings.getMailServer());
         this.mailDatabaseField.setText(settings.getMailDatabasePath());
         this.mailLocalRadio.setSelected(settings.isMailOnLocal());
         this.mailServerRadio.setSelected(!settings.isMailOnLocal());
         this.allFoldersBox.setSelected(settings.isSyncAllFolders());
         // pendingFolders starts as the saved folder selection. fillSettings compares the two to
         // decide on a resync and then stores pendingFolders as the new selection.
         settings.pendingFolders = settings.getSelectedFolders();
         this.updateSelectFoldersButton();
         this.daysSpinner.setValue(settings.getSyncDays());
         this.addToInboxBox.setSelected(settings.isAddToInbox());
         this.encryptedEmailBox.setSelected(settings.isSyncEncrypted());
         this.markReadBox.setSelected(settings.isMarkAsRead());
         this.syncUnreadBox.setSelected(settings.isSyncUnread());
         this.unreadDaysSpinner.setValue(settings.getUnreadDays());
         this.updateUnreadControls();
         this.deletionsToGoogleBox.setSelected(settings.isDeletionsToGoogle());
         this.deletionsToNotesBox.setSelected(settings.isDeletionsToNotes());
         this.deletionsDaysSpinner.setValue(settings.getDeletionsDays());
         this.updateDeletionControls();
         this.updatePasswordSourceFields();
         this.notesSettingsFlag = settings.getSettingsFlag();
         // Hides the mark-as-read box and shows the unread panel, the same state
         // verifyPasswordOnNotes sets after a successful check.
         this.showUnreadPanel();
         this.enableEmailSyncBox.setSelected(settings.isEmailSyncEnabled());
         this.populateAccountFields(settings);
         // Removes or restores the Mail child nodes to match the loaded checkbox state.
         this.onEmailSyncToggled();
      } catch (Exception e) {
         logger.error(CommonUtils.getMessage(e), e);
         JOptionPane.showMessageDialog(this, CommonUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Opens the order page in the default browser. If the desktop cannot browse or the URI cannot
    * be built, the address is shown in a message box instead, so the user can open it by hand.
    */
   public static void openBuyPage() {
      String url = "http://www.mailbridge.example/order_mail";

      try {
         Desktop.getDesktop().browse(new URI(url));
      } catch (Exception e) {
         JOptionPane.showMessageDialog(null, "Please open the following URL to buy a key: \n\n" + url, "Buy Now", JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * The sync-all box itself lives inside filteringPanel. It is passed as the exception so it
    * stays usable while everything else on the page is disabled.
    */
   private void updateFilterPanelEnabled() {
      this.setEnabledRecursive(this.filteringPanel, !this.syncAllContactsBox.isSelected(), this.syncAllContactsBox);
   }

   /**
    * Two-way shows only the conflict-handling panel. One-way shows the direction panel, the
    * overwrite panel and the restore-removed box. The mode description is refreshed on every call.
    */
   private void updateConflictPanels() {
      this.twoWayConflictPanel.setVisible(this.twoWayRadio.isSelected());
      this.conflictModePanel.setVisible(!this.twoWayRadio.isSelected());
      this.directionPanel.setVisible(!this.twoWayRadio.isSelected());
      this.restoreRemovedBox.setVisible(!this.twoWayRadio.isSelected());
      this.updateSyncModeDescription();
   }

   /**
    * Adding a node that is already a child of contactsNode moves it to the end, so adding both in
    * list order keeps IBM Notes before Filtering whether or not they were attached. The first-run
    * panel stays disabled once the first run is done. When sync is off, the checkbox stays enabled
    * so it can be turned on again.
    */
   private void onContactsSyncToggled() {
      if (this.enableContactsSyncBox.isSelected()) {
         for (DefaultMutableTreeNode node : this.contactsChildNodes) {
            this.contactsNode.add(node);
         }

         this.setEnabledRecursive(this.contactsSyncPanel, true, this.enableContactsSyncBox);
         this.setEnabledRecursive(this.firstRunPanel, !this.settings.isFirstRunDone(), null);
      } else {
         for (DefaultMutableTreeNode node : this.contactsChildNodes) {
            node.removeFromParent();
         }

         this.setEnabledRecursive(this.contactsSyncPanel, false, this.enableContactsSyncBox);
      }

      this.reloadTree();
   }

   /**
    * reload collapses the tree, so every row is expanded again. The loop reads getRowCount on each
    * pass, so rows that appear as their parents expand are reached too. The selection is restored
    * by row number, not by node: with the Mail children removed, Contacts moves from row 9 to row
    * 7.
    */
   private void reloadTree() {
      int selectedRow = this.settingsTree.getLeadSelectionRow();
      ((DefaultTreeModel)this.settingsTree.getModel()).reload();

      for (int i = 0; i < this.settingsTree.getRowCount(); i++) {
         this.settingsTree.expandRow(i);
      }

      this.settingsTree.setSelectionRow(selectedRow);
   }

   /**
    * Only JPanel and JScrollPane parents are walked; for a scroll pane, the viewport's children
    * are visited. Each child that is not a panel and not exc gets the new state, and only if its
    * state differs. Nested panels are not toggled themselves but are walked in turn. exc is passed
    * down, so it is spared at any depth.
    */
   private void setEnabledRecursive(Component parent, boolean isEnabled, JComponent exc) {
      if (parent instanceof JPanel || parent instanceof JScrollPane) {
         Component[] components = null;
         if (parent instanceof JScrollPane) {
            components = ((JScrollPane)parent).getViewport().getComponents();
         }

         if (parent instanceof JPanel) {
            components = ((JPanel)parent).getComponents();
         }

         for (Component component : components) {
            if (exc != component && component.isEnabled() != isEnabled && !(component instanceof JPanel)) {
               component.setEnabled(isEnabled);
            }

            // header panels are left untouched
            if ((component instanceof JPanel || component instanceof JScrollPane) && this.tabPanels.indexOf(component) == -1) {
               this.setEnabledRecursive(component, isEnabled, exc);
            }
         }
      }
   }

   /**
    * One-way combines direction and overwrite policy into four modes; two-way reads the conflict
    * radios. Example: one-way, Google to Notes and Overwrite with newer data give
    * OneWayGoogleToLotusIfOlder. If two-way has no conflict radio selected, the previous result is
    * reused. Whatever is returned becomes the remembered mode.
    */
   private Settings.ContSyncMode getSelectedSyncMode() {
      Settings.ContSyncMode res = null;
      if (this.oneWayRadio.isSelected()) {
         if (this.notesToGoogleRadio.isSelected()) {
            if (this.alwaysOverwriteRadio.isSelected()) {
               res = Settings.ContSyncMode.OneWayLotusToGoogle;
            } else {
               res = Settings.ContSyncMode.OneWayLotusToGoogleIfOlder;
            }
         } else if (this.alwaysOverwriteRadio.isSelected()) {
            res = Settings.ContSyncMode.OneWayGoogleToLotus;
         } else {
            res = Settings.ContSyncMode.OneWayGoogleToLotusIfOlder;
         }
      } else {
         if (this.latestWinsRadio.isSelected()) {
            res = Settings.ContSyncMode.TwoWaySelectNewer;
         }

         if (this.notesWinsRadio.isSelected()) {
            res = Settings.ContSyncMode.TwoWayLotusToGoogle;
         }

         if (this.googleWinsRadio.isSelected()) {
            res = Settings.ContSyncMode.TwoWayGoogleToLotus;
         }
      }

      res = res == null ? this.lastSyncMode : res;
      this.lastSyncMode = res;
      return res;
   }

   /**
    * A null mode, which occurs only before any mode was ever resolved, leaves the label empty.
    */
   private void updateSyncModeDescription() {
      String descr = "";
      Settings.ContSyncMode mode = this.getSelectedSyncMode();
      if (mode != null) {
         switch (mode) {
            case OneWayLotusToGoogle:
               descr = "One-way synchronization, always update with Notes data";
               break;
            case OneWayGoogleToLotus:
               descr = "One-way synchronization, always update with Google data";
               break;
            case OneWayLotusToGoogleIfOlder:
               descr = "One-way synchronization, update with Notes data if it's newer";
               break;
            case OneWayGoogleToLotusIfOlder:
               descr = "One-way synchronization, update with Google data if it's newer";
               break;
            case TwoWayLotusToGoogle:
               descr = "Two-way synchronization, update to Notes data on conflict";
               break;
            case TwoWayGoogleToLotus:
               descr = "Two-way synchronization, update to Google data on conflict";
               break;
            case TwoWaySelectNewer:
               descr = "Two-way synchronization, update to newer data on conflict";
               break;
            default:
               descr = "No description";
         }
      }

      this.syncModeLabel.setText(descr);
   }

   /**
    * Writes every contacts control into the given Settings and returns true. It also edits the
    * form itself: an empty server field switches the location radios to Local Workstation before
    * the location is stored.
    */
   private boolean saveContactsSettings(Settings settings) {
      settings.setContactsSyncEnabled(this.enableContactsSyncBox.isSelected());
      settings.setContSyncMode(this.getSelectedSyncMode());
      settings.setSyncRemovedContacts(this.syncRemovedContactsBox.isSelected());
      Settings.AddrBookType addrBookType;
      if (this.mainAddressBookRadio.isSelected()) {
         addrBookType = Settings.AddrBookType.LocalMainAddressBook;
      } else if (this.mailDatabaseRadio.isSelected()) {
         addrBookType = Settings.AddrBookType.MailDatabase;
      } else {
         addrBookType = Settings.AddrBookType.ManualDatabase;
      }

      settings.setAddrBookType(addrBookType);
      // Example: the Server radio is selected with a blank server field. addrBookOnServer is
      // stored as false, and the form now shows Local Workstation selected.
      if (this.serverField.getText().isEmpty()) {
         this.serverRadio.setSelected(false);
         this.localWorkstationRadio.setSelected(true);
      }

      settings.setAddrBookOnServer(this.serverRadio.isSelected());
      // For the mail database type, the server and path come from the Notes environment
      // (MailServer and MailFile) rather than from the form. The session opens with the password
      // fillSettings has just written into settings. Any failure is only logged, leaving the
      // earlier server and path in settings. The session is recycled on every path.
      if (this.mailDatabaseRadio.isSelected()) {
         Session domNotesSess = null;
         try {
            domNotesSess = LotusHelper.openSession(settings.getNotesPassword(), settings);
            String notesPath = domNotesSess.getEnvironmentString("MailServer", true);
            if (notesPath != null) {
               notesPath = notesPath.trim();
               Name name = null;

               try {
                  name = domNotesSess.createName(notesPath);
                  // The MailServer value is passed through a Notes name so that its abbreviated
                  // form is stored. The Name handle is recycled even when setting the value
                  // throws.
                  settings.setAddrBookServer(name.getAbbreviated());
                  settings.setAddrBookOnServer(true);
               } finally {
                  if (name != null) {
                     name.recycle();
                  }
               }
            } else {
               // No MailServer entry means the mail file is treated as local.
               settings.setAddrBookOnServer(false);
            }

            String dbPath = domNotesSess.getEnvironmentString("MailFile", true);
            // A missing MailFile entry is stored as an empty path.
            settings.setAddrBookPath(dbPath == null ? "" : dbPath);
         } catch (Exception e) {
            logger.error(e);
         } finally {
            try {
               if (domNotesSess != null) {
                  domNotesSess.recycle();
               }
            } catch (NotesException e) {
            }
         }
      } else {
         // For the main and manual address book types, server and path are taken from the form as
         // typed, even when those fields are disabled.
         settings.setAddrBookServer(this.serverField.getText());
         settings.setAddrBookPath(this.databaseField.getText());
      }

      Settings.ContactsGroupType contactsType;
      if (this.categoriesRadio.isSelected()) {
         contactsType = Settings.ContactsGroupType.Categories;
      } else if (this.groupsRadio.isSelected()) {
         contactsType = Settings.ContactsGroupType.Groups;
      } else {
         contactsType = Settings.ContactsGroupType.Both;
      }

      settings.setContactsGroupType(contactsType);
      settings.setMoveToMyContacts(this.moveToGroupBox.isSelected());
      settings.setSyncNoCategory(this.syncNoCategoryBox.isSelected());
      settings.setSyncUnlistedCategories(this.syncUnlistedCategoriesBox.isSelected());
      settings.setSyncAllContacts(this.syncAllContactsBox.isSelected());
      settings.setContactsFirstTimeMode(this.mergeRadio.isSelected(), this.lotusOverwritesRadio.isSelected(), this.googleOverwritesRadio.isSelected());
      ArrayList<String> groups = new ArrayList<>();

      // Selected Google groups are the labels of the checked boxes on groupsPanel, in panel order.
      for (Component component : this.groupsPanel.getComponents()) {
         if (component instanceof JCheckBox) {
            JCheckBox box = (JCheckBox)component;
            if (box.isSelected()) {
               groups.add(box.getText());
            }
         }
      }

      settings.setGoogleGroups(groups);
      settings.setRestoreRemoved(this.restoreRemovedBox.isSelected());
      settings.setSkipEmptyName(this.skipEmptyNameBox.isSelected());
      ArrayList<String> categs = new ArrayList<>();
      ArrayList<String> selCategs = new ArrayList<>();

      // Every category currently listed is saved, checked or not, so the list seen on screen is
      // what loads next time. The checked subset is saved separately as the selection.
      for (Component component : this.categoriesListPanel.getComponents()) {
         if (component instanceof JCheckBox) {
            JCheckBox catBox = (JCheckBox)component;
            categs.add(catBox.getText());
            if (catBox.isSelected()) {
               selCategs.add(catBox.getText());
            }
         }
      }

      settings.setCategories(categs);
      settings.setSelectedCategories(selCategs);
      return true;
   }

   /**
    * Turns the stored mode into radio states. A two-way mode selects Two-way and one conflict
    * radio; a one-way mode selects a direction and an overwrite radio. Defaults fill the group the
    * stored mode does not cover, so switching between one-way and two-way always shows a
    * selection. Failures are logged and shown.
    */
   private void loadContactsSettings() {
      try {
         this.enableContactsSyncBox.setSelected(this.settings.isContactsSyncEnabled());
         this.onContactsSyncToggled();
         Settings.ContSyncMode mode = this.settings.getContSyncMode();
         this.twoWayRadio.setSelected(
            mode == Settings.ContSyncMode.TwoWayGoogleToLotus
               || mode == Settings.ContSyncMode.TwoWayLotusToGoogle
               || mode == Settings.ContSyncMode.TwoWaySelectNewer
         );
         this.oneWayRadio.setSelected(!this.twoWayRadio.isSelected());
         this.restoreRemovedBox.setSelected(this.settings.isRestoreRemoved());
         this.googleToNotesRadio.setSelected(mode == Settings.ContSyncMode.OneWayGoogleToLotus || mode == Settings.ContSyncMode.OneWayGoogleToLotusIfOlder);
         this.notesToGoogleRadio.setSelected(mode == Settings.ContSyncMode.OneWayLotusToGoogle || mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder);
         this.newerOverwriteRadio.setSelected(mode == Settings.ContSyncMode.OneWayGoogleToLotusIfOlder || mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder);
         this.alwaysOverwriteRadio.setSelected(!this.newerOverwriteRadio.isSelected());
         this.latestWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWaySelectNewer);
         this.notesWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWayLotusToGoogle);
         this.googleWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWayGoogleToLotus);
         if (!this.googleToNotesRadio.isSelected() && !this.googleToNotesRadio.isSelected()) {
            this.notesToGoogleRadio.setSelected(true);
         }

         if (!this.alwaysOverwriteRadio.isSelected() && !this.newerOverwriteRadio.isSelected()) {
            this.newerOverwriteRadio.setSelected(true);
         }

         // Example: a stored OneWayLotusToGoogle selects no conflict radio, so Latest wins becomes
         // the preselected choice in case the user switches to two-way.
         if (!this.latestWinsRadio.isSelected() && !this.notesWinsRadio.isSelected() && !this.googleWinsRadio.isSelected()) {
            this.latestWinsRadio.setSelected(true);
         }

         this.updateSyncModeDescription();
         this.updateConflictPanels();
         // A first-time mode that matches none of the three values leaves all three radios clear.
         this.mergeRadio.setSelected(this.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge);
         this.lotusOverwritesRadio.setSelected(this.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites);
         this.googleOverwritesRadio.setSelected(this.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites);
         this.syncRemovedContactsBox.setSelected(this.settings.isSyncRemovedContacts());
         this.skipEmptyNameBox.setSelected(this.settings.isSkipEmptyName());
         this.mainAddressBookRadio.setSelected(this.settings.getAddrBookType() == Settings.AddrBookType.LocalMainAddressBook);
         this.mailDatabaseRadio.setSelected(this.settings.getAddrBookType() == Settings.AddrBookType.MailDatabase);
         this.manualDatabaseRadio.setSelected(this.settings.getAddrBookType() == Settings.AddrBookType.ManualDatabase);
         this.serverRadio.setSelected(this.settings.isAddrBookOnServer());
         this.localWorkstationRadio.setSelected(!this.serverRadio.isSelected());
         this.serverField.setText(this.settings.getAddrBookServer());
         this.databaseField.setText(this.settings.getAddrBookPath());
         this.updateAddressBookPathEnabled();
         this.categoriesRadio.setSelected(this.settings.getContactsGroupType() == Settings.ContactsGroupType.Categories);
         this.groupsRadio.setSelected(this.settings.getContactsGroupType() == Settings.ContactsGroupType.Groups);
         this.bothRadio.setSelected(this.settings.getContactsGroupType() == Settings.ContactsGroupType.Both);
         this.syncAllContactsBox.setSelected(this.settings.isSyncAllContacts());
         this.moveToGroupBox.setSelected(this.settings.isMoveToMyContacts());
         this.syncNoCategoryBox.setSelected(this.settings.isSyncNoCategory());
         this.syncUnlistedCategoriesBox.setSelected(this.settings.isSyncUnlistedCategories());

         // Boxes are only ever checked here, never cleared; they start unchecked from
         // $$$setupUI$$$. Stored group names are compared with the box labels exactly, case
         // included.
         for (Component component : this.groupsPanel.getComponents()) {
            if (component instanceof JCheckBox) {
               JCheckBox box = (JCheckBox)component;
               inheritBackground(box);
               if (this.settings.getGoogleGroups().contains(box.getText())) {
                  box.setSelected(true);
               }
            }
         }

         this.fillCategoryCheckboxes(this.settings.getCategories(), this.settings.getSelectedCategories());
         this.updateFilterPanelEnabled();
      } catch (Exception e) {
         logger.error(CommonUtils.getMessage(e), e);
         JOptionPane.showMessageDialog(this, CommonUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Each TreeItem binds a title and icon to a page index and renames that page's header, so the
    * indices here must match the addTab order in $$$setupUI$$$. The tree order is General, Mail,
    * Contacts, while in the tab order the contacts pages sit at 6 to 8 and the mail pages at 9 to
    * 11.
    */
   private void buildTree() {
      // The hidden root's empty title and icon path make its TreeItem skip the header lookup and
      // carry no icon.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("", 0, ""));
      DefaultMutableTreeNode mainNode = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("General", 0, "res/05.GeneralOptions-Var2-24x24.png"));
      mainNode.add(new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Network", 1, "res/network_24x24.png")));
      mainNode.add(new DefaultMutableTreeNode(new SettingsDialog.TreeItem("IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png")));
      mainNode.add(new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png")));
      mainNode.add(new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Updates", 4, "res/Update.png")));
      mainNode.add(new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Activation", 5, "res/activation_icona.png")));
      root.add(mainNode);
      DefaultMutableTreeNode mailNode = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Mail", 9, "res/letter_24x24.png"));
      DefaultMutableTreeNode notesMailNode = new DefaultMutableTreeNode(
         new SettingsDialog.TreeItem("IBM Notes", 10, "res/06.LotusNotesOptions-Var2-24x24.png")
      );
      DefaultMutableTreeNode googleNode = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Google", 11, "res/07.GoogleOptions-Var2-24x24.png"));
      mailNode.add(notesMailNode);
      mailNode.add(googleNode);
      root.add(mailNode);
      // The Mail and Contacts nodes and their children are kept in fields so the sync toggles can
      // detach and reattach the children later.
      this.mailNode = mailNode;
      this.mailChildNodes.add(notesMailNode);
      this.mailChildNodes.add(googleNode);
      DefaultMutableTreeNode contactsNode = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Contacts", 6, "res/Contacts.png"));
      DefaultMutableTreeNode contactsNotesNode = new DefaultMutableTreeNode(
         new SettingsDialog.TreeItem("IBM Notes", 7, "res/06.LotusNotesOptions-Var2-24x24.png")
      );
      DefaultMutableTreeNode contactsFilterNode = new DefaultMutableTreeNode(new SettingsDialog.TreeItem("Filtering", 8, "res/Contacts.png"));
      contactsNode.add(contactsNotesNode);
      contactsNode.add(contactsFilterNode);
      root.add(contactsNode);
      this.contactsNode = contactsNode;
      this.contactsChildNodes.add(contactsNotesNode);
      this.contactsChildNodes.add(contactsFilterNode);
      this.settingsTree.setModel(new DefaultTreeModel(root));

      for (int i = 0; i < this.settingsTree.getRowCount(); i++) {
         this.settingsTree.expandRow(i);
      }

      this.settingsTree.setRootVisible(false);
      // Zero tab height and empty painting of the tab area and content border hide the tab strip
      // entirely, which leaves the tree as the only way to switch pages.
      this.tabbedPane.setUI(new BasicTabbedPaneUI() {
         @Override
         protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
            return 0;
         }

         @Override
         protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
         }

         @Override
         protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
         }
      });
      // The superclass draws the text through TreeItem.toString, which returns the title. The icon
      // is then replaced with the item's own, including null for items that have none.
      this.settingsTree.setCellRenderer(new DefaultTreeCellRenderer() {
         @Override
         public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            SettingsDialog.TreeItem item = (SettingsDialog.TreeItem)node.getUserObject();
            this.setIcon(item.icon);
            return this;
         }
      });
      // A row height of zero lets each row take the renderer's preferred height, so rows grow to
      // fit their icons.
      this.settingsTree.setRowHeight(0);
   }

   /**
    * For the other address book types every path control is disabled, including the location
    * radios.
    */
   private void updateAddressBookPathEnabled() {
      if (this.manualDatabaseRadio.isSelected()) {
         this.setEnabledRecursive(this.addressBookPathPanel, true, null);
         this.serverField.setEnabled(this.serverRadio.isSelected());
      } else {
         this.setEnabledRecursive(this.addressBookPathPanel, false, null);
      }
   }

   /**
    * The panel's contents are fully replaced. Its GridBagLayout from $$$setupUI$$$ becomes a
    * vertical BoxLayout. A null selection list leaves every box unchecked.
    */
   private void fillCategoryCheckboxes(ArrayList<String> categs, ArrayList<String> selCategs) {
      this.categoriesListPanel.removeAll();
      this.categoriesListPanel.setLayout(new BoxLayout(this.categoriesListPanel, BoxLayout.Y_AXIS));

      // categs must not be null; only selCategs is checked for null.
      for (String cat : categs) {
         JCheckBox checkBox = new JCheckBox(cat);
         // Capping the maximum size at the preferred size stops BoxLayout from stretching the
         // left-aligned boxes to the panel width.
         checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
         if (selCategs != null && selCategs.contains(cat)) {
            checkBox.setSelected(true);
         }

         this.categoriesListPanel.add(checkBox);
         checkBox.setMaximumSize(checkBox.getPreferredSize());
         // The background is copied after the box is added, because inheritBackground reads the
         // parent.
         inheritBackground(checkBox);
      }

      // revalidate makes the scroll pane lay out the new boxes and update its scrollable size.
      this.categoriesListPanel.revalidate();
   }

   /**
    * The result comes from fillSettings, which always runs with validation on. Contacts and proxy
    * fields are written afterwards whatever that result is, so a Settings object can hold new
    * contacts and proxy values while its general fields stop at the first failed check. A
    * GeneralSecurityException from storing a secret counts as failure and is only logged.
    */
   private boolean validateAndSave(Settings settings, boolean doValidate, boolean checkAccount) {
      boolean result;

      try {
         result = this.fillSettings(settings, true, checkAccount);
      } catch (GeneralSecurityException e) {
         result = false;
         logger.warn("Can't push fields: " + CommonUtils.getMessage(e), e);
      }

      this.saveContactsSettings(settings);
      this.saveProxySettings(settings);
      return result;
   }

   /**
    * Writes the form into settings in a fixed order and stops at the first failed check, after a
    * warning that focuses the control; fields after that point keep their old values. It also
    * raises the resync flag when the target folder changes, the folder selection grows or the day
    * range grows. With validate false, the folder, password and required-field checks are skipped.
    */
   private boolean fillSettings(Settings settings, boolean validate, boolean checkAccount) throws GeneralSecurityException {
      settings.setEmailSyncEnabled(this.enableEmailSyncBox.isSelected());
      settings.setAutoSync(this.autoSyncBox.isSelected());
      // The interval and later the day count are handed to Settings as strings built from the
      // spinner values.
      settings.setAutoSyncInterval(String.valueOf(this.autoSyncSpinner.getValue()));
      settings.setAutorun(this.autorunBox.isSelected());
      settings.setMinimizeOnStart(this.minimizeStartBox.isSelected());
      settings.setCheckUpdateOnStart(this.checkUpdateStartBox.isSelected());
      settings.setCheckUpdateDaily(this.checkUpdateDailyBox.isSelected());
      settings.setUseProxy(this.useProxyBox.isSelected());
      // An empty combo means the folder list has never been fetched, so the user is asked to
      // refresh it.
      if (validate && this.folderComboBox.getItemCount() <= 0) {
         JOptionPane.showMessageDialog(this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE);
         this.folderComboBox.requestFocus();
         return false;
      }

      String selectedFolder = (String)this.folderComboBox.getSelectedItem();
      if (validate && !this.requireNonEmpty(this.folderComboBox, selectedFolder, "Select Google folder to sync IBM Notes emails.")) {
         return false;
      }

      // The chosen display name is compared case-insensitively with the stored target folder's
      // display name, and any difference requests a resync.
      if (!selectedFolder.equalsIgnoreCase(settings.getTargetFolderDisplayName())) {
         settings.setResyncRequired(true);
      }

      // folder entries are stored as "display name|folder name"
      String folderName = selectedFolder;

      // Example: with the entry "Projects|Label_7" and the selection "Projects", the target
      // becomes "Label_7". Including the bar in the prefix stops "Proj" from matching
      // "Projects|Label_7". When no entry matches, the display name itself becomes the target.
      for (String folder : settings.getGoogleFolders()) {
         if (folder.startsWith(selectedFolder + "|")) {
            folderName = folder.substring(selectedFolder.length() + 1);
            break;
         }
      }

      settings.setTargetFolder(folderName);
      String password = new String(this.notesPasswordField.getPassword());
      // The check comes before the password is stored, so a validating call never writes an
      // unverified password into settings.
      if (validate && !this.lastNotesPassword.equals(password)) {
         JOptionPane.showMessageDialog(this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE);
         this.notesPasswordField.requestFocus();
         return false;
      }

      settings.setNotesPassword(password);
      settings.setMailOnLocal(this.mailLocalRadio.isSelected());
      settings.setMailServer(this.mailServerField.getText());
      settings.setMailDatabasePath(this.mailDatabaseField.getText());
      // The server is required only for server-side mail; the database path is required in both
      // cases.
      if (this.mailServerRadio.isSelected() && validate && !this.requireNonEmpty(this.mailServerField, this.mailServerField.getText(), "Enter IBM Notes server.")) {
         return false;
      }

      if (validate && !this.requireNonEmpty(this.mailDatabaseField, this.mailDatabaseField.getText(), "Enter IBM Notes database path.")) {
         return false;
      }

      settings.setSyncAllFolders(this.allFoldersBox.isSelected());
      // A resync is requested only when the newly chosen folders include one the old selection
      // lacked. Example: old [Inbox], new [Inbox, Sent] resyncs; old [Inbox, Sent], new [Inbox]
      // does not. A null old selection never triggers it. A copy is stored, so later changes to
      // pendingFolders do not reach the saved list.
      if (settings.pendingFolders != null) {
         if (settings.getSelectedFolders() != null && !settings.getSelectedFolders().containsAll(settings.pendingFolders)) {
            settings.setResyncRequired(true);
         }

         settings.setSelectedFolders(new ArrayList<String>(settings.pendingFolders));
      } else {
         settings.setSelectedFolders(null);
      }

      if (!this.fillGoogleSettings(settings, validate, validate)) {
         return false;
      }

      // AccountTracker compares against the Settings it was built with, the dialog's own object,
      // not necessarily the one filled here. Its email changes only after a confirmation in the
      // browser, so after editing the Google email field, Verify must succeed before OK can save.
      if (checkAccount && !this.accountTracker.accountMatches()) {
         JOptionPane.showMessageDialog(this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE);
         this.verifyGoogleButton.requestFocus();
         return false;
      }

      // Only a range larger than the stored one requests a resync. Example: stored 30, chosen 60
      // resyncs; chosen 14 does not.
      int days = (Integer)this.daysSpinner.getValue();
      if (days > settings.getSyncDays()) {
         settings.setResyncRequired(true);
      }

      settings.setSyncDays(String.valueOf(this.daysSpinner.getValue()));
      settings.setAddToInbox(this.addToInboxBox.isSelected());
      settings.setSyncEncrypted(this.encryptedEmailBox.isSelected());
      settings.setMarkAsRead(this.markReadBox.isSelected());
      settings.setSyncUnread(this.syncUnreadBox.isSelected());
      // The unread day count is stored only while its box is checked; otherwise the previous value
      // stays. Deletion days below follow the same rule.
      if (this.syncUnreadBox.isSelected()) {
         settings.setUnreadDays((Integer)this.unreadDaysSpinner.getValue());
      }

      settings.setDeletionsToGoogle(this.deletionsToGoogleBox.isSelected());
      settings.setDeletionsToNotes(this.deletionsToNotesBox.isSelected());
      if (this.deletionsToNotesBox.isSelected()) {
         settings.setDeletionsDays((Integer)this.deletionsDaysSpinner.getValue());
      }

      settings.setSettingsFlag(this.notesSettingsFlag);
      settings.setNotifyExpiring(this.notifyExpiringBox.isSelected());
      settings.setNotifyDays((Integer)this.notifyDaysSpinner.getValue());
      return true;
   }

   /**
    * Client ID and secret are required only when the default OAuth client is not used. Both are
    * stored either way, so custom values are kept while the default is selected. The email check
    * has its own flag.
    */
   private boolean fillGoogleSettings(Settings settings, boolean validateOAuth, boolean validateEmail) {
      boolean useDefault = this.useDefaultOAuthBox.isSelected();
      settings.setUseDefaultOAuth(useDefault);
      if (validateOAuth && !useDefault && !this.requireNonEmpty(this.clientIdField, this.clientIdField.getText(), "Enter Google client ID.")) {
         return false;
      }

      settings.setClientId(this.clientIdField.getText());
      if (validateOAuth && !useDefault && !this.requireNonEmpty(this.clientSecretField, this.clientSecretField.getText(), "Enter Google client secret.")) {
         return false;
      }

      settings.setClientSecret(this.clientSecretField.getText());
      if (validateEmail && !this.requireNonEmpty(this.googleEmailField, this.googleEmailField.getText(), "Enter Google email.")) {
         return false;
      }

      settings.setGoogleEmail(this.googleEmailField.getText());
      return true;
   }

   private void updateAutoSyncSpinner() {
      this.autoSyncSpinner.setEnabled(this.autoSyncBox.isSelected());
   }

   /**
    * useProxyBox sits in a separate container outside proxyPanel, so it stays enabled while the
    * panel is disabled. With the proxy on, server and port follow the OS-proxy box, and user and
    * password follow the authentication box. With it off, the panel walk has already disabled them
    * all.
    */
   private void updateProxyEnabled() {
      this.setEnabledRecursive(this.proxyPanel, this.useProxyBox.isSelected(), null);
      if (this.useProxyBox.isSelected()) {
         boolean manualProxy = !this.useOsProxyBox.isSelected();
         this.proxyServerField.setEnabled(manualProxy);
         this.proxyPortField.setEnabled(manualProxy);
         boolean enableAuth = this.proxyAuthBox.isSelected();
         this.proxyUserField.setEnabled(enableAuth);
         this.proxyPasswordField.setEnabled(enableAuth);
      }
   }

   /**
    * Returns the given Settings, or a newly constructed one when it is null. If construction
    * fails, the error is shown over component and null is returned, which the caller checks.
    */
   private static Settings ensureSettings(Settings toSend, Component component) {
      if (toSend == null) {
         try {
            toSend = new Settings();
         } catch (Throwable t) {
            logger.error(CommonUtils.getMessage(t), t);
            JOptionPane.showMessageDialog(component, CommonUtils.getMessage(t), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
         }
      }

      return toSend;
   }

   /**
    * The mark-as-read box is hidden and the unread panel shown on every call.
    */
   private void showUnreadPanel() {
      this.markReadBox.setVisible(false);
      this.unreadPanel.setVisible(true);
   }

   /**
    * The mail radios, database path and all-folders box are always enabled. Only the server field
    * and Select Folders depend on the current choices.
    */
   private void updatePasswordSourceFields() {
      this.mailLocalRadio.setEnabled(true);
      this.mailServerRadio.setEnabled(true);
      this.mailServerField.setEnabled(this.mailServerRadio.isSelected());
      this.mailDatabaseField.setEnabled(true);
      this.allFoldersBox.setEnabled(true);
      this.selectFoldersButton.setEnabled(!this.allFoldersBox.isSelected());
   }

   /**
    * Refreshes the Notes user label and the whole activation page from settings. It runs at load
    * and again after a successful password check.
    */
   private void populateAccountFields(Settings settings) {
      if (!settings.getNotesUserName().isEmpty()) {
         this.passwordStatusLabel.setText(settings.getNotesUserName());
      }

      if (settings.getProductKey().length() <= 0) {
         settings.setProductKey("");
      }

      if (settings.getLicenseKey().length() <= 0) {
         settings.setLicenseKey("");
      }

      updateActivationLabel(settings, this.activationDescriptionLabel);
      // The read-only activation code field shows the formatted license owner, or stays empty when
      // there is none.
      this.activationCodeField.setText(getProductKeyDisplay(settings));
      this.productKeyField.setText(settings.getProductKey().trim());
      this.updateActivateButton();
      this.notifyExpiringBox.setSelected(settings.isNotifyExpiring());
      this.notifyDaysSpinner.setValue(settings.getNotifyDays());
      this.updateExpiryOptions();
   }

   /**
    * Returns an empty string when no license owner is set or when formatting throws
    * NoSuchAlgorithmException; otherwise returns LicenseChecker's formatted form of the owner.
    */
   public static String getProductKeyDisplay(Settings settings) {
      try {
         if (CommonUtils.isEmpty(settings.getLicenseOwner())) {
            return "";
         }

         return LicenseChecker.formatKey(settings.getLicenseOwner(), true);
      } catch (NoSuchAlgorithmException e) {
         logger.error(CommonUtils.getMessage(e), e);
         return "";
      }
   }

   /**
    * Trial state takes priority. For a license, a null expiry or one at or after maxDate reads as
    * activated without end; any earlier expiry is compared with now. Example: an expiry yesterday
    * gives "Product key expired.", while one next month shows its date.
    */
   public static void updateActivationLabel(Settings settings, JLabel label) {
      String descr;
      if (settings.isTrial()) {
         if (settings.isTrialExpired()) {
            descr = "Trial period expired...";
         } else {
            descr = "Trial period will expire in " + TrialPeriod.getDaysLeft(settings) + " days.";
         }
      } else {
         Date licenseDate = settings.getLicenseExpiry();
         Date now = CommonUtils.now();
         if (licenseDate != null && licenseDate.getTime() < settings.maxDate.getTime()) {
            if (licenseDate.getTime() < now.getTime()) {
               descr = "Product key expired.";
            } else {
               descr = "Software is activated until " + CommonUtils.formatDate(licenseDate) + ".";
            }
         } else {
            descr = "Software is already activated.";
         }
      }

      label.setText(descr);
   }

   /**
    * Any exception from the key check is swallowed, which leaves Activate in its previous state.
    */
   private void updateActivateButton() {
      try {
         boolean isValidKey = LicenseChecker.isValidKey(this.productKeyField.getText().trim());
         this.activateButton.setEnabled(isValidKey);
      } catch (Exception e) {
      }
   }

   /**
    * Disabling spares the checkbox itself, so notification can be turned on again.
    */
   private void updateExpiryOptions() {
      boolean expiryEnabled = this.notifyExpiringBox.isSelected();
      this.setEnabledRecursive(this.expiryNotifyPanel, expiryEnabled, this.notifyExpiringBox);
      this.updateExpiryPanelVisibility();
   }

   /**
    * The panel shows only for a time-limited license, meaning an expiry strictly between minDate
    * and maxDate; null or either bound hides it. Visibility is set only when it actually changes.
    */
   private void updateExpiryPanelVisibility() {
      Date licenseDate = this.settings.getLicenseExpiry();
      boolean isLimited = licenseDate != null && licenseDate.getTime() > this.settings.minDate.getTime() && licenseDate.getTime() < this.settings.maxDate.getTime();
      if (this.expiryNotifyPanel.isVisible() != isLimited) {
         this.expiryNotifyPanel.setVisible(isLimited);
      }
   }

   /**
    * Works on a copy, so verification never changes the dialog's own Settings. The account check
    * is off, because the confirmation in the browser during verification is what updates the
    * tracker.
    */
   private boolean checkGoogleCredentials() {
      Settings settings;

      try {
         settings = this.settings.buildSettings();
      } catch (Exception e) {
         logger.warn(CommonUtils.getMessage(e), e);
         return false;
      }

      if (!this.validateAndSave(settings, true, false)) {
         return false;
      } else {
         return verifyGoogleCredentials(this, settings, this.accountTracker);
      }
   }

   /**
    * Delegates to GoogleAuthorizer and supplies the account confirmation callback. forceApproval
    * is passed through unchanged; connectToGoogle sets it on its second attempt.
    */
   public static Credential authorizeGoogleAccount(final Window owner, Settings settings, final AccountTracker accountTracker, boolean forceApproval) throws ServiceException, GeneralSecurityException, AuthorizationException, IOException {
      return GoogleAuthorizer.authorize(settings, forceApproval, true, new AuthListeners.AccountConfirmation() {
         @Override
         public boolean confirmAccount(String expectedAccount, String acceptedAccount) {
            // Switching always-on-top on and off again brings the owner window to the front. Any
            // failure in doing so is ignored.
            try {
               owner.setAlwaysOnTop(true);
               owner.setAlwaysOnTop(false);
            } catch (Throwable t) {
            }

            // A non-empty expected account must match the browser's account, ignoring case;
            // otherwise the user is told and the confirmation is refused. On a match, or when no
            // account is expected, the tracker records the accepted account, so a later
            // accountMatches call can succeed.
            if (!CommonUtils.isEmpty(expectedAccount) && !expectedAccount.equalsIgnoreCase(acceptedAccount)) {
               JOptionPane.showMessageDialog(
                  owner,
                  String.format(
                     "You are trying to synchronize Google account %s,\nbut the account accepted in the browser is %s.\nPlease try again: log out from the current browser account,\nlog in with account %s and allow MailBridge to synchronize.",
                     expectedAccount,
                     acceptedAccount,
                     expectedAccount
                  ),
                  "Warning",
                  JOptionPane.WARNING_MESSAGE
               );
               return false;
            } else {
               if (accountTracker != null) {
                  accountTracker.accountEmail = acceptedAccount;
               }

               return true;
            }
         }
      });
   }

   /**
    * Checks that an email is entered and that at least one sync kind is on, then connects through
    * connectToGoogle. It returns true only when a pusher comes back and nothing is thrown. Every
    * failure returns false, most of them after a message. The wait cursor is reset in finally on
    * every path.
    */
   public static boolean verifyGoogleCredentials(Window owner, Settings settings, AccountTracker accountTracker) {
      try {
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         if (CommonUtils.isEmpty(settings.getGoogleEmail())) {
            JOptionPane.showMessageDialog(owner, "Enter email address.", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
         }

         boolean emailEnabled = settings.isEmailSyncEnabled();
         boolean contactsEnabled = settings.isContactsSyncEnabled();
         if (!emailEnabled && !contactsEnabled) {
            JOptionPane.showMessageDialog(owner, "Please select at least one synchronization service.", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
         }

         // The connection itself is the verification; the pusher is only checked for null.
         BasePusher pusher = connectToGoogle(owner, settings, accountTracker);
         if (pusher == null) {
            return false;
         }

         JOptionPane.showConfirmDialog(owner, "Entered Google credentials are valid.", "Verifying", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
      } catch (Throwable t) {
         owner.setCursor(Cursor.getDefaultCursor());
         // Access-denied IO errors are logged as warnings and everything else as errors.
         if (t instanceof IOException && CommonUtils.getMessage(t).contains("access_denied")) {
            logger.warn(CommonUtils.getMessage(t));
         } else {
            logger.error(CommonUtils.getMessage(t), t);
         }

         // Retry and config exceptions end without a general message; among them, only an
         // AuthException shows its own errorMessage.
         if (t instanceof EmailSyncTask.RetryException || t instanceof EmailSyncTask.ConfigException) {
            if (t instanceof EmailSyncTask.AuthException) {
               JOptionPane.showMessageDialog(owner, ((EmailSyncTask.AuthException)t).errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
            }

            return false;
         }

         // OK opens the help page in the browser.
         if (CommonUtils.getMessage(t).contains("AUTHENTICATIONFAILED")) {
            int result = JOptionPane.showConfirmDialog(
               owner,
               "Invalid credentials. Enter correct Google email and password.\nAlso please visit the following site to make sure Google allows you to connect to the IMAP service:\nhttps://accounts.google.com/b/0/DisplayUnlockCaptcha. \nWould you like to open this page now?",
               "Error",
               JOptionPane.OK_CANCEL_OPTION,
               JOptionPane.ERROR_MESSAGE
            );
            if (result == JOptionPane.OK_OPTION) {
               try {
                  Desktop.getDesktop().browse(new URI("https://accounts.google.com/b/0/DisplayUnlockCaptcha"));
               } catch (Exception e) {
                  logger.error(e);
               }
            }

            return false;
         }

         String msg;
         if (CommonUtils.getMessage(t).contains("AUTHENTICATIONFAILED")) {
            msg = "Invalid credentials. Enter correct Google email and password.\nAlso please visit the following site to make sure Google allows you to connect to the IMAP service:\nhttps://accounts.google.com/b/0/DisplayUnlockCaptcha";
         } else if (t instanceof UnknownHostException) {
            msg = "Can't resolve target service host, please define correct proxy settings.";
         } else {
            msg = CommonUtils.getMessage(t);
         }

         // A message containing a web link is shown as HTML with a clickable link instead of in a
         // plain message box.
         if (showMessageWithLink(msg, owner)) {
            return false;
         }

         JOptionPane.showMessageDialog(owner, msg, "Error", JOptionPane.ERROR_MESSAGE);
         return false;
      } finally {
         owner.setCursor(Cursor.getDefaultCursor());
      }

      return true;
   }

   /**
    * Finds the first http link, or failing that the first https one. It then cuts the link at the
    * earliest space, line break, tab or quote, since each separator in turn shortens what is left.
    * The message is rebuilt with the link wrapped in an anchor and shown through showHtmlDialog.
    * Example: for "Open LINK now", the anchor wraps LINK and " now" follows it.
    */
   private static boolean showMessageWithLink(String msg, Window owner) {
      int start = msg.indexOf("http://");
      if (start <= 0) {
         start = msg.indexOf("https://");
      }

      if (start <= 0) {
         return false;
      } else {
         String link = msg.substring(start);

         for (String separator : new String[]{" ", "\r", "\n", "\t", "\"", "'"}) {
            int ind = link.indexOf(separator);
            if (ind > 0) {
               link = link.substring(0, ind);
            }
         }

         String html = msg.substring(0, start) + "<a href=\"" + link + "\">" + link + "</a>" + msg.substring(start + link.length());
         showHtmlDialog(html, link, owner);
         return true;
      }
   }

   /**
    * Tries twice, first without forced approval and then with it. Only an
    * AuthenticationFailedException whose message contains "Invalid credentials" on the first try
    * leads to the second. Any other exception, or any failure on the second try, propagates. The
    * pusher returned is whatever EmailSyncTask.sync returns, and callers still check it for null.
    */
   private static BasePusher connectToGoogle(Window owner, Settings settings, AccountTracker accountTracker) throws Exception {
      Synchronizer sync = new Synchronizer(null, Synchronizer.SyncInitiator.Settings, owner);

      for (boolean retry : new boolean[]{false, true}) {
         Credential credential = authorizeGoogleAccount(owner, settings, accountTracker, retry);
         SyncFilesToGoogle pusher = new SyncFilesToGoogle(sync, settings, credential, null, CommonUtils.getSyncContext());

         try {
            return EmailSyncTask.sync(owner, sync, pusher, null, settings, null, true, CommonUtils.getSyncContext(), null);
         } catch (AuthenticationFailedException e) {
            if (retry || !e.getMessage().contains("Invalid credentials")) {
               throw e;
            }

            logger.warn("Can't get connect to Google IMAP: " + e.getMessage());
         }
      }

      return null;
   }

   /**
    * Whitespace-only values count as empty. On failure the warning is shown and focus moves to the
    * given control.
    */
   private boolean requireNonEmpty(JComponent component, String value, String message) {
      if (value == null || value.trim().length() <= 0) {
         JOptionPane.showMessageDialog(this, message, "Warning", JOptionPane.WARNING_MESSAGE);
         component.requestFocus();
         return false;
      } else {
         return true;
      }
   }

   private void updateSelectFoldersButton() {
      this.selectFoldersButton.setEnabled(!this.allFoldersBox.isSelected());
   }

   /**
    * Opens a Notes session with the password currently typed, not necessarily the verified one,
    * and the mail database named on the form. Local mail is opened with an empty server name.
    * Returns the folder list, or null after showing the error. LotusHelper.prepareThread is called
    * on entry and again during cleanup.
    */
   private ArrayList<String> fetchNotesFolders() {
      LotusHelper.prepareThread(false);
      Session sess = null;
      Database db = null;

      try {
         sess = LotusHelper.openSession(new String(this.notesPasswordField.getPassword()), this.settings);
         db = LotusHelper.openDatabase(sess, this.mailLocalRadio.isSelected() ? "" : this.mailServerField.getText(), this.mailDatabaseField.getText());
         FolderResolver folderListRes = new FolderResolver(db, null);
         return folderListRes.listFolders();
      } catch (NotesException e) {
         JOptionPane.showMessageDialog(this, "Error: " + e.text, "Error", JOptionPane.ERROR_MESSAGE);
         return null;
      } catch (Throwable t) {
         JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getMessage(t), "Error", JOptionPane.ERROR_MESSAGE);
         return null;
      } finally {
         try {
            if (db != null) {
               // The database and session handles are recycled in finally. Errors during cleanup
               // are ignored.
               db.recycle();
            }

            if (sess != null) {
               sess.recycle();
            }

            LotusHelper.prepareThread(false);
         } catch (NotesException e) {
         }
      }
   }

   /**
    * Rebuilds the combo from "display|name" entries and shows only the display part, so every
    * entry must contain a bar. The previously selected display name is selected again if it is
    * still listed. Example: ["Inbox|INBOX", "Work|Label_3"] shows Inbox and Work.
    */
   private static void fillFolderCombo(String[] folders, JComboBox combo) {
      String selItem = (String)combo.getSelectedItem();
      combo.removeAllItems();

      for (String folder : folders) {
         int ind = folder.indexOf("|");
         combo.addItem(folder.substring(0, ind));
      }

      if (selItem != null) {
         combo.setSelectedItem(selItem);
      }
   }

   /**
    * The day-count controls are hidden, not disabled, while unread sync is off; fillSettings
    * likewise ignores the spinner then.
    */
   private void updateUnreadControls() {
      boolean enabled = this.syncUnreadBox.isSelected();
      this.unreadForLabel.setVisible(enabled);
      this.unreadDaysSpinner.setVisible(enabled);
      this.unreadDaysLabel.setVisible(enabled);
   }

   private void updateDeletionControls() {
      boolean enabled = this.deletionsToNotesBox.isSelected();
      this.deletionsForLabel.setVisible(enabled);
      this.deletionsDaysSpinner.setVisible(enabled);
      this.deletionsDaysLabel.setVisible(enabled);
   }

   /**
    * Requires a license owner; without one, the user is asked to validate the Notes password. It
    * also requires a non-blank trimmed key. The key is written into settings before activate runs.
    * Known LicenseChecker failures map to specific warnings, and anything else is logged and
    * shown; each failure returns false. The success message adds the expiry date only for a
    * time-limited license.
    */
   public static boolean activateProductKey(Settings settings, Component parentComp, JTextComponent productKeyField) {
      try {
         if (settings.getLicenseOwner().length() <= 0) {
            JOptionPane.showMessageDialog(parentComp, "Enter and validate IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
         }

         String productKey = productKeyField.getText().trim();
         if (productKey.length() <= 0) {
            JOptionPane.showMessageDialog(parentComp, "Enter product key.", "Warning", JOptionPane.WARNING_MESSAGE);
            productKeyField.requestFocus();
            return false;
         }

         settings.setLicenseKey(productKey);
         Date expDate = settings.activate(true);
         String info = "";
         if (expDate.getTime() < settings.maxDate.getTime()) {
            info = " until " + CommonUtils.formatDate(expDate);
         }

         JOptionPane.showMessageDialog(
            parentComp, "Congratulations! You have successfully activated MailBridge license" + info + "!", "Congratulation", JOptionPane.INFORMATION_MESSAGE
         );
         return true;
      } catch (LicenseChecker.InvalidKeyException e) {
         JOptionPane.showMessageDialog(parentComp, "Wrong product key!", "Warning", JOptionPane.WARNING_MESSAGE);
      } catch (LicenseChecker.RevokedKeyException e) {
         JOptionPane.showMessageDialog(parentComp, "This product key is revoked!", "Warning", JOptionPane.WARNING_MESSAGE);
      } catch (LicenseChecker.ForeignKeyException e) {
         JOptionPane.showMessageDialog(parentComp, "This product key belongs to another user!", "Warning", JOptionPane.WARNING_MESSAGE);
      } catch (LicenseChecker.LicenseExpiredException e) {
         // The expired message uses the exception text as the date when that text is not empty.
         JOptionPane.showMessageDialog(
            parentComp,
            "This product key expired" + (e.getMessage() == null || e.getMessage().length() <= 0 ? "" : " on " + e.getMessage()) + "!",
            "Warning",
            JOptionPane.WARNING_MESSAGE
         );
      } catch (Exception e) {
         logger.error(CommonUtils.getMessage(e), e);
         JOptionPane.showMessageDialog(parentComp, CommonUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
      }

      return false;
   }

   /**
    * Builds a Settings when none is given. The sync dialog is linked to this one while it shows
    * and unlinked in finally, even if showing it throws.
    */
   public static void showSyncDialog(SettingsDialog owner, Settings settings) {
      if ((settings = ensureSettings(settings, owner)) != null) {
         try {
            SyncDialog form = new SyncDialog(owner, settings, false);
            owner.linkWindow(form);
            form.setLocationRelativeTo(owner);
            form.pack();
            form.setVisible(true);
         } finally {
            owner.linkWindow(null);
         }
      }
   }

   /**
    * Five icon sizes are loaded once and cached. If any resource cannot be read, for instance when
    * getResource returns null and ImageIO.read throws, the cache stays null. This call then
    * returns null, and the next call tries again.
    */
   public static ArrayList<Image> loadAppIcons() {
      if (appIcons == null) {
         try {
            ArrayList<Image> icons = new ArrayList<>();
            icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon16x16.png")));
            icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon20x20.png")));
            icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon32x32.png")));
            icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon48x48.png")));
            icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon64x64.png")));
            appIcons = icons;
         } catch (Exception e) {
            logger.error(CommonUtils.getMessage(e), e);
         }
      }

      return appIcons;
   }

   /**
    * Writes the proxy fields, trimmed, and returns true. A failure storing the password is logged,
    * and the other proxy values stay written.
    */
   private boolean saveProxySettings(Settings toFill) {
      toFill.setUseOsProxy(this.useOsProxyBox.isSelected());
      toFill.setProxyServer(this.proxyServerField.getText().trim());
      toFill.setProxyPort(this.proxyPortField.getText().trim());
      toFill.setProtocol(this.sslBox.isSelected() ? "https" : "http");
      toFill.setProxyAuth(this.proxyAuthBox.isSelected());
      toFill.setProxyUser(this.proxyUserField.getText().trim());

      try {
         toFill.setProxyPassword(new String(this.proxyPasswordField.getPassword()));
      } catch (GeneralSecurityException e) {
         logger.warn("Can't set proxy password: " + CommonUtils.getMessage(e));
      }

      return true;
   }

   /**
    * Handles the Mail child nodes the same way onContactsSyncToggled handles the Contacts ones,
    * but enables or disables no page.
    */
   private void onEmailSyncToggled() {
      if (this.enableEmailSyncBox.isSelected()) {
         for (DefaultMutableTreeNode node : this.mailChildNodes) {
            this.mailNode.add(node);
         }
      } else {
         for (DefaultMutableTreeNode node : this.mailChildNodes) {
            node.removeFromParent();
         }
      }

      this.reloadTree();
   }

   /**
    * owner must implement WindowLinkable. The OAuth dialog is linked to it while visible and
    * unlinked in finally.
    */
   private static void showHtmlDialog(String html, String link, Window owner) {
      try {
         OAuthDialog oauth = new OAuthDialog(owner, html, link);
         ((WindowLinkable)owner).linkWindow(oauth);
         oauth.resizeToContent();
         oauth.setLocationRelativeTo(owner);
         oauth.setVisible(true);
      } finally {
         ((WindowLinkable)owner).linkWindow(null);
      }
   }

   /**
    * The client ID and secret controls are editable only while the default OAuth client is off.
    */
   private void updateOAuthControls() {
      boolean enable = !this.useDefaultOAuthBox.isSelected();
      this.clientIdLabel.setEnabled(enable);
      this.clientIdField.setEnabled(enable);
      this.clientSecretLabel.setEnabled(enable);
      this.clientSecretField.setEnabled(enable);
   }

   /**
    * Updates are checked with a copy of the Settings carrying the proxy values from the form; the
    * original is passed as well. The last-checked label changes only when the checker returns
    * true.
    */
   private void checkForUpdates(ActionEvent e, Settings settings) {
      try {
         Settings updateSettings = settings.buildSettings();
         this.saveProxySettings(updateSettings);
         DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
         if (UpdateChecker.checkForUpdate(this, true, updateSettings, settings)) {
            this.lastCheckedLabel.setText(dateFormat.format(new Date()));
         }
      } catch (Exception ex) {
         logger.error("Error: " + CommonUtils.getMessage(ex), ex);
         JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Opens a Notes session with the typed password. On success, the password becomes
    * lastNotesPassword, the settings flag is refreshed, and an empty database path is filled from
    * the user's mail info. Any failure clears lastNotesPassword, which blocks OK until a later
    * verification succeeds. The session is recycled in finally before the success message.
    */
   private void verifyPasswordOnNotes(String notesPwd, Component component) {
      Session notesSession = null;
      String userName;

      try {
         LotusHelper.prepareThread(false);
         notesSession = LotusHelper.openSession(notesPwd, this.settings);
         userName = notesSession.getCommonUserName();
         // Server and path are filled in only when no database path is typed, so entries made by
         // the user are left as they are.
         if (this.mailDatabaseField.getText().trim().length() <= 0) {
            LotusHelper.MailInfo mailInfo = LotusHelper.getMailInfo(notesSession);
            this.mailServerRadio.setSelected(mailInfo.isOnServer());
            this.mailLocalRadio.setSelected(!this.mailServerRadio.isSelected());
            this.mailServerField.setText(mailInfo.getServer());
            this.mailDatabaseField.setText(mailInfo.getPath());
         }

         this.lastNotesPassword = notesPwd;
         this.notesSettingsFlag = LotusHelper.getSettingsFlag();
         this.showUnreadPanel();
         LotusHelper.prepareThread(false);
         this.updatePasswordSourceFields();
      } catch (Throwable t) {
         this.lastNotesPassword = "";
         String msg = CommonUtils.getMessage(t);
         // An error text containing that marker is shown as a wrong-password message.
         if (msg.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
            msg = "IBM Notes ID password you entered is incorrect.";
         }

         JOptionPane.showMessageDialog(this, "Error: " + msg, "Error", JOptionPane.ERROR_MESSAGE);
         component.requestFocus();
         return;
      } finally {
         if (notesSession != null) {
            try {
               notesSession.recycle();
            } catch (NotesException e) {
            }
         }
      }

      // populateAccountFields may set the label to the stored user name; the name from this
      // session then replaces it.
      this.populateAccountFields(this.settings);
      this.passwordStatusLabel.setText(userName);
      JOptionPane.showMessageDialog(
         this, "Entered IBM Notes password is correct, IBM Notes user name is " + userName + ".", "Verifying", JOptionPane.INFORMATION_MESSAGE
      );
   }

   /**
    * Renames the calling thread, which is the event thread when this runs from the button. The
    * wait cursor covers only the fetch. The selection dialog is capped at 80 percent of screen
    * height: on a screen 1080 pixels high, that is 864 pixels.
    */
   private void showFoldersFromNotes(ActionEvent e) {
      Thread.currentThread().setName("showFolders");
      ArrayList<String> folders;

      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         folders = this.fetchNotesFolders();
      } finally {
         this.setCursor(Cursor.getDefaultCursor());
      }

      if (folders != null) {
         try {
            // FolderSelectionDialog receives the dialog's own Settings.
            FolderSelectionDialog foldersDialog = new FolderSelectionDialog(folders, this.settings);
            int maxHeight = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.8);
            foldersDialog.pack();
            if (foldersDialog.getHeight() > maxHeight) {
               foldersDialog.setSize(foldersDialog.getWidth(), maxHeight);
            }

            foldersDialog.setLocationRelativeTo(this);
            foldersDialog.setVisible(true);
         } catch (Exception ex) {
            logger.error(CommonUtils.getMessage(ex), ex);
         }
      }
   }

   /**
    * Fetches the Google folders with a validated copy of the form, then fills the combo and stores
    * the raw list in the dialog's Settings; this method does not save it. Retry exceptions are
    * logged without a dialog, and an authentication failure shows a fixed credentials message. The
    * cursor is reset in finally.
    */
   private void refreshFolderList() {
      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         Settings settings = this.settings.buildSettings();
         if (!this.validateAndSave(settings, true, true)) {
            return;
         }

         BasePusher pusher = connectToGoogle(this, settings, this.accountTracker);
         if (pusher == null) {
            return;
         }

         String[] folders = pusher.listFolders();
         fillFolderCombo(folders, this.folderComboBox);
         this.settings.setGoogleFolders(folders);
      } catch (Exception e) {
         logger.error(CommonUtils.getMessage(e), e);
         if (!(e instanceof EmailSyncTask.RetryException)) {
            JOptionPane.showMessageDialog(
               this, e instanceof AuthenticationFailedException ? "Invalid credentials. Enter correct Google email and password." : CommonUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE
            );
         }
      } finally {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Needs a fetched folder list first. After the user confirms, it connects with a validated copy
    * of the form and creates the folder. A new "display|name" entry is appended and becomes the
    * target, which requests a resync if the target changes, and the Settings are saved at once.
    * The loop shows the dialog again after errors other than authentication failures.
    */
   private void createNotesFolder(Settings settings) {
      if (settings.getGoogleFolders().length <= 0) {
         JOptionPane.showMessageDialog(this, "Please refresh list of folders before creating new folder.", "Warning", JOptionPane.WARNING_MESSAGE);
         return;
      }

      while (true) {
         try {
            CreateFolderDialog createFolderDlg = new CreateFolderDialog(this, settings, Settings.getDefaults());
            createFolderDlg.setLocationRelativeTo(this);
            createFolderDlg.pack();
            // A packed dialog narrower than 350 pixels is widened to 350, keeping its height.
            if (createFolderDlg.getWidth() < 350) {
               createFolderDlg.setSize(350, createFolderDlg.getHeight());
            }

            createFolderDlg.setVisible(true);
            // Cancelling the create dialog ends the method without changes.
            if (!createFolderDlg.confirmed) {
               return;
            }

            Settings mailSettings = this.settings.buildSettings();
            // Validation uses a copy, so a failed check leaves the dialog's Settings alone; only
            // the created folder is recorded on them.
            if (!this.validateAndSave(mailSettings, true, true)) {
               return;
            }

            BasePusher pusher = connectToGoogle(this, mailSettings, this.accountTracker);
            if (pusher == null) {
               return;
            }

            String newFolderName = pusher.createFolder(createFolderDlg.getParentFolder(), createFolderDlg.getFolderName());
            if (newFolderName != null) {
               // Example: a created folder N whose display name is D adds the key "D|N". If that
               // key is already listed, the list, target and combo stay unchanged.
               ArrayList<String> folders = new ArrayList<>(Arrays.asList(settings.getGoogleFolders()));
               String dispName = FolderNames.toDisplayName(newFolderName);
               String key = dispName + "|" + newFolderName;
               if (!folders.contains(key)) {
                  folders.add(key);
                  settings.setGoogleFolders(folders.toArray(new String[folders.size()]));
                  if (!newFolderName.equalsIgnoreCase(settings.getTargetFolder())) {
                     settings.setResyncRequired(true);
                  }

                  settings.setTargetFolder(newFolderName);
                  settings.save();
                  this.folderComboBox.addItem(dispName);
                  this.folderComboBox.setSelectedItem(dispName);
               }
            }

            return;
         } catch (Exception e) {
            logger.error(CommonUtils.getMessage(e), e);
            if (!(e instanceof EmailSyncTask.RetryException)) {
               JOptionPane.showMessageDialog(
                  this,
                  e instanceof AuthenticationFailedException ? "Invalid credentials. Enter correct username and password." : CommonUtils.getMessage(e),
                  "Error",
                  JOptionPane.ERROR_MESSAGE
               );
            }

            // An authentication failure ends the method after its message; other errors start
            // another round of the create dialog.
            if (e instanceof AuthenticationFailedException) {
               return;
            }
         }
      }
   }

   /**
    * Builds every component with the uiDesigner grid layout: the tree on the left, the tabbed pane
    * on the right and the button bar below. Twelve pages are added as tabs titled "0" to "11",
    * each starting with a header panel whose east label reads "Placeholder" until TreeItem
    * replaces it. The ButtonGroups built at the end are what make the radios mutually exclusive.
    */
   private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      this.contentPanel = panel;
      panel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), 5, 0, false, false));
      panel.setOpaque(true);
      JPanel container = new JPanel();
      container.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(container, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 3, null, null, null));
      JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel1.setOpaque(false);
      container.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JScrollPane pane = new JScrollPane();
      panel1.add(pane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
      JTree tree = new JTree();
      this.settingsTree = tree;
      tree.setFocusable(true);
      tree.putClientProperty("JTree.lineStyle", "");
      pane.setViewportView(tree);
      JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(panel2, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
      panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
      JTabbedPane pane1 = new JTabbedPane();
      this.tabbedPane = pane1;
      pane1.setName("tab1");
      panel2.add(pane1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      pane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
      JPanel panel3 = new JPanel();
      panel3.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel3.setName("tab0");
      panel3.setEnabled(true);
      pane1.addTab("0", null, panel3, null);
      // Header layout repeated on every page: a BorderLayout panel with a "Placeholder" label
      // east, a separator south and a text label west. TreeItem finds it through the east label,
      // renames that label and swaps the west label's text for the page icon.
      JPanel panel4 = new JPanel();
      panel4.setLayout(new BorderLayout(-1, 10));
      panel3.add(panel4, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
      panel4.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label = new JLabel();
      Font font = label.getFont();
      label.setFont(new Font(font.getName(), 1, 14));
      label.setText("Placeholder");
      label.setHorizontalTextPosition(11);
      label.setHorizontalAlignment(11);
      panel4.add(label, "East");
      JSeparator separator = new JSeparator();
      separator.setOrientation(0);
      panel4.add(separator, "South");
      panel4.add(new Spacer(), "Center");
      JLabel label2 = new JLabel();
      label2.setText("General");
      label2.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel4.add(label2, "West");
      JPanel container1 = new JPanel();
      container1.setLayout(new GridLayoutManager(3, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel3.add(container1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box = new JCheckBox();
      this.autoSyncBox = box;
      box.setText("Auto sync every");
      box.setMnemonic('A');
      box.setDisplayedMnemonicIndex(0);
      container1.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container1.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
      JLabel label3 = new JLabel();
      label3.setText("minute(s)");
      container1.add(label3, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
      JSpinner spinner = new JSpinner();
      this.autoSyncSpinner = spinner;
      container1.add(
         spinner,
         new GridConstraints(0, 1, 1, 1, 8, 1, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1))
      );
      JCheckBox box1 = new JCheckBox();
      this.autorunBox = box1;
      box1.setText("Autorun on computer startup");
      box1.setMnemonic('N');
      box1.setDisplayedMnemonicIndex(6);
      // Autorun starts checked here, but loadGeneralSettings overwrites it with the stored value.
      box1.setSelected(true);
      container1.add(box1, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
      JCheckBox box2 = new JCheckBox();
      this.minimizeStartBox = box2;
      box2.setText("Miminize when started");
      container1.add(box2, new GridConstraints(2, 0, 1, 4, 8, 0, 3, 0, null, null, null));
      panel3.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel container2 = new JPanel();
      container2.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      pane1.addTab("1", null, container2, null);
      JPanel panel5 = new JPanel();
      panel5.setLayout(new BorderLayout(-1, 10));
      container2.add(panel5, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel5.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label4 = new JLabel();
      Font font1 = label4.getFont();
      label4.setFont(new Font(font1.getName(), 1, 14));
      label4.setText("Placeholder");
      label4.setHorizontalTextPosition(11);
      label4.setHorizontalAlignment(11);
      panel5.add(label4, "East");
      JSeparator separator1 = new JSeparator();
      separator1.setOrientation(0);
      panel5.add(separator1, "South");
      panel5.add(new Spacer(), "Center");
      JLabel label6 = new JLabel();
      label6.setText("Network");
      label6.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel5.add(label6, "West");
      // proxyPanel holds the SSL box, the OS proxy box, server and port, and the authentication
      // controls. The Use proxy box is placed in a separate container, so disabling this panel
      // never disables it.
      JPanel panel6 = new JPanel();
      this.proxyPanel = panel6;
      panel6.setLayout(new GridLayoutManager(6, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
      container2.add(panel6, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box3 = new JCheckBox();
      this.useOsProxyBox = box3;
      box3.setText("Use Operation System proxy settings");
      box3.setMnemonic('O');
      box3.setDisplayedMnemonicIndex(4);
      box3.setSelected(true);
      panel6.add(box3, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
      JLabel label7 = new JLabel();
      label7.setVisible(true);
      label7.setText("Proxy server:");
      label7.setDisplayedMnemonic('X');
      label7.setDisplayedMnemonicIndex(3);
      panel6.add(label7, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field = new JTextField();
      this.proxyServerField = field;
      panel6.add(field, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
      JTextField field1 = new JTextField();
      this.proxyPortField = field1;
      // Default port text; the constructor replaces it with the stored port.
      field1.setText("8080");
      panel6.add(field1, new GridConstraints(2, 3, 1, 1, 8, 1, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
      JLabel label8 = new JLabel();
      label8.setText(":");
      label8.setHorizontalTextPosition(0);
      panel6.add(label8, new GridConstraints(2, 2, 1, 1, 0, 0, 1, 0, null, new Dimension(2, -1), null));
      JLabel label9 = new JLabel();
      label9.setVisible(true);
      label9.setText("Proxy authentication:");
      panel6.add(label9, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JCheckBox box4 = new JCheckBox();
      this.proxyAuthBox = box4;
      box4.setText("Use proxy authentication");
      box4.setMnemonic('A');
      box4.setDisplayedMnemonicIndex(10);
      box4.setVisible(true);
      panel6.add(box4, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, new Dimension(112, 22), null));
      JLabel label10 = new JLabel();
      label10.setVisible(true);
      label10.setText("Proxy user:");
      label10.setDisplayedMnemonic('U');
      label10.setDisplayedMnemonicIndex(6);
      panel6.add(label10, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field2 = new JTextField();
      this.proxyUserField = field2;
      field2.setVisible(true);
      panel6.add(field2, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
      JLabel label11 = new JLabel();
      label11.setVisible(true);
      label11.setText("Proxy password:");
      label11.setDisplayedMnemonic('P');
      label11.setDisplayedMnemonicIndex(6);
      panel6.add(label11, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPasswordField field3 = new JPasswordField();
      this.proxyPasswordField = field3;
      field3.setVisible(true);
      panel6.add(field3, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 22), null));
      JCheckBox box5 = new JCheckBox();
      this.sslBox = box5;
      box5.setText("Use secure connection (SSL) to MailBridge web service");
      box5.setMnemonic('S');
      box5.setDisplayedMnemonicIndex(4);
      box5.setVisible(true);
      panel6.add(box5, new GridConstraints(0, 0, 1, 4, 8, 0, 3, 0, null, null, null));
      container2.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel container3 = new JPanel();
      container3.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
      container2.add(container3, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box6 = new JCheckBox();
      this.useProxyBox = box6;
      box6.setText("Use proxy");
      box6.setMnemonic('X');
      box6.setDisplayedMnemonicIndex(7);
      container3.add(box6, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel7 = new JPanel();
      panel7.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel7.setName("tab2");
      pane1.addTab("2", null, panel7, null);
      JPanel panel8 = new JPanel();
      panel8.setLayout(new BorderLayout(-1, 10));
      panel7.add(panel8, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
      panel8.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label12 = new JLabel();
      Font font2 = label12.getFont();
      label12.setFont(new Font(font2.getName(), 1, 14));
      label12.setText("Placeholder");
      label12.setHorizontalTextPosition(11);
      label12.setHorizontalAlignment(11);
      panel8.add(label12, "East");
      JSeparator separator2 = new JSeparator();
      separator2.setOrientation(0);
      panel8.add(separator2, "South");
      panel8.add(new Spacer(), "Center");
      JLabel label14 = new JLabel();
      label14.setText("IBM Notes id");
      label14.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel8.add(label14, "West");
      panel7.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel container4 = new JPanel();
      container4.setLayout(new GridLayoutManager(3, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel7.add(container4, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 7, null, null, null));
      JLabel label15 = new JLabel();
      label15.setText("Username:");
      container4.add(label15, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JButton button = new JButton();
      this.verifyPasswordButton = button;
      button.setText("Verify");
      button.setMnemonic('V');
      button.setDisplayedMnemonicIndex(0);
      container4.add(button, new GridConstraints(1, 2, 1, 1, 4, 0, 3, 0, null, null, null));
      JPasswordField field4 = new JPasswordField();
      this.notesPasswordField = field4;
      container4.add(field4, new GridConstraints(1, 1, 1, 1, 8, 1, 7, 0, null, null, null));
      JLabel label16 = new JLabel();
      label16.setText("Password:");
      label16.setDisplayedMnemonic('W');
      label16.setDisplayedMnemonicIndex(4);
      container4.add(label16, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      container4.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
      JLabel label17 = new JLabel();
      // passwordStatusLabel first asks for a verification; after load or a successful check it
      // shows the Notes user name.
      this.passwordStatusLabel = label17;
      label17.setText("Please define and verify password first");
      container4.add(label17, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, null, null));
      JPanel panel9 = new JPanel();
      panel9.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel9.setName("tab3");
      pane1.addTab("3", null, panel9, null);
      JPanel panel10 = new JPanel();
      panel10.setLayout(new BorderLayout(-1, 10));
      panel9.add(panel10, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel10.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label18 = new JLabel();
      Font font3 = label18.getFont();
      label18.setFont(new Font(font3.getName(), 1, 14));
      label18.setText("Placeholder");
      label18.setHorizontalTextPosition(11);
      label18.setHorizontalAlignment(11);
      panel10.add(label18, "East");
      JSeparator separator3 = new JSeparator();
      separator3.setOrientation(0);
      panel10.add(separator3, "South");
      panel10.add(new Spacer(), "Center");
      JLabel label20 = new JLabel();
      label20.setText("Google Account");
      label20.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel10.add(label20, "West");
      panel9.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel11 = new JPanel();
      panel11.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 10, false, false));
      panel11.setToolTipText("");
      panel9.add(panel11, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      // The OAuth group holds Use default with a help button, then client ID and secret, whose
      // enabled state follows updateOAuthControls.
      panel11.setBorder(BorderFactory.createTitledBorder(null, "OAuth Settings", 0, 0, null, null));
      JPanel container5 = new JPanel();
      container5.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel11.add(container5, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box7 = new JCheckBox();
      this.useDefaultOAuthBox = box7;
      box7.setText("Use default");
      box7.setMnemonic('U');
      box7.setDisplayedMnemonicIndex(0);
      container5.add(box7, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container5.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JButton button1 = new JButton();
      this.oauthHelpButton = button1;
      button1.setText("?");
      button1.setMnemonic('?');
      button1.setDisplayedMnemonicIndex(0);
      container5.add(button1, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
      JLabel label21 = new JLabel();
      this.clientIdLabel = label21;
      label21.setText("Client ID:");
      label21.setDisplayedMnemonic('C');
      label21.setDisplayedMnemonicIndex(0);
      panel11.add(label21, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field5 = new JTextField();
      this.clientIdField = field5;
      panel11.add(field5, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JLabel label22 = new JLabel();
      this.clientSecretLabel = label22;
      label22.setText("Client secret:");
      label22.setDisplayedMnemonic('S');
      label22.setDisplayedMnemonicIndex(7);
      panel11.add(label22, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field6 = new JTextField();
      this.clientSecretField = field6;
      panel11.add(field6, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JPanel panel12 = new JPanel();
      panel12.setLayout(new GridLayoutManager(5, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel9.add(panel12, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel12.setBorder(BorderFactory.createTitledBorder(null, "Credentials", 0, 0, null, null));
      JLabel label23 = new JLabel();
      label23.setText("Google email:");
      label23.setDisplayedMnemonic('G');
      label23.setDisplayedMnemonicIndex(0);
      panel12.add(label23, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JLabel label24 = new JLabel();
      label24.setVisible(false);
      label24.setText("Password:");
      label24.setDisplayedMnemonic('P');
      label24.setDisplayedMnemonicIndex(0);
      panel12.add(label24, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field7 = new JTextField();
      this.googleEmailField = field7;
      panel12.add(field7, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
      JPanel container6 = new JPanel();
      container6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel12.add(container6, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
      container6.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
      JButton button2 = new JButton();
      this.verifyGoogleButton = button2;
      button2.setText("Verify");
      button2.setMnemonic('I');
      button2.setDisplayedMnemonicIndex(3);
      container6.add(button2, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null));
      JPasswordField field8 = new JPasswordField();
      field8.setVisible(false);
      panel12.add(field8, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
      panel12.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 2, 1, 6, new Dimension(-1, 10), null, null));
      JPanel panel13 = new JPanel();
      panel13.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel13.setName("tab4");
      pane1.addTab("4", null, panel13, null);
      JPanel panel14 = new JPanel();
      panel14.setLayout(new BorderLayout(-1, 10));
      panel13.add(panel14, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel14.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label25 = new JLabel();
      Font font4 = label25.getFont();
      label25.setFont(new Font(font4.getName(), 1, 14));
      label25.setText("Placeholder");
      label25.setHorizontalTextPosition(11);
      label25.setHorizontalAlignment(11);
      panel14.add(label25, "East");
      JSeparator separator4 = new JSeparator();
      separator4.setOrientation(0);
      panel14.add(separator4, "South");
      panel14.add(new Spacer(), "Center");
      JLabel label27 = new JLabel();
      label27.setText("Updates");
      label27.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel14.add(label27, "West");
      JPanel container7 = new JPanel();
      container7.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel13.add(container7, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JLabel label28 = new JLabel();
      label28.setText("Last checked on:");
      label28.setHorizontalAlignment(11);
      container7.add(label28, new GridConstraints(3, 0, 1, 1, 4, 0, 3, 3, null, null, null));
      JCheckBox box8 = new JCheckBox();
      this.checkUpdateStartBox = box8;
      box8.setText("Check for Update when started");
      box8.setMnemonic('C');
      box8.setDisplayedMnemonicIndex(0);
      container7.add(box8, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
      JCheckBox box9 = new JCheckBox();
      this.checkUpdateDailyBox = box9;
      box9.setText("Check for Update Daily");
      box9.setMnemonic('H');
      box9.setDisplayedMnemonicIndex(1);
      container7.add(box9, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));
      JButton button3 = new JButton();
      this.checkUpdateButton = button3;
      button3.setHideActionText(false);
      button3.setHorizontalTextPosition(0);
      button3.setText("Check for Update Now");
      button3.setMnemonic('E');
      button3.setDisplayedMnemonicIndex(2);
      container7.add(button3, new GridConstraints(5, 0, 1, 2, 0, 0, 3, 0, null, null, null));
      JLabel label29 = new JLabel();
      this.lastCheckedLabel = label29;
      // The initial text is replaced at load by "never" or by the date of the last check.
      label29.setText("not yet");
      container7.add(label29, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null));
      panel13.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel15 = new JPanel();
      panel15.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel15.setName("tab5");
      pane1.addTab("5", null, panel15, null);
      JPanel panel16 = new JPanel();
      panel16.setLayout(new BorderLayout(-1, 10));
      panel15.add(panel16, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel16.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label30 = new JLabel();
      Font font5 = label30.getFont();
      label30.setFont(new Font(font5.getName(), 1, 14));
      label30.setText("Placeholder");
      label30.setHorizontalTextPosition(11);
      label30.setHorizontalAlignment(11);
      panel16.add(label30, "East");
      JSeparator separator5 = new JSeparator();
      separator5.setOrientation(0);
      panel16.add(separator5, "South");
      panel16.add(new Spacer(), "Center");
      JLabel label32 = new JLabel();
      label32.setText("Activation");
      label32.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel16.add(label32, "West");
      JPanel container8 = new JPanel();
      container8.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel15.add(container8, new GridConstraints(1, 0, 2, 1, 0, 3, 3, 3, null, null, null));
      JLabel label33 = new JLabel();
      label33.setText("Activation code:");
      container8.add(label33, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JLabel label34 = new JLabel();
      label34.setText("Product key:");
      label34.setDisplayedMnemonic('D');
      label34.setDisplayedMnemonicIndex(3);
      container8.add(label34, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel container9 = new JPanel();
      container9.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container8.add(container9, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JButton button4 = new JButton();
      this.activateButton = button4;
      button4.setText("Activate");
      button4.setMnemonic('T');
      button4.setDisplayedMnemonicIndex(2);
      container9.add(button4, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null));
      container9.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
      JButton button5 = new JButton();
      this.buyNowButton = button5;
      button5.setEnabled(true);
      button5.setText("Buy Now");
      button5.setMnemonic('N');
      button5.setDisplayedMnemonicIndex(4);
      container9.add(button5, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
      JLabel label35 = new JLabel();
      this.activationDescriptionLabel = label35;
      label35.setEnabled(true);
      label35.setText("Activation Description");
      container8.add(label35, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 3, null, null, null));
      JPanel panel17 = new JPanel();
      // Shown only for time-limited licenses; see updateExpiryPanelVisibility.
      this.expiryNotifyPanel = panel17;
      panel17.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container8.add(panel17, new GridConstraints(4, 0, 2, 2, 0, 3, 3, 3, null, null, null));
      panel17.setBorder(
         BorderFactory.createTitledBorder(null, "Notify for expiring product key", 0, 0, null, new Color(-16777216))
      );
      JCheckBox box10 = new JCheckBox();
      this.notifyExpiringBox = box10;
      box10.setText("Yes");
      box10.setMnemonic('Y');
      box10.setDisplayedMnemonicIndex(0);
      panel17.add(box10, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JLabel label36 = new JLabel();
      label36.setText("for");
      panel17.add(label36, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
      JSpinner spinner1 = new JSpinner();
      this.notifyDaysSpinner = spinner1;
      panel17.add(
         spinner1,
         new GridConstraints(0, 2, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1))
      );
      JLabel label37 = new JLabel();
      label37.setText("days before expiring");
      panel17.add(label37, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
      panel17.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
      JTextField field9 = new JTextField();
      this.activationCodeField = field9;
      // The activation code is display-only and filled from the license owner.
      field9.setEditable(false);
      container8.add(field9, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
      JTextField field10 = new JTextField();
      this.productKeyField = field10;
      field10.setEnabled(true);
      container8.add(field10, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
      panel15.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel18 = new JPanel();
      // Page 6 is contactsSyncPanel itself, so onContactsSyncToggled disables this whole page. Its
      // header panel ends up in tabPanels and is skipped by that walk.
      this.contactsSyncPanel = panel18;
      panel18.setLayout(new GridLayoutManager(11, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel18.setName("tab6");
      pane1.addTab("6", null, panel18, null);
      JPanel panel19 = new JPanel();
      panel19.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel18.add(panel19, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      panel19.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", 0, 0, null, null));
      JRadioButton button6 = new JRadioButton();
      this.twoWayRadio = button6;
      button6.setText("Two-way");
      button6.setMnemonic('T');
      button6.setDisplayedMnemonicIndex(0);
      button6.setSelected(false);
      panel19.add(button6, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button7 = new JRadioButton();
      this.oneWayRadio = button7;
      button7.setText("One-way");
      button7.setMnemonic('O');
      button7.setDisplayedMnemonicIndex(0);
      button7.setSelected(false);
      panel19.add(button7, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel20 = new JPanel();
      this.twoWayConflictPanel = panel20;
      panel20.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel18.add(panel20, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      panel20.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
      JRadioButton button8 = new JRadioButton();
      this.latestWinsRadio = button8;
      button8.setText("Latest wins");
      button8.setMnemonic('W');
      button8.setDisplayedMnemonicIndex(7);
      button8.setSelected(false);
      panel20.add(button8, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel20.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JRadioButton button9 = new JRadioButton();
      this.googleWinsRadio = button9;
      button9.setText("Google overwrites Notes");
      button9.setMnemonic('I');
      button9.setDisplayedMnemonicIndex(13);
      panel20.add(button9, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button10 = new JRadioButton();
      this.notesWinsRadio = button10;
      button10.setText("Notes overwrites Google");
      button10.setMnemonic('S');
      button10.setDisplayedMnemonicIndex(4);
      panel20.add(button10, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel21 = new JPanel();
      this.firstRunPanel = panel21;
      panel21.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel18.add(panel21, new GridConstraints(9, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      panel21.setBorder(BorderFactory.createTitledBorder(null, "Process contacts on the first run", 0, 0, null, null));
      JRadioButton button11 = new JRadioButton();
      this.lotusOverwritesRadio = button11;
      // setLabel and setText receive the same HTML text; the HTML break splits the option text
      // over two lines.
      button11.setLabel("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
      button11.setText("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
      panel21.add(button11, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button12 = new JRadioButton();
      this.mergeRadio = button12;
      button12.setLabel(
         "<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>"
      );
      button12.setText(
         "<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>"
      );
      panel21.add(button12, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button13 = new JRadioButton();
      this.googleOverwritesRadio = button13;
      button13.setLabel("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
      button13.setText("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
      button13.setInheritsPopupMenu(true);
      panel21.add(button13, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel22 = new JPanel();
      this.directionPanel = panel22;
      panel22.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel18.add(panel22, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel22.setBorder(BorderFactory.createTitledBorder(null, "Direction", 0, 0, null, null));
      JRadioButton button14 = new JRadioButton();
      this.notesToGoogleRadio = button14;
      button14.setText("Notes to Google");
      button14.setMnemonic('N');
      button14.setDisplayedMnemonicIndex(0);
      panel22.add(button14, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button15 = new JRadioButton();
      this.googleToNotesRadio = button15;
      button15.setText("Google to Notes");
      button15.setMnemonic('G');
      button15.setDisplayedMnemonicIndex(0);
      panel22.add(button15, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel23 = new JPanel();
      this.conflictModePanel = panel23;
      panel23.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel18.add(panel23, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
      panel23.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
      JRadioButton button16 = new JRadioButton();
      this.alwaysOverwriteRadio = button16;
      button16.setText("Always overwrite");
      button16.setMnemonic('A');
      button16.setDisplayedMnemonicIndex(0);
      panel23.add(button16, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button17 = new JRadioButton();
      this.newerOverwriteRadio = button17;
      button17.setText("Overwrite with newer data");
      button17.setMnemonic('V');
      button17.setDisplayedMnemonicIndex(1);
      panel23.add(button17, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel container10 = new JPanel();
      container10.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
      panel18.add(container10, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box11 = new JCheckBox();
      // enableContactsSyncBox sits inside contactsSyncPanel, which is why it is passed as the
      // exception when the page is disabled.
      this.enableContactsSyncBox = box11;
      box11.setText("Enable contacts synchronization");
      box11.setMnemonic('E');
      box11.setDisplayedMnemonicIndex(0);
      box11.setOpaque(false);
      box11.setName("enableSync");
      box11.setHorizontalAlignment(10);
      container10.add(box11, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel container11 = new JPanel();
      container11.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
      panel18.add(container11, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JLabel label38 = new JLabel();
      // Placeholder text that updateSyncModeDescription replaces.
      this.syncModeLabel = label38;
      label38.setText("Sync Mode Placeholder");
      container11.add(label38, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel container12 = new JPanel();
      container12.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
      panel18.add(container12, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box12 = new JCheckBox();
      this.syncRemovedContactsBox = box12;
      box12.setText("Syncronize removed contacts");
      box12.setMnemonic('M');
      box12.setDisplayedMnemonicIndex(13);
      container12.add(box12, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel container13 = new JPanel();
      container13.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
      panel18.add(container13, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box13 = new JCheckBox();
      this.skipEmptyNameBox = box13;
      box13.setText("Skip contacts with empty name");
      box13.setMnemonic('K');
      box13.setDisplayedMnemonicIndex(1);
      container13.add(box13, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel container14 = new JPanel();
      container14.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
      panel18.add(container14, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box14 = new JCheckBox();
      this.restoreRemovedBox = box14;
      box14.setText("Restore Removed Contacts");
      box14.setMnemonic('R');
      box14.setDisplayedMnemonicIndex(0);
      container14.add(box14, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel24 = new JPanel();
      panel24.setLayout(new BorderLayout(-1, 10));
      panel18.add(panel24, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      panel24.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label39 = new JLabel();
      Font font6 = label39.getFont();
      label39.setFont(new Font(font6.getName(), 1, 14));
      label39.setText("Placeholder");
      label39.setHorizontalTextPosition(11);
      label39.setHorizontalAlignment(11);
      panel24.add(label39, "East");
      JSeparator separator6 = new JSeparator();
      separator6.setOrientation(0);
      panel24.add(separator6, "South");
      panel24.add(new Spacer(), "Center");
      JLabel label41 = new JLabel();
      label41.setText("Contacts");
      label41.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel24.add(label41, "West");
      panel18.add(new Spacer(), new GridConstraints(10, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel25 = new JPanel();
      panel25.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel25.setName("tab7");
      pane1.addTab("7", null, panel25, null);
      panel25.add(new Spacer(), new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel26 = new JPanel();
      panel26.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel25.add(panel26, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel26.setBorder(BorderFactory.createTitledBorder(null, "Address Book type", 0, 0, null, null));
      JRadioButton button18 = new JRadioButton();
      this.mainAddressBookRadio = button18;
      button18.setText("Main Personal Address Book");
      button18.setMnemonic('M');
      button18.setDisplayedMnemonicIndex(0);
      panel26.add(button18, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button19 = new JRadioButton();
      this.mailDatabaseRadio = button19;
      button19.setText("Default Mail Database");
      button19.setMnemonic('D');
      button19.setDisplayedMnemonicIndex(0);
      panel26.add(button19, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button20 = new JRadioButton();
      this.manualDatabaseRadio = button20;
      button20.setText("Defined Manually");
      button20.setMnemonic('E');
      button20.setDisplayedMnemonicIndex(1);
      panel26.add(button20, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel27 = new JPanel();
      // addressBookPathPanel wraps the location radios and the server and database fields that
      // updateAddressBookPathEnabled toggles.
      this.addressBookPathPanel = panel27;
      panel27.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
      panel25.add(panel27, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel27.setBorder(BorderFactory.createTitledBorder(null, "Address Book path", 0, 0, null, null));
      JPanel container15 = new JPanel();
      container15.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, 5, false, false));
      panel27.add(container15, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
      JLabel label42 = new JLabel();
      label42.setText("Database Location");
      container15.add(label42, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      container15.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JLabel label43 = new JLabel();
      label43.setText("Sever:");
      label43.setDisplayedMnemonic('V');
      label43.setDisplayedMnemonicIndex(2);
      container15.add(label43, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field11 = new JTextField();
      this.serverField = field11;
      container15.add(field11, new GridConstraints(2, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JTextField field12 = new JTextField();
      this.databaseField = field12;
      container15.add(field12, new GridConstraints(3, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JLabel label44 = new JLabel();
      label44.setText("Database:");
      label44.setDisplayedMnemonic('T');
      label44.setDisplayedMnemonicIndex(2);
      container15.add(label44, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel container16 = new JPanel();
      container16.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
      container15.add(container16, new GridConstraints(0, 2, 2, 1, 0, 3, 3, 3, null, null, null));
      JRadioButton button21 = new JRadioButton();
      this.localWorkstationRadio = button21;
      button21.setText("Local Workstation");
      button21.setMnemonic('L');
      button21.setDisplayedMnemonicIndex(0);
      container16.add(button21, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container16.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JRadioButton button22 = new JRadioButton();
      this.serverRadio = button22;
      button22.setText("Server");
      button22.setMnemonic('S');
      button22.setDisplayedMnemonicIndex(0);
      container16.add(button22, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
      container15.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel28 = new JPanel();
      panel28.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel25.add(panel28, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel28.setBorder(
         BorderFactory.createTitledBorder(null, "Synchronize Google groups with IBM Notes ", 0, 0, null, null)
      );
      JRadioButton button23 = new JRadioButton();
      this.categoriesRadio = button23;
      button23.setText("Categories");
      button23.setMnemonic('C');
      button23.setDisplayedMnemonicIndex(0);
      panel28.add(button23, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button24 = new JRadioButton();
      this.groupsRadio = button24;
      button24.setText("Groups");
      button24.setMnemonic('G');
      button24.setDisplayedMnemonicIndex(0);
      panel28.add(button24, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button25 = new JRadioButton();
      this.bothRadio = button25;
      button25.setText("Both");
      button25.setMnemonic('B');
      button25.setDisplayedMnemonicIndex(0);
      panel28.add(button25, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel container17 = new JPanel();
      container17.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
      panel25.add(container17, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box15 = new JCheckBox();
      this.moveToGroupBox = box15;
      box15.setText("Move IBM Notes contacts to My Contacts Google group");
      box15.setMnemonic('O');
      box15.setDisplayedMnemonicIndex(1);
      container17.add(box15, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel29 = new JPanel();
      panel29.setLayout(new BorderLayout(-1, 10));
      panel25.add(panel29, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel29.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label45 = new JLabel();
      Font font7 = label45.getFont();
      label45.setFont(new Font(font7.getName(), 1, 14));
      label45.setText("Placeholder");
      label45.setHorizontalTextPosition(11);
      label45.setHorizontalAlignment(11);
      panel29.add(label45, "East");
      JSeparator separator7 = new JSeparator();
      separator7.setOrientation(0);
      panel29.add(separator7, "South");
      panel29.add(new Spacer(), "Center");
      JLabel label47 = new JLabel();
      label47.setText("IBM Notes");
      label47.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel29.add(label47, "West");
      JPanel panel30 = new JPanel();
      // Page 8 is filteringPanel itself, and syncAllContactsBox inside it is the exception when
      // the page is disabled.
      this.filteringPanel = panel30;
      panel30.setLayout(new GridLayoutManager(8, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel30.setName("tab8");
      pane1.addTab("8", null, panel30, null);
      panel30.add(new Spacer(), new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel31 = new JPanel();
      panel31.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel31.setBackground(UIManager.getColor("Panel.background"));
      panel30.add(panel31, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel31.setBorder(BorderFactory.createTitledBorder(null, "Filter by categories", 0, 0, null, null));
      JCheckBox box16 = new JCheckBox();
      this.syncAllContactsBox = box16;
      box16.setText("Syncronize all contacts");
      box16.setMnemonic('A');
      box16.setDisplayedMnemonicIndex(11);
      panel31.add(box16, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox box17 = new JCheckBox();
      this.syncNoCategoryBox = box17;
      box17.setText("Syncronize contacts without any category assigned");
      box17.setMnemonic('C');
      box17.setDisplayedMnemonicIndex(11);
      panel31.add(box17, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel32 = new JPanel();
      panel32.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
      panel30.add(panel32, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel32.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
      JButton button26 = new JButton();
      this.retrieveCategoriesButton = button26;
      button26.setText("Retrieve Categories");
      button26.setMnemonic('R');
      button26.setDisplayedMnemonicIndex(0);
      panel32.add(button26, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
      panel32.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
      panel30.add(
         new Spacer(),
         new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 5), new Dimension(-1, 5), new Dimension(-1, 5))
      );
      JPanel panel33 = new JPanel();
      panel33.setLayout(new GridLayoutManager(1, 1, new Insets(0, 2, 0, 0), -1, -1, false, false));
      panel30.add(panel33, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel33.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
      JCheckBox box18 = new JCheckBox();
      this.syncUnlistedCategoriesBox = box18;
      box18.setText(
         "<html>Synchronize contacts with categories not present <br>in this list (ex. created after this list is built)</html>"
      );
      box18.setMnemonic('S');
      box18.setDisplayedMnemonicIndex(6);
      box18.setSelected(false);
      panel33.add(box18, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JPanel panel34 = new JPanel();
      // Four fixed Google group checkboxes. Their labels are what saving and loading compare
      // against the stored group names.
      this.groupsPanel = panel34;
      panel34.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel34.setBackground(UIManager.getColor("TextField.background"));
      panel30.add(panel34, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      Border border = BorderFactory.createEmptyBorder();
      Font font8 = panel34.getFont();
      panel34.setBorder(
         BorderFactory.createTitledBorder(
            border,
            null,
            0,
            0,
            new Font(font8.getName(), font8.getStyle(), font8.getSize()),
            new Color(-16777216)
         )
      );
      JCheckBox box19 = new JCheckBox();
      box19.setText("My Contacts");
      panel34.add(box19, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox box20 = new JCheckBox();
      box20.setText("Friends");
      panel34.add(box20, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox box21 = new JCheckBox();
      box21.setText("Family");
      panel34.add(box21, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox box22 = new JCheckBox();
      box22.setText("Coworkers");
      panel34.add(box22, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JScrollPane pane2 = new JScrollPane();
      panel30.add(pane2, new GridConstraints(5, 0, 1, 1, 0, 3, 7, 7, new Dimension(-1, 100), new Dimension(-1, 100), null));
      Border border1 = BorderFactory.createEmptyBorder();
      Font font9 = pane2.getFont();
      pane2.setBorder(
         BorderFactory.createTitledBorder(border1, null, 0, 0, new Font(font9.getName(), font9.getStyle(), font9.getSize()), null)
      );
      // categoriesListPanel starts with a GridBagLayout and no children; fillCategoryCheckboxes
      // replaces both.
      JPanel panel35 = new JPanel();
      this.categoriesListPanel = panel35;
      panel35.setLayout(new GridBagLayout());
      panel35.setBackground(UIManager.getColor("TextField.background"));
      pane2.setViewportView(panel35);
      JPanel panel36 = new JPanel();
      panel36.setLayout(new BorderLayout(-1, 10));
      panel30.add(panel36, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel36.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label48 = new JLabel();
      Font font10 = label48.getFont();
      label48.setFont(new Font(font10.getName(), 1, 14));
      label48.setText("Placeholder");
      label48.setHorizontalTextPosition(11);
      label48.setHorizontalAlignment(11);
      panel36.add(label48, "East");
      JSeparator separator8 = new JSeparator();
      separator8.setOrientation(0);
      panel36.add(separator8, "South");
      panel36.add(new Spacer(), "Center");
      JLabel label50 = new JLabel();
      label50.setText("Filtering");
      label50.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel36.add(label50, "West");
      JPanel panel37 = new JPanel();
      panel37.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel37.setName("tab9");
      pane1.addTab("9", null, panel37, null);
      JPanel panel38 = new JPanel();
      panel38.setLayout(new BorderLayout(-1, 10));
      panel37.add(panel38, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
      panel38.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label51 = new JLabel();
      Font font11 = label51.getFont();
      label51.setFont(new Font(font11.getName(), 1, 14));
      label51.setText("Placeholder");
      label51.setHorizontalTextPosition(11);
      label51.setHorizontalAlignment(11);
      panel38.add(label51, "East");
      JSeparator separator9 = new JSeparator();
      separator9.setOrientation(0);
      panel38.add(separator9, "South");
      panel38.add(new Spacer(), "Center");
      JLabel label53 = new JLabel();
      label53.setText("Mail");
      label53.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel38.add(label53, "West");
      JPanel container18 = new JPanel();
      container18.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel37.add(container18, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box23 = new JCheckBox();
      // The email sync box lives on page 9 and is not inside a panel that gets disabled; toggling
      // it only changes the tree.
      this.enableEmailSyncBox = box23;
      box23.setText("Enable email synchronization");
      box23.setMnemonic('E');
      box23.setDisplayedMnemonicIndex(0);
      box23.setOpaque(false);
      box23.setName("");
      box23.setHorizontalAlignment(10);
      container18.add(box23, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel37.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel39 = new JPanel();
      panel39.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel39.setName("tab10");
      pane1.addTab("10", null, panel39, null);
      JPanel panel40 = new JPanel();
      panel40.setLayout(new BorderLayout(-1, 10));
      panel39.add(panel40, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel40.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label54 = new JLabel();
      Font font12 = label54.getFont();
      label54.setFont(new Font(font12.getName(), 1, 14));
      label54.setText("Placeholder");
      label54.setHorizontalTextPosition(11);
      label54.setHorizontalAlignment(11);
      panel40.add(label54, "East");
      JSeparator separator10 = new JSeparator();
      separator10.setOrientation(0);
      panel40.add(separator10, "South");
      panel40.add(new Spacer(), "Center");
      JLabel label56 = new JLabel();
      label56.setText("Mail IBM Notes");
      label56.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel40.add(label56, "West");
      JPanel container19 = new JPanel();
      container19.setLayout(new GridLayoutManager(9, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel39.add(container19, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JLabel label57 = new JLabel();
      label57.setText("Server:");
      label57.setDisplayedMnemonic('V');
      label57.setDisplayedMnemonicIndex(3);
      container19.add(label57, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field13 = new JTextField();
      this.mailServerField = field13;
      container19.add(field13, new GridConstraints(2, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JLabel label58 = new JLabel();
      label58.setText("Database path:");
      label58.setDisplayedMnemonic('B');
      label58.setDisplayedMnemonicIndex(4);
      container19.add(label58, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JTextField field14 = new JTextField();
      this.mailDatabaseField = field14;
      container19.add(field14, new GridConstraints(3, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
      JLabel label59 = new JLabel();
      label59.setText("Folders to sync:");
      container19.add(label59, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JLabel label60 = new JLabel();
      label60.setText("Sync emails for:");
      label60.setDisplayedMnemonic('E');
      label60.setDisplayedMnemonicIndex(5);
      container19.add(label60, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel container20 = new JPanel();
      container20.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container19.add(container20, new GridConstraints(5, 2, 1, 1, 0, 3, 3, 3, null, null, null));
      JSpinner spinner2 = new JSpinner();
      this.daysSpinner = spinner2;
      container20.add(
         spinner2,
         new GridConstraints(0, 0, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1))
      );
      JLabel label61 = new JLabel();
      label61.setText("days");
      container20.add(label61, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
      container20.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
      JPanel container21 = new JPanel();
      container21.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container19.add(container21, new GridConstraints(4, 2, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box24 = new JCheckBox();
      this.allFoldersBox = box24;
      box24.setText("All Folders");
      box24.setMnemonic('A');
      box24.setDisplayedMnemonicIndex(0);
      container21.add(box24, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container21.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), null, null));
      JButton button27 = new JButton();
      this.selectFoldersButton = button27;
      button27.setText("Select Folders");
      button27.setMnemonic('T');
      button27.setDisplayedMnemonicIndex(5);
      container21.add(button27, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
      container21.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
      JCheckBox box25 = new JCheckBox();
      this.encryptedEmailBox = box25;
      box25.setText("Synchronize encrypted emails");
      box25.setMnemonic('Z');
      box25.setDisplayedMnemonicIndex(9);
      container19.add(box25, new GridConstraints(6, 0, 1, 3, 8, 0, 3, 0, null, null, null));
      JCheckBox box26 = new JCheckBox();
      // showUnreadPanel hides this box after load and after a password check.
      this.markReadBox = box26;
      box26.setText("Mark synchronized email as read");
      box26.setMnemonic('M');
      box26.setDisplayedMnemonicIndex(0);
      container19.add(box26, new GridConstraints(7, 0, 1, 3, 8, 0, 3, 0, null, null, null));
      JPanel container22 = new JPanel();
      container22.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
      container19.add(container22, new GridConstraints(0, 2, 2, 1, 0, 3, 3, 3, null, null, null));
      JRadioButton button28 = new JRadioButton();
      this.mailLocalRadio = button28;
      button28.setText("Local Workstation");
      button28.setMnemonic('L');
      button28.setDisplayedMnemonicIndex(0);
      container22.add(button28, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JRadioButton button29 = new JRadioButton();
      this.mailServerRadio = button29;
      button29.setText("Server");
      button29.setMnemonic('S');
      button29.setDisplayedMnemonicIndex(0);
      container22.add(button29, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container22.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JLabel label62 = new JLabel();
      label62.setText("Database location:");
      container19.add(label62, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      container19.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      container19.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JCheckBox box27 = new JCheckBox();
      this.deletionsToGoogleBox = box27;
      box27.setText("Synchronize deletions to Google");
      box27.setMnemonic('Y');
      box27.setDisplayedMnemonicIndex(1);
      container19.add(box27, new GridConstraints(8, 0, 1, 3, 8, 0, 3, 0, null, null, null));
      panel39.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JPanel panel41 = new JPanel();
      panel41.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
      panel41.setName("tab11");
      pane1.addTab("11", null, panel41, null);
      JPanel panel42 = new JPanel();
      panel42.setLayout(new BorderLayout(-1, 10));
      panel41.add(panel42, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      panel42.setBorder(
         BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216))
      );
      JLabel label63 = new JLabel();
      Font font13 = label63.getFont();
      label63.setFont(new Font(font13.getName(), 1, 14));
      label63.setText("Placeholder");
      label63.setHorizontalTextPosition(11);
      label63.setHorizontalAlignment(11);
      panel42.add(label63, "East");
      JSeparator separator11 = new JSeparator();
      separator11.setOrientation(0);
      panel42.add(separator11, "South");
      panel42.add(new Spacer(), "Center");
      JLabel label65 = new JLabel();
      label65.setText("Mail google");
      label65.setIcon(new ImageIcon(this.getClass().getResource("/res/Contacts.png")));
      panel42.add(label65, "West");
      JPanel container23 = new JPanel();
      container23.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
      panel41.add(container23, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JPanel container24 = new JPanel();
      container24.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container23.add(container24, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JCheckBox box28 = new JCheckBox();
      this.addToInboxBox = box28;
      box28.setText("Add emails to Inbox folder in Google");
      box28.setMnemonic('A');
      box28.setDisplayedMnemonicIndex(0);
      container24.add(box28, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
      JPanel container25 = new JPanel();
      container25.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container24.add(container25, new GridConstraints(0, 0, 2, 2, 0, 3, 3, 3, null, null, null));
      // The combo model holds display names only; fillSettings maps the chosen one back to a
      // folder name.
      JComboBox box29 = new JComboBox<>();
      this.folderComboBox = box29;
      box29.setModel(new DefaultComboBoxModel<>());
      container25.add(box29, new GridConstraints(0, 1, 1, 2, 8, 1, 2, 0, null, null, null));
      container25.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
      JButton button30 = new JButton();
      this.refreshFoldersButton = button30;
      button30.setVerticalAlignment(0);
      button30.setHorizontalTextPosition(0);
      button30.setText("Refresh");
      button30.setMnemonic('R');
      button30.setDisplayedMnemonicIndex(0);
      button30.setVerticalTextPosition(0);
      container25.add(button30, new GridConstraints(1, 1, 1, 1, 0, 0, 1, 0, null, null, null));
      JButton button31 = new JButton();
      this.createFolderButton = button31;
      button31.setText("Create folder");
      button31.setMnemonic('A');
      button31.setDisplayedMnemonicIndex(3);
      container25.add(button31, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));
      container25.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 1, 6, 1, null, null, null));
      JLabel label66 = new JLabel();
      label66.setText("Target folder to sync: ");
      label66.setDisplayedMnemonic('F');
      label66.setDisplayedMnemonicIndex(7);
      container25.add(label66, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel panel43 = new JPanel();
      // unreadPanel holds the unread-sync box and its day controls, which updateUnreadControls
      // shows or hides.
      this.unreadPanel = panel43;
      panel43.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container24.add(panel43, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box30 = new JCheckBox();
      this.syncUnreadBox = box30;
      box30.setText("Syncronize unread marks");
      box30.setMnemonic('S');
      box30.setDisplayedMnemonicIndex(0);
      panel43.add(box30, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel43.add(
         new Spacer(),
         new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1))
      );
      JLabel label67 = new JLabel();
      this.unreadForLabel = label67;
      label67.setText("for");
      panel43.add(label67, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
      panel43.add(new Spacer(), new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
      JSpinner spinner3 = new JSpinner();
      this.unreadDaysSpinner = spinner3;
      panel43.add(
         spinner3,
         new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1))
      );
      JLabel label68 = new JLabel();
      this.unreadDaysLabel = label68;
      label68.setText("days");
      panel43.add(label68, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
      JPanel container26 = new JPanel();
      container26.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
      container24.add(container26, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
      JCheckBox box31 = new JCheckBox();
      this.deletionsToNotesBox = box31;
      box31.setText("Synchronize deletions to IBM Notes");
      box31.setMnemonic('Y');
      box31.setDisplayedMnemonicIndex(1);
      container26.add(box31, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      container26.add(
         new Spacer(),
         new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1))
      );
      JLabel label69 = new JLabel();
      this.deletionsForLabel = label69;
      label69.setText("for");
      container26.add(label69, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
      container26.add(new Spacer(), new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
      JSpinner spinner4 = new JSpinner();
      this.deletionsDaysSpinner = spinner4;
      container26.add(
         spinner4,
         new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1))
      );
      JLabel label70 = new JLabel();
      this.deletionsDaysLabel = label70;
      label70.setText("days");
      container26.add(label70, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
      panel41.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      // Button bar: About on the left, a spacer, then OK and Cancel.
      JPanel container27 = new JPanel();
      container27.setLayout(new GridLayoutManager(1, 4, new Insets(10, 0, 0, 0), -1, -1, false, false));
      panel.add(container27, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 1, null, null, null));
      JButton button32 = new JButton();
      this.okButton = button32;
      button32.setText("OK");
      container27.add(button32, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
      JButton button33 = new JButton();
      this.cancelButton = button33;
      button33.setText("Cancel");
      container27.add(button33, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
      JButton button34 = new JButton();
      this.aboutButton = button34;
      button34.setText("About...");
      button34.setMnemonic('U');
      button34.setDisplayedMnemonicIndex(3);
      container27.add(button34, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, new Dimension(70, -1), null));
      container27.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      label21.setLabelFor(field5);
      label22.setLabelFor(field6);
      label34.setLabelFor(field10);
      // Nine groups make each radio set exclusive: sync mode, two-way conflict handling, first-run
      // action, address book type, address book location, group type, direction, overwrite policy
      // and mail location.
      ButtonGroup group = new ButtonGroup();
      group.add(button7);
      group.add(button6);
      ButtonGroup group1 = new ButtonGroup();
      group1.add(button8);
      group1.add(button10);
      group1.add(button9);
      ButtonGroup group2 = new ButtonGroup();
      group2.add(button11);
      group2.add(button12);
      group2.add(button13);
      ButtonGroup group3 = new ButtonGroup();
      group3.add(button18);
      group3.add(button19);
      group3.add(button20);
      ButtonGroup group4 = new ButtonGroup();
      group4.add(button22);
      group4.add(button21);
      ButtonGroup group5 = new ButtonGroup();
      group5.add(button23);
      group5.add(button24);
      group5.add(button25);
      ButtonGroup group6 = new ButtonGroup();
      group6.add(button14);
      group6.add(button15);
      ButtonGroup group7 = new ButtonGroup();
      group7.add(button16);
      group7.add(button17);
      new ButtonGroup();
      ButtonGroup group8 = new ButtonGroup();
      group8.add(button28);
      group8.add(button29);
   }

   /**
    * Keeps the Google account email last confirmed in the browser, starting with the stored email.
    * accountMatches compares it, ignoring case, with the email currently in the Settings given at
    * construction, which for this dialog is its own Settings object.
    */
   public final class AccountTracker {
      private Settings settings;
      /**
       * Written by the confirmation callback in authorizeGoogleAccount when an account is
       * accepted.
       */
      public String accountEmail;

      AccountTracker(Window owner, Settings settings) {
         this.settings = settings;
         this.accountEmail = this.settings.getGoogleEmail();
      }

      final boolean accountMatches() {
         if (!this.accountEmail.equalsIgnoreCase(this.settings.getGoogleEmail())) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Tree node payload that pairs a title and icon with a page index. As an inner class, its
    * constructor reaches the dialog's tabbedPane and tabPanels, so it can only be created after
    * $$$setupUI$$$ has run and tabPanels is initialised.
    */
   final class TreeItem {
      private String title;
      public int tabIndex;
      public ImageIcon icon;

      /**
       * The default tree renderer draws this title as the node's text.
       */
      @Override
      public String toString() {
         return this.title;
      }

      public TreeItem(String title, int tabIndex, String iconPath) {
         this.title = title;
         this.tabIndex = tabIndex;
         // An empty icon path gives no icon; otherwise loadIcon may still return null.
         this.icon = iconPath.isEmpty() ? null : SettingsDialog.this.loadIcon(iconPath, "");
         if (!this.title.isEmpty()) {
            // The tab at tabIndex must exist and be a JPanel. Example: "Network" with index 1
            // finds page 1's header, changes its east label to "Network", gives the west label the
            // network icon and clears that label's text.
            Component[] components = ((JPanel)SettingsDialog.this.tabbedPane.getComponentAt(tabIndex)).getComponents();

            // fill the tab's header panel, marked by a "Placeholder" label on the east side
            for (Component component : components) {
               if (component instanceof JPanel) {
                  JPanel placeholder = (JPanel)component;
                  LayoutManager manager = placeholder.getLayout();
                  if (manager instanceof BorderLayout) {
                     BorderLayout border = (BorderLayout)manager;
                     JLabel label = (JLabel)border.getLayoutComponent(BorderLayout.EAST);
                     if (label != null && label.getText().equalsIgnoreCase("Placeholder")) {
                        // Registering the header in tabPanels keeps setEnabledRecursive out of it.
                        SettingsDialog.this.tabPanels.add(placeholder);
                        label.setText(this.title);
                        JLabel westLabel = (JLabel)border.getLayoutComponent(BorderLayout.WEST);
                        westLabel.setIcon(this.icon);
                        westLabel.setText("");
                        // Only the first matching header is used; a page without one is left
                        // unchanged.
                        return;
                     }
                  }
               }
            }
         }
      }
   }
}
