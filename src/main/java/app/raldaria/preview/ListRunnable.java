package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * Defers one of two list-building calls, with the Object slots holding different types per kind.
 * Kind 0, from the seven-argument form that takes a String array, calls Dm.loadThread with the
 * lines, a LinearLayout target and a ScrollView. Kind 1, from the form taking a List, calls
 * MainActivity.showFileList with two boolean arrays. index and title are shared by both, and the
 * int[] values is passed by reference to either handler.
 */
public final class ListRunnable implements Runnable {
 public final MainActivity activity;
 public final int index;
 public final String title;
 public final Object items;
 public final int[] values;
 public final Object target;
 public final Object extra;
 public final int kind;
 /**
  * Sets kind 1. target and extra must be boolean arrays, because run() casts them back that way.
  */
 public ListRunnable(MainActivity activity, int index, String title,
  List items, int[] values, boolean[] target, boolean[] extra) {
  this.kind = 1;
  this.activity = activity;
  this.index = index;
  this.title = title;
  this.items = items;
  this.values = values;
  this.target = target;
  this.extra = extra;
 }
 /**
  * Sets kind 0. items, target and extra are cast back to String[], LinearLayout and ScrollView in
  * run().
  */
 public ListRunnable(String title, int[] values, String[] items, LinearLayout target, MainActivity activity, int index, ScrollView extra) {
  this.kind = 0;
  this.title = title;
  this.values = values;
  this.items = items;
  this.target = target;
  this.activity = activity;
  this.index = index;
  this.extra = extra;
 }
 @Override public final void run() {
  switch (kind) {
   // Dm.loadThread takes its arguments in a different order from showFileList: title first, index
   // near the end, and the scroll view last.
   case 0: {
    String title = this.title;
    int[] v = values;
    String[] lines = (String[]) this.items;
    LinearLayout list = (LinearLayout) this.target;
    MainActivity activity = this.activity;
    int index = this.index;
    ScrollView scroll = (ScrollView) this.extra;
    Dm.loadThread(title, v, lines, list, activity, index, scroll);
    break; }
   default: {
    MainActivity activity = this.activity;
    int index = this.index;
    String title = this.title;
    List files = (List) this.items;
    int[] v = values;
    boolean[] firstFlags = (boolean[]) this.target;
    boolean[] secondFlags = (boolean[]) this.extra;
    // Both boolean arrays go to the handler by reference, so anything it writes into them is
    // shared with the caller that built this runnable.
    MainActivity.showFileList(activity, index, title, files, v, firstFlags, secondFlags);
   }
  }
 }
}
