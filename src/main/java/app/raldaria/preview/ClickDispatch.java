/*
 * Forwards the activity, its string args and the clicked view to one static handler chosen by
 * kind. Kinds 0 to 5 each map to a fixed handler, any other value falls through to moreSheetClick,
 * and each handler reads args in its own way.
 */
package app.raldaria.preview;

import android.view.View;

public final class ClickDispatch implements View.OnClickListener {
	public final int kind;

	public final MainActivity activity;

	public final String[] args;

	public ClickDispatch(MainActivity activity, String[] args, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.args = args;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 5:
				MainActivity.profileRowClick(activity, args, view);
				break;
			case 2:
				Socials.onLinkClicked(activity, args, view);
				break;
			case 1:
				PagesGrid.onTileClick(activity, args, view);
				break;
			case 4: MainActivity.rankRowClick(activity, args, view);
				break;
			case 3:
				TopBar.saveBarFigure(activity, args, view);
				break;
			case 0:
				Holders.onRowClick(activity, args, view);
				break;
			default:
				MainActivity.moreSheetClick(activity, args, view);
				break;
		}
	}
}
