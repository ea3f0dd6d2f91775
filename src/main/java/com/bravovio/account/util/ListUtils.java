/*
 * Null-safe emptiness check for a List.
 */
package com.bravovio.account.util;

import java.util.List;

public class ListUtils {
  public static boolean isNullOrEmpty(List list) {
    return list == null || list.isEmpty();
  }
}
