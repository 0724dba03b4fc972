/*
 * Checks that versions compare number by number: 1.10 beats 1.9, missing parts count as zero, the
 * -beta suffix doesn't stop 2.0.0 beating 1.99, and an empty string ranks below any version.
 */
package Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

  @Test
  void versionsCompareNumberByNumber() {
    assertTrue(UpdateChecker.compareVersions("1.10.0", "1.9.9") > 0);
    assertTrue(UpdateChecker.compareVersions("1.0.0", "1.0.1") < 0);
    assertEquals(0, UpdateChecker.compareVersions("1.0", "1.0.0"));
    assertTrue(UpdateChecker.compareVersions("2.0.0-beta", "1.99") > 0);
    assertTrue(UpdateChecker.compareVersions("", "1.0.0") < 0, "no answer is no newer version");
  }
}
