package com.mellaria.lsdup;

import java.io.File;

public interface DupSet {
  /** @return files identified as the originals. */
  File[] originals();

  /** @return files identified as duplicates of the originals. */
  File[] duplicates();

  /** @return total size of the duplicates. */
  long totalDuplicateBytes();

  /**
   * Counts duplicates only, not originals.
   */
  int numDuplicates();
}
