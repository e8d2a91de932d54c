package com.mellaria.lsdup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 *  Records the subdirectories of one directory that are yet to be explored, and lists its files.
 */
public class DirStat {
  /**
   * Shared by every DirStat that has no subdirectories, so it must never be pushed to.
   */
  private static final Stack<File> EMPTY_STACK = new Stack<File>(new File[0]);
  private static final File[] EMPTY_DIR_CONTENT = new File[0];

  private File dir;
  private Stack<File> nonTraversedDirs;

  public DirStat(File directory, final FileFilter filter) {
    this.dir = directory;

    // Subdirectories are listed once, at construction. A null from listFiles (not a directory, or
    // an I/O error) counts as no subdirectories.
    File[] dirs = directory.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory() && filter.accept(pathname);
      }
    });

    if (dirs == null || dirs.length <= 0)
      nonTraversedDirs = EMPTY_STACK;
    else
      nonTraversedDirs = new Stack<File>(dirs);
  }

  public boolean hasNonTraversedDirs() {
    return ! nonTraversedDirs.isEmpty();
  }

  /**
   *  @return a DirStat for the next subdirectory that has not yet been examined.
   */
  public DirStat getNextNonTraversedDir(FileFilter filter) {
    return new DirStat(nonTraversedDirs.pop(), filter);
  }

  /**
   * @return the files of this directory accepted by the filter, sorted by path.
   */
  public File[] getFilesInDir(FileFilter filter) {
    // Files are listed at call time, not at construction. File.compareTo orders by path, with case
    // sensitivity as on the platform.
    File[] dirContents = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isFile() && filter.accept(pathname);
      }
    });

    if (dirContents != null)
      Arrays.sort(dirContents, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
          return o1.compareTo(o2);
        }
      });
    else
      dirContents = EMPTY_DIR_CONTENT;

    return dirContents;
  }
}
