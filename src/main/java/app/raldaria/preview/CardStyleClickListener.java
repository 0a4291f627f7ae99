/*
 * Routes one shared click listener to CardStyle's two handlers. The constructor used sets kind:
 * links first gives 0 for applyPreset, and the style object first gives 1 for togglePiece. Both
 * handlers receive the same four captured values plus the clicked view.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * One click listener for the card style sheet; the kind picks which
 * {@link CardStyle} handler runs with the captured values.
 **/
public final class CardStyleClickListener implements View.OnClickListener {

  /** Everything this one listener is built from; the kind says which handler. */
  public final int kind;
  public final String[] links;
  public final JSONObject style;
  public final MainActivity activity;
  public final LinearLayout layout;

  /**
   * Links before style selects the preset handler.
   */
  public CardStyleClickListener(String[] s, JSONObject j, MainActivity l, LinearLayout v) {
    this.kind = 0;
    this.links = s;
    this.style = j;
    this.activity = l;
    this.layout = v;
  }

  /**
   * Style before links selects the toggle handler.
   */
  public CardStyleClickListener(JSONObject j, String[] s, MainActivity ll, LinearLayout vv) {
    this.kind = 1;
    this.style = j;
    this.links = s;
    this.activity = ll;
    this.layout = vv;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0 -> CardStyle.applyPreset(style, links, activity, layout, v);
      // Any kind other than 0 goes here.
      default -> CardStyle.togglePiece(style, links, activity, layout, v);
    }
  }
}
