/*
 * Holds one group of originals and near-duplicates whose sizes may differ, so the duplicate total
 * is summed from each file's length at construction rather than multiplied. toString gives one
 * line per file, = for originals and d for duplicates, each with its quoted path and readable
 * size.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class ApproxDupSet implements DupSet {
  private final File[] orig;
  private final File[] dups;
  private final long totalDupBytes;

  private static final File[] empty = new File[0];

  public ApproxDupSet(Collection<File> originals, Collection<File> duplicates) {
    orig = originals.toArray(empty);
    dups = duplicates.toArray(empty);

    long sum = 0;
    // Lengths are read once here; for example, duplicates of 100 and 250 bytes give 350.
    for (File dup : dups) {
      sum += dup.length();
    }

    totalDupBytes = sum;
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

  @Override
  public int numDuplicates() {
    return dups.length;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (File original : orig) {
      sb.append("= \"").append(original.getPath()).append("\" ")
          .append(FileUtils.byteCountToDisplaySize(original.length()))
          .append("\n");
    }

    for (File dup : dups) {
      sb.append("d \"").append(dup.getPath()).append("\" ")
          .append(FileUtils.byteCountToDisplaySize(dup.length()))
          .append("\n");
    }

    if (sb.length() > 0)
      // Removing final newline.
      sb.setLength(sb.length() - 1);

    return sb.toString();
  }
}
