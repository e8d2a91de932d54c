package com.mellaria.lsdup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A last-in, first-out stack. The initial items are pushed in array order, so the last of them is
 * on top.
 */
public class Stack<T> {
  private final List<T> items;

  public Stack(T[] initial) {
    items = new ArrayList<T>(Arrays.asList(initial));
  }

  public void push(T item) {
    items.add(item);
  }

  /**
   * Removes and returns the top item. The stack must not be empty.
   */
  public T pop() {
    return items.remove(items.size() - 1);
  }

  /**
   * Returns the top item without removing it. The stack must not be empty.
   */
  public T peek() {
    return items.get(items.size() - 1);
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }
}
