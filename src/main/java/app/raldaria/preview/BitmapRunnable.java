package app.raldaria.preview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

/**
 * Defers one of three image operations, chosen by kind, each taking the activity, an x/y pair and
 * a flag. source is typed Parcelable because both Bitmap and Uri implement it. Kind 0 and kind 1
 * cast it to Bitmap, and any other kind casts it to Uri.
 */
public final class BitmapRunnable implements Runnable {
 public final MainActivity activity;
 public final boolean flag;
 public final int kind;
 public final Parcelable source;
 public final int x, y;
 /**
  * Always sets kind 1, so this form always goes to Owned.applyBitmap.
  */
 public BitmapRunnable(Bitmap source, MainActivity activity, int x, int y, boolean flag) {
  this.kind = 1;
  this.source = source;
  this.activity = activity;
  this.x = x;
  this.y = y;
  this.flag = flag;
 }
 /**
  * The caller must match source to kind: a Bitmap for 0 or 1, a Uri otherwise. A wrong pairing
  * throws ClassCastException in run(), not here.
  */
 public BitmapRunnable(MainActivity activity, Parcelable source, int x, int y, boolean flag, int kind) {
  this.kind = kind;
  this.activity = activity;
  this.source = source;
  this.x = x;
  this.y = y;
  this.flag = flag;
 }
 @Override public final void run() {
  switch (kind) {
   case 0: {
    Bitmap bmp = (Bitmap) source;
    MainActivity ctx = activity;
    int px = x, py = y;
    boolean on = flag;
    Account.cropPicture(bmp, ctx, px, py, on);
    break; }
   case 1: {
    Bitmap bmp = (Bitmap) source;
    MainActivity ctx = activity;
    int px = x, py = y;
    boolean on = flag;
    Owned.applyBitmap(bmp, ctx, px, py, on);
    break; }
   // Unlike the Bitmap branches, applyUri takes the activity before the source.
   default: {
    Uri uri = (Uri) source;
    MainActivity ctx = activity;
    int px = x, py = y;
    boolean on = flag;
    Owned.applyUri(ctx, uri, px, py, on);
   }
  }
 }
}
