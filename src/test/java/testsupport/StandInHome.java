package testsupport;

import Syncronization.Settings;

import Utils.google.auth.SignInHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StandIns;

/**
 * A new config home whose settings point at running stand-ins, with John Doe's Notes password
 * ("secret") stored and every Google sign-in approved.
 */
public final class StandInHome {

  private StandInHome() {
  }

  /** Sets the config home to a new folder with these settings lines and the stand-ins' addresses */
  public static Settings create(StandIns standIns, String... lines) throws Exception {
    System.setProperty(Settings.HOME_PROPERTY, Files.createTempDirectory("mailbridge").toString());
    return write(standIns, lines);
  }

  /** A new settings file in the config home, with these lines and the stand-ins' addresses */
  public static Settings write(StandIns standIns, String... lines) throws Exception {
    String text = standIns.settingsLines() + String.join("\n", lines) + "\n";
    Files.write(new File(Settings.getConfigHome(), Settings.FILE_NAME).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    Settings settings = new Settings();
    settings.setNotesPassword("secret");
    settings.save();
    SignInHelper.approveEverySignIn();
    return settings;
  }
}
