package com.mellaria.lsdup;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;

/**
 *  Lists all files below a directory depth-first, using a Stack instead of recursion. Does not do any cycle
 *  checking.
 */
public class DepthFirstTreeTraverser implements Iterable<File> {
  private File start;
  private FileFilter filter;

  /**
   * A null filter accepts every file and directory.
   */
  public DepthFirstTreeTraverser(File dir, FileFilter fileFilter) {
    start = dir;
    filter = fileFilter;
    if (filter == null) {
      filter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return true;
        }
      };
    }
  }

  @Override
  public Iterator<File> iterator() {
    return new Iterator<File>() {
      // The start directory's subdirectories are listed as soon as an iterator is created.
      private Stack<DirStat> trail = new Stack<DirStat>(new DirStat[] {new DirStat(start, filter)});
      private File[] filesInDir = null;
      private int filePos = 0;

      // Field initializers run in order, so trail, filesInDir and filePos are set before this
      // call. done is still false while it runs.
      private File nextFile = calcNext();
      private boolean done = nextFile == null;

      @Override
      public boolean hasNext() {
        return ! done;
      }

      private File calcNext() {
        // Pre-calculate and store the next value, so that hasNext can be answered ahead of next.
        File result = null;

        if (done)
          return  result;

        /* Keeps walking directories until a file is found or the tree is exhausted. */
        while (result == null && ! done) {
          // A directory's files are listed only after all its subdirectories are exhausted and it
          // is popped. For root containing "a", files of "a" come before root's files.
          if (filesInDir == null || filesInDir.length <= filePos) {
            if (trail.isEmpty()) {
              done = true;
              break;
            }

            DirStat inspectDir = trail.peek();
            // If dir has a subdirectory
            if (inspectDir.hasNonTraversedDirs()) {
              trail.push(inspectDir.getNextNonTraversedDir(filter));
            } else {
              trail.pop();
              filesInDir = inspectDir.getFilesInDir(filter);
              filePos = 0;
            }
          }

          // Take the next file of the current directory, if any.
          if (filesInDir != null && filesInDir.length > filePos) {
            result = filesInDir[filePos];
            filePos++;
            break;
          }
        } /* End while */

        return result;
      }

      // Once the walk is done, this returns null instead of throwing.
      @Override
      public File next() {
        File result = nextFile;
        nextFile = calcNext();
        return result;
      }

      // Does nothing; no file is ever removed through the iterator.
      @Override
      public void remove() {}
    };
  }
}
