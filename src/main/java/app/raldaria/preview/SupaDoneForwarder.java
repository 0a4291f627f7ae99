/*
 * Adapts a Supa.Done outcome: it keeps the request's fields, name, key and value together with a
 * Net.Done, then hands all of them and the ok/err pair to Supa.onSupaResult.
 */
package app.raldaria.preview;

import java.util.Map;

public final class SupaDoneForwarder implements Supa.Done {
 public final Map fields;
 public final String name, key, value;
 /**
  * This callback is not invoked here; it is only passed through to onSupaResult.
  */
 public final Net.Done callback;
 public SupaDoneForwarder(String name, String key, String value, Map fields, Net.Done callback) {
  this.fields = fields;
  this.name = name;
  this.key = key;
  this.value = value;
  this.callback = callback;
 }
 @Override public final void done(boolean ok, String err) {
  Supa.onSupaResult(fields, name, key, value, callback, ok, err);
 }
}
