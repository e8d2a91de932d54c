/*
 * Holds a named, ordered collection of files and tracks the smallest and largest file length. Adds
 * widen the bounds in place, while removals that may drop a bound rescan every remaining file;
 * each length is read from disk when the call runs. The id is what FileSets.toMap groups by.
 */
package com.mellaria.lsdup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FileSet implements Collection<File> {
  private Collection<File> files = new ArrayList<File>();
  private final String id;
  /**
   * These start values let the first add set both bounds.
   */
  private long minBytes = Long.MAX_VALUE;
  private long maxBytes = 0;

  public FileSet(String identifier) { id = identifier; }

  public FileSet(String identifier, Collection<File> initial) {
    id = identifier;
    addAll(initial);
  }

  public String id() { return id; }

  private void updateStatsAdd(File file) {
    long size = file.length();
    if (size < minBytes)
      minBytes = size;
    if (size > maxBytes)
      maxBytes = size;
  }
  private void updateStats() {
    minBytes = Long.MAX_VALUE;
    maxBytes = Long.MIN_VALUE;
    for (File file : files)
      updateStatsAdd(file);

  }

  public long biggestSize() {
    return maxBytes;
  }

  public long smallestSize() {
    return minBytes;
  }

  @Override
  public boolean add(File file) {
    updateStatsAdd(file);
    // Duplicates are kept, as in the backing ArrayList.
    return files.add(file);
  }

  @Override
  public boolean remove(Object o) {
    boolean altered = files.remove(o);
    if (altered) {
      long size = ((File)o).length();
      // Only a removed file whose length equals a current bound can change that bound; e.g. with
      // 10, 20 and 30, removing 20 keeps the bounds, while removing 30 rescans and gives a largest
      // size of 20.
      if (minBytes == size || maxBytes == size)
        updateStats();
    }
    return altered;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return files.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends File> c) {
    for (File file : c)
      updateStatsAdd(file);
    return files.addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean altered = files.removeAll(c);
    if (altered)
      updateStats();
    return altered;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    boolean altered = files.retainAll(c);
    if (altered)
      updateStats();
    return altered;
  }

  @Override
  public void clear() {
    files.clear();
    updateStats();
  }

  @Override
  public int size() {
    return files.size();
  }

  @Override
  public boolean isEmpty() {
    return files.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return files.contains(o);
  }

  @Override
  public Iterator<File> iterator() {
    return files.iterator();
  }

  @Override
  public Object[] toArray() {
    return files.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return files.toArray(a);
  }
}
