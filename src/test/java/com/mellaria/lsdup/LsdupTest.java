/*
 * Runs the duplicate lister end to end on real files and checks the text it prints. Each test
 * builds files under a JUnit temporary folder with write, which also fixes each file's
 * modification time, and then calls run, which builds Lsdup from Prefs over the given arguments
 * and captures standard output. A duplicate set is expected to start with an "= " line quoting the
 * kept file's path, followed by "d " lines for its duplicates and tab-indented summary counts.
 * PerformTest imports both static helpers.
 */
package com.mellaria.lsdup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LsdupTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes a file below dir, with a modification time of the given second. */
  static File write(File dir, String path, String content, long second) throws Exception {
    File file = new File(dir, path);
    FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    // setLastModified takes milliseconds, so second 1000 becomes 1,000,000 ms; its boolean result
    // is ignored.
    file.setLastModified(second * 1000);
    return file;
  }

  /** Runs lsdup as main does and returns what it wrote to stdout. */
  static String run(String... args) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes every println reach the buffer before it is read back.
    System.setOut(new PrintStream(out, true));
    try {
      new Lsdup(new Prefs(args)).run();
    } finally {
      System.setOut(stdout);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void listsFilesOfEqualContentAsOneSet() throws Exception {
    File a = tmp.newFolder("a");
    File b = tmp.newFolder("b");
    File x = write(a, "x.txt", "hello", 1000);
    File y = write(b, "y.txt", "hello", 2000);
    // z has the same 5-byte length as x and y but differs in its last character, so it must be
    // left out.
    File z = write(b, "z.txt", "hellp", 3000);

    String out = run(a.getPath(), b.getPath());

    assertTrue(out, out.startsWith("= \"" + x.getPath() + "\""));
    assertTrue(out, out.contains("\nd \"" + y.getPath() + "\"\n"));
    assertFalse(out, out.contains(z.getPath()));
    // One set holding x and y counts as one duplicate file, so the kept file is not counted.
    assertTrue(out, out.contains("\t1 duplicate sets\n\t1 duplicate files\n"));
  }

  @Test
  public void matchesNamesOnlyAndWithinSizeRange() throws Exception {
    File a = tmp.newFolder("a");
    File b = tmp.newFolder("b");
    File c = tmp.newFolder("c");
    // The three files share the name n.txt but are 10, 14 and 40 bytes long.
    File ten = write(a, "n.txt", "0123456789", 1000);
    File fourteen = write(b, "n.txt", "abcdefghijklmn", 2000);
    File forty = write(c, "n.txt", "0123456789012345678901234567890123456789", 3000);

    String out = run("--match-name-only", a.getPath(), b.getPath(), c.getPath());
    assertTrue(out, out.contains(ten.getPath()) && out.contains(fourteen.getPath()) && out.contains(forty.getPath()));

    // With a range argument of 5, the 10- and 14-byte files still match while the 40-byte one does
    // not.
    out = run("--match-name-only", "--approx-size-range", "5", a.getPath(), b.getPath(), c.getPath());
    assertTrue(out, out.contains(ten.getPath()) && out.contains(fourteen.getPath()));
    assertFalse(out, out.contains(forty.getPath()));
  }

  @Test
  public void matchesContentAndName() throws Exception {
    File a = tmp.newFolder("a");
    File b = tmp.newFolder("b");
    File c = tmp.newFolder("c");
    // Three files hold "same", but only the two named x.txt match on both name and content.
    File x = write(a, "x.txt", "same", 1000);
    File sameNameAndContent = write(b, "x.txt", "same", 2000);
    File otherName = write(b, "y.txt", "same", 3000);
    File otherContent = write(c, "x.txt", "diff", 4000);

    String out = run("--match-content-and-name", a.getPath(), b.getPath(), c.getPath());

    assertTrue(out, out.contains(x.getPath()) && out.contains(sameNameAndContent.getPath()));
    assertFalse(out, out.contains(otherName.getPath()));
    assertFalse(out, out.contains(otherContent.getPath()));
  }

  @Test
  public void ignoredFilesAndFoldersAreLeftOut() throws Exception {
    File a = tmp.newFolder("a");
    File x = write(a, "x.txt", "dup", 1000);
    File z = write(a, "z.txt", "dup", 2000);
    File inIgnoredFolder = write(a, "skip/s.txt", "dup", 3000);
    File ignoredFile = write(a, "y.tmp", "dup", 4000);

    // --ignore takes several patterns, here a folder name and a glob, and --subjects separates
    // them from the folder to scan.
    String out = run("--ignore", "skip", "*.tmp", "--subjects", a.getPath());

    assertTrue(out, out.contains(x.getPath()) && out.contains(z.getPath()));
    assertFalse(out, out.contains(inIgnoredFolder.getPath()));
    assertFalse(out, out.contains(ignoredFile.getPath()));
  }

  @Test
  public void keepOptionPicksAnotherOriginal() throws Exception {
    File a = tmp.newFolder("a");
    File shortPath = write(a, "x.txt", "dup", 1000);
    File longPath = write(a, "deeper/x.txt", "dup", 2000);

    // By default the shorter path is kept; --keep-path-longest picks deeper/x.txt instead.
    assertTrue(run(a.getPath()).startsWith("= \"" + shortPath.getPath() + "\""));
    assertTrue(run("--keep-path-longest", a.getPath()).startsWith("= \"" + longPath.getPath() + "\""));
    // A subject folder given as "../..." still counts parents.
    File up = new File("").getAbsoluteFile().toPath().relativize(a.toPath()).toFile();
    assertTrue(run("--keep-parents-fewest", up.getPath()).startsWith("= \"" + new File(up, "x.txt").getPath() + "\""));
  }

  @Test
  public void outputWritesListToFileInNewFolder() throws Exception {
    File a = tmp.newFolder("a");
    File x = write(a, "x.txt", "dup", 1000);
    write(a, "y.txt", "dup", 2000);
    File list = new File(tmp.getRoot(), "out/list.txt");

    String out = run("--output", list.getPath(), a.getPath());

    // With --output nothing reaches stdout, and the list lands in a folder that did not exist
    // before.
    assertEquals("", out);
    assertTrue(FileUtils.readFileToString(list, StandardCharsets.UTF_8).startsWith("= \"" + x.getPath() + "\""));
  }

  @Test
  public void compareModeListsSubjectsMatchingReadOnlyFiles() throws Exception {
    File ro = tmp.newFolder("ro");
    File sub = tmp.newFolder("sub");
    File original = write(ro, "x.txt", "abc", 3000);
    File dup = write(sub, "y.txt", "abc", 1000);
    File unmatched = write(sub, "z.txt", "xyz", 2000);

    // ro is a read-only folder and sub holds the subjects, so ro's file is kept even though it is
    // the newer one.
    String out = run("--read-only", ro.getPath(), "--subjects", sub.getPath());

    assertTrue(out, out.startsWith("= \"" + original.getPath() + "\""));
    assertTrue(out, out.contains("\nd \"" + dup.getPath() + "\""));
    // z.txt has no counterpart in ro, so it is not listed at all.
    assertFalse(out, out.contains(unmatched.getPath()));
  }

  @Test
  public void badCommandLinesThrow() throws Exception {
    File a = tmp.newFolder("a");
    File notDir = write(a, "x.txt", "x", 1000);
    // These are a file where a folder is expected, --read-only without subjects, and two opposing
    // keep options.
    String[][] bad = {
      {notDir.getPath()},
      {"--read-only", a.getPath()},
      {"--keep-path-longest", "--keep-path-shortest", a.getPath()},
    };
    // fail throws an AssertionError, which this catch does not take, so an accepted command line
    // still fails the test.
    for (String[] args : bad) {
      try {
        run(args);
        fail("accepted " + String.join(" ", args));
      } catch (RuntimeException expected) {
        // each of these is refused
      }
    }
  }
}
