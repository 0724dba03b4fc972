/*
 * Checks that an error text falls back to the exception's class name when there is no message, and
 * adds a cause's message in brackets only when it differs. It also checks that generated ids are
 * 32 lowercase hex digits and new on each call.
 */
package Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import lotus.domino.NotesException;

import org.junit.jupiter.api.Test;

class CommonUtilsTest {

  @Test
  void errorTextsFallBackAndFollowCauses() {
    assertEquals("java.lang.IllegalStateException", CommonUtils.getErrorMessage(new IllegalStateException()));
    assertEquals("Wrong password", CommonUtils.getErrorMessage(new NotesException(4063, "Wrong password")));
    assertEquals("Can't sync (disk full)",
        CommonUtils.getErrorDetails(new SyncException("Can't sync", new IOException("disk full"))));
    assertEquals("same", CommonUtils.getErrorDetails(new SyncException("same", new IOException("same"))));
  }

  @Test
  void idsAreNewHexEachTime() {
    String id = CommonUtils.generateId();
    assertTrue(id.matches("[0-9a-f]{32}"));
    assertNotEquals(id, CommonUtils.generateId());
    // The sync context, unlike the id, is the same value on each call.
    assertEquals(CommonUtils.getSyncContext(), CommonUtils.getSyncContext());
  }
}
