/*
 * Checks the mode that reads a list of action lines and carries them out on the files. Lists come
 * either from an earlier --output run or from list, which writes hand-made lines into a fresh
 * temporary file. An action line is a letter and a quoted path, with "d" deleting, "m" moving, and
 * an optional "> target" choosing another destination. --perform-delete or --perform-move selects
 * what happens, and a moved file keeps its whole original path below the destination folder. The
 * tests reuse run and write from LsdupTest.
 */
package com.mellaria.lsdup;

import static com.mellaria.lsdup.LsdupTest.run;
import static com.mellaria.lsdup.LsdupTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PerformTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each argument becomes one line of a new temporary file.
   */
  private File list(String... lines) throws Exception {
    File list = tmp.newFile();
    FileUtils.writeLines(list, Arrays.asList(lines));
    return list;
  }

  @Test
  public void performDeleteRemovesDuplicatesOfListFromOutput() throws Exception {
    File a = tmp.newFolder("a");
    File original = write(a, "x.txt", "dup", 1000);
    File dup = write(a, "y.txt", "dup", 2000);
    File list = new File(tmp.getRoot(), "list.txt");
    // This list keeps x.txt on its "=" line and marks y.txt with "d"; the second run acts on it.
    run("--output", list.getPath(), a.getPath());

    run("--perform", list.getPath(), "--perform-delete");

    assertTrue(original.exists());
    assertFalse(dup.exists());
  }

  @Test
  public void performMoveRebuildsPathUnderFolderOrGivenTarget() throws Exception {
    File a = tmp.newFolder("a");
    File dup = write(a, "y.txt", "dup", 1000);
    File other = write(a, "w.txt", "dup", 2000);
    File moveDir = new File(tmp.getRoot(), "moved");
    File otherDir = new File(tmp.getRoot(), "other");

    // The "d" line goes under moveDir, while the "m" line's "> target" sends it under otherDir
    // instead.
    run("--perform", list("d \"" + dup.getPath() + "\"", "m \"" + other.getPath() + "\" > \"" + otherDir.getPath() + "\"").getPath(),
        "--perform-move", moveDir.getPath());

    assertFalse(dup.exists() || other.exists());
    // dup.getPath() is absolute, so the move rebuilds that whole path beneath moveDir.
    assertTrue(new File(moveDir, dup.getPath()).isFile());
    assertTrue(new File(otherDir, other.getPath()).isFile());
  }

  @Test
  public void performWithoutActionOptionChangesNothing() throws Exception {
    File a = tmp.newFolder("a");
    File dup = write(a, "y.txt", "dup", 1000);
    File list = list("d \"" + dup.getPath() + "\"");

    // Neither a bare --perform nor --perform-nothing may touch the file.
    run("--perform", list.getPath());
    run("--perform", list.getPath(), "--perform-nothing");

    assertTrue(dup.exists());
  }

  @Test
  public void everyActionLineIsCarriedOutAroundOtherLines() throws Exception {
    File a = tmp.newFolder("a");
    File first = write(a, "1.txt", "dup", 1000);
    File skipped = write(a, "s.txt", "dup", 2000);
    File second = write(a, "2.txt", "dup", 3000);
    File third = write(a, "3.txt", "dup", 4000);
    File missing = new File(a, "missing.txt");
    // The list mixes a comment, a blank line, an "s" line, an "m" line without a move folder,
    // unparsable text, an "r" line for a missing file and summary lines.
    File list = list("# edited", "d \"" + first.getPath() + "\"", "", "s \"" + skipped.getPath() + "\"",
        "m \"" + skipped.getPath() + "\"",
        "not an action", "d \"" + second.getPath() + "\"", "r \"" + missing.getPath() + "\"",
        "\t1 duplicate sets", "\t3 duplicate files", "\t9 bytes duplicate data", "d \"" + third.getPath() + "\"");

    // stderr is captured as run captures stdout, and it is restored in finally for the same
    // reason.
    PrintStream stderr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    String out;
    try {
      out = run("--perform", list.getPath(), "--perform-delete");
    } finally {
      System.setErr(stderr);
    }

    // Deletions after the failing and unparsable lines still take place, so one bad line does not
    // stop the rest.
    assertFalse(first.exists() || second.exists() || third.exists());
    assertTrue(skipped.exists());
    assertTrue(out, out.contains("DELETE failed for \"" + missing.getPath() + "\""));
    // Under --perform-delete, the "m" line for s.txt is reported as failed and the file stays.
    assertTrue(out, out.contains("MOVE failed for \"" + skipped.getPath() + "\""));
    // The exact match shows the comment, blank and summary lines pass without complaint; only the
    // unparsable line is reported.
    assertEquals("Could not parse line: not an action\n", new String(err.toByteArray(), StandardCharsets.UTF_8));
  }

  @Test
  public void overrideReadOnlyMakesMovedFileWritable() throws Exception {
    File a = tmp.newFolder("a");
    File withFlag = write(a, "y.txt", "dup", 1000);
    File withoutFlag = write(a, "z.txt", "dup", 2000);
    for (File file : new File[] {withFlag, withoutFlag}) {
      // Both files become read-only for everyone, which needs a file system with POSIX
      // permissions.
      Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("r--r--r--"));
    }
    File moveDir = new File(tmp.getRoot(), "moved");

    // Only this run passes --override-read-only, and the moved file then gains owner write.
    run("--perform", list("d \"" + withFlag.getPath() + "\"").getPath(), "--perform-move", moveDir.getPath(), "--override-read-only");
    run("--perform", list("d \"" + withoutFlag.getPath() + "\"").getPath(), "--perform-move", moveDir.getPath());

    assertTrue(Files.getPosixFilePermissions(new File(moveDir, withFlag.getPath()).toPath())
        .contains(PosixFilePermission.OWNER_WRITE));
    // Without the flag, the moved file keeps exactly its read-only permissions.
    assertEquals("r--r--r--", PosixFilePermissions.toString(
        Files.getPosixFilePermissions(new File(moveDir, withoutFlag.getPath()).toPath())));
  }
}
