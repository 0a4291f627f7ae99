package app.raldaria.preview;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A raw Comparator whose kind picks one of three ordering rules, with source holding the context
 * that rule needs. Kind 0 compares JSONObjects using a mode string, kind 1 compares Integer
 * indices using a List, and any other kind compares String keys using a HashMap. The ordering
 * comes entirely from the delegate's return value. Any collection sorted with it must contain only
 * the element type its kind casts to, or the sort fails partway with a ClassCastException.
 */
public final class SortComparator2 implements Comparator {
 public final int kind;
 public final Object source;
 public SortComparator2(int kind, Object source) {
  this.kind = kind;
  this.source = source;
 }
 @Override public final int compare(Object p, Object q) {
  switch (kind) {
   case 0: {
    String mode = (String) source;
    JSONObject a = (JSONObject) p;
    JSONObject b = (JSONObject) q;
    return ClanBoard.compareEntries(mode, a, b);
   }
   case 1: {
    List group = (List) source;
    Integer ia = (Integer) p;
    Integer ib = (Integer) q;
    return Closed.compareIndices(group, ia, ib);
   }
   default: {
    HashMap costs = (HashMap) source;
    String A = (String) p;
    String B = (String) q;
    return SmartMoney.compareKeys(costs, A, B);
   }
  }
 }
}
