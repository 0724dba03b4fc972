/*
 * Starts tinyproxy as a child process, with a config written to a fresh temp folder, a free port
 * and the given basic-auth user and password. The constructor returns only once that port accepts
 * connections; log() reads the proxy's log and stop() ends it.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's tinyproxy, a real HTTP proxy with basic authentication, on a free port.
 */
public final class TinyProxy {

  public final int port;
  public final File log;
  private final Process process;

  public TinyProxy(String user, String password) throws Exception {
    File dir = Files.createTempDirectory("tinyproxy").toFile();
    // The folder is made writable for everyone, so the proxy can still write its log there if it
    // runs as another user.
    dir.setWritable(true, false);
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    log = new File(dir, "tinyproxy.log");
    File conf = new File(dir, "tinyproxy.conf");
    Files.write(conf.toPath(), ("Port " + port + "\nTimeout 60\nMaxClients 20\nLogFile \"" + log + "\"\nLogLevel Info\n"
        + "DisableViaHeader Yes\nBasicAuth " + user + " " + password + "\n").getBytes(StandardCharsets.UTF_8));
    // The -d flag keeps tinyproxy in the foreground, so this Process is the proxy itself and
    // destroy() stops it.
    process = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.log")).start();
    // The loop makes up to 50 tries 100 ms apart, about 5 seconds, before giving up.
    for (int i = 0; i < 50; i++) {
      try (java.net.Socket probe = new java.net.Socket("localhost", port)) {
        return;
      }
      catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("tinyproxy did not start on port " + port);
  }

  public String log() throws IOException {
    return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
  }

  public void stop() throws InterruptedException {
    process.destroy();
    process.waitFor(5, TimeUnit.SECONDS);
  }
}
