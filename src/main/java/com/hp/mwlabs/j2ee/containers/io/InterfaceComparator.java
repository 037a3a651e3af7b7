package com.hp.mwlabs.j2ee.containers.io;

import java.util.Comparator;

/**
 * Orders <code>Class</code> objects by name, so a class's interfaces are always taken in the same
 * order.
 */
public class InterfaceComparator implements Comparator {
  public int compare(Object first, Object second) {
    return ((Class) first).getName().compareTo(((Class) second).getName());
  }
}
