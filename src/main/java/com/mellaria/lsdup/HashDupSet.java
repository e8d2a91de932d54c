/*
 * Holds one group of files that share a hash, so all duplicates are taken to have the first one's
 * length, and the total is that length times their count. toString prints one line per file, with
 * the size and the first eight hash characters added only to the first line. The static comparator
 * orders groups by total duplicate bytes, largest first.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public class HashDupSet implements DupSet {
  public static final Comparator<DupSet> COMPARE_DESCENDING_TOTAL_DUPLICATE_BYTES =
      new CompareDescendingTotalDupBytes();

  private final File[] orig;
  private final File[] dups;
  private final long totalDupBytes;
  private final long fileSize;
  private final String hash;

  private static final File[] empty = new File[0];

  public HashDupSet(String hashcode, Collection<File> originals, Collection<File> duplicates) {
    orig = originals.toArray(empty);
    dups = duplicates.toArray(empty);

    if (dups.length > 0) {
      fileSize = dups[0].length();
      // Example: three duplicates of 4096 bytes give 12288.
      totalDupBytes = fileSize * dups.length;
    } else {
      // An empty duplicate list leaves both at zero, as there is no file to measure.
      fileSize = totalDupBytes = 0;
    }
    hash = hashcode;
  }

  @Override
  public File[] originals() {
    return orig;
  }

  @Override
  public File[] duplicates() {
    return dups;
  }

  @Override
  public long totalDuplicateBytes() {
    return totalDupBytes;
  }

  public long fileSize() {
    return fileSize;
  }

  @Override
  public int numDuplicates() {
    return dups.length;
  }

  @Override
  public String toString() {
    String stats =
        String.format(" %s %.8s...", FileUtils.byteCountToDisplaySize(fileSize), hash);

    StringBuilder sb = new StringBuilder();

    for (File original : orig) {
      sb.append("= \"").append(original.getPath()).append("\"").append(stats).append("\n");
      stats = "";
    }

    for (File dup : dups) {
      sb.append("d \"").append(dup.getPath()).append("\"").append(stats).append("\n");
      stats = "";
    }

    if (sb.length() > 0)
      // Removing final newline.
      sb.setLength(sb.length() - 1);

    return sb.toString();
  }

  static private class CompareDescendingTotalDupBytes implements Comparator<DupSet> {
    @Override
    public int compare(DupSet left, DupSet right) {
      // Example: left 100 and right 300 give 1, so the 300-byte group sorts first.
      return Long.signum(right.totalDuplicateBytes() - left.totalDuplicateBytes());
    }
  }
}
