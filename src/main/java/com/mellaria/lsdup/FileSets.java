/*
 * Keeps FileSet groups in an ordered list and delegates the Collection methods to it. Beyond that
 * it merges all groups into one set, drops groups too small to hold a duplicate, counts files
 * across groups and indexes the groups by their id.
 */
package com.mellaria.lsdup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileSets implements Collection<FileSet> {
  private Collection<FileSet> sets = new ArrayList<FileSet>();
  public FileSets() {
    super();
  }

  public FileSets(FileSet... initial) {
    this(Arrays.asList(initial));
  }

  public FileSets(Collection<FileSet> initial) {
    for (FileSet set : initial) {
      this.add(set);
    }
  }

  @Override
  public boolean add(FileSet files) { return sets.add(files); }

  @Override
  public boolean addAll(Collection<? extends FileSet> fileSets) { return sets.addAll(fileSets); }

  @Override
  public boolean contains(Object o) { return sets.contains(o); }

  @Override
  public boolean containsAll(Collection<?> c) { return sets.containsAll(c); }

  @Override
  public boolean retainAll(Collection<?> c) {
    return sets.retainAll(c);
  }

  @Override
  public void clear() { sets.clear(); }

  public FileSet flatten() {
    // A file held by several groups appears once per group in the result, as FileSet keeps
    // duplicates.
    FileSet flat = new FileSet("");
    for (FileSet set : this) {
      flat.addAll(set);
    }
    return flat;
  }

  @Override
  public boolean remove(Object o) {
    return sets.remove(o);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return sets.removeAll(c);
  }

  public boolean removeNonPlural() {
    FileSets toRemove = new FileSets();
    // Sets of zero or one file are collected first and removed after the loop, because removing
    // from the list while iterating over it would fail.
    for(FileSet set : this) {
      if (set.size() <= 1)
        toRemove.add(set);
    }

    // removeAll relies on equals, which FileSet does not override, so only these exact objects go;
    // it returns true if any were removed.
    return this.removeAll(toRemove);
  }

  @Override
  public int size() { return numSets(); }

  @Override
  public boolean isEmpty() {
    return sets.isEmpty();
  }

  public int numSets() {
    return sets.size();
  }

  public int numFiles() {
    int numFiles = 0;
    for (FileSet set : sets)
      numFiles += set.size();

    return numFiles;
  }

  @Override
  public Iterator<FileSet> iterator() {
    return sets.iterator();
  }

  @Override
  public Object[] toArray() {
    return sets.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return sets.toArray(a);
  }

  public Map<String, FileSets> toMap() {
    // Example: sets with ids a, b, a give two keys, with a mapped to both of its sets in their
    // list order.
    Map<String, FileSets> resultMap = new HashMap<String, FileSets>();
    for (FileSet sourceSet : this) {
      String id = sourceSet.id();
      FileSets set = resultMap.get(id);
      if (set == null) {
        set = new FileSets();
        resultMap.put(id, set);
      }
      set.add(sourceSet);
    }

    return resultMap;
  }
}
