/*
 * Shows a money menu as a bottom sheet over a dark scrim, but only once Wallet.address() is
 * non-null; otherwise it shows a note and stops. The sheet lists the cash balance when it is
 * known, followed by rows for adding and taking out money. Each row pops this overlay before
 * opening its own flow, so the menu is not left stacked underneath.
 */
package app.raldaria.preview;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.raldaria.preview.ColoredText;

final class Funds {
	private Funds() {}

    public static void menu(MainActivity a) {
		if (Wallet.address() == null) { Picks.Note.make(a, "Sign in on Wallet in the menu first.", 0).show(); return; }
		FrameLayout scrim = new FrameLayout(a);
		// The clickable scrim takes every tap outside the sheet and closes the menu, so taps never
		// reach views below it.
		scrim.setBackgroundColor(0xB3000000); scrim.setClickable(true);
		scrim.setOnClickListener(v -> closeMenu(a, v));
		LinearLayout sheet = a.column();
		// The sheet is clickable so that taps inside it are consumed and do not fall through to
		// the scrim's close listener.
		sheet.setClickable(true); sheet.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(22));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Ui.PANEL);
		float r = a.dp(22);
		// GradientDrawable takes x/y radius pairs for the top-left, top-right, bottom-right and
		// bottom-left corners, so only the top corners are rounded.
		bg.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
		bg.setStroke(a.dp(1), Ui.alpha(Ui.PURPLE, 0.45f));
		sheet.setBackground(bg);

		sheet.addView(Ui.text(a, "Funds", 20, 0xFFB8B8B8, true));
		// The note appears only when the account is not Live.
		if (!a.live()) {
			// Off the Live account, note that added money lands on Live.
			TextView note = Ui.text(a, "Real money. It goes to your Live account; switch to Live to trade with it.", 12.5f, Ui.DIM, false);
			note.setSingleLine(false);
			note.setPadding(0, a.dp(6), 0, 0);
			sheet.addView(note);
		}

		// Cash balance, shown only when it is known.
		if (!Double.isNaN(a.walletCash)) {
			TextView lbl = Ui.text(a, "Cash", 12.5f, Ui.DIM, false);
			lbl.setPadding(0, a.dp(10), 0, 0);
			sheet.addView(lbl);
			sheet.addView(Ui.medium(a, Ui.money(a.walletCash), 26, Ui.GREEN));
		}

		sheet.addView(label(a, "Add money"));
		sheet.addView(row(a, "card", "Buy with a card", "Card or Apple Pay, through Coinbase",
				new ActionRunner(a, 6)));
		sheet.addView(row(a, "download", "Deposit crypto", "Send USDC or SOL on Solana",
				new ActionRunner(a, 7)));

		sheet.addView(label(a, "Take money out"));
		sheet.addView(row(a, "bank", "Cash out to your bank", "Bank, debit card or PayPal",
				new ActionRunner(a, 8)));
		sheet.addView(row(a, "up", "Send to another wallet", "Any Solana address",
				new ActionRunner(a, 9)));

		// Gravity.BOTTOM with wrap-content height places the sheet at the bottom edge at its
		// natural height.
		scrim.addView(sheet, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		a.pushOver(scrim);
	}

	static void closeMenu(MainActivity a, View v) { a.pop(); }

	/** ActionRunner 6 to 9: each row closes the menu, then opens its own flow. */
	static void onBuyWithCard(MainActivity a) { a.pop(); a.moneySheet(true, "card"); }

	static void onDepositCrypto(MainActivity a) { a.pop(); a.moneySheet(true, "crypto"); }

	static void onCashOut(MainActivity a) { a.pop(); MoneyMore.cashOut(a); }

	static void openMoneySheet(MainActivity a) { a.pop(); a.moneySheet(false); }

	/** RunnableClick 2: a menu row tapped. */
	static void onRowClick(View v, Runnable go) { go.run(); }

	public static TextView label(MainActivity a, String s) {
		TextView t = Ui.medium(a, s, 13, Ui.MUTED);
		t.setPadding(0, a.dp(16), 0, a.dp(8));
		return t;
	}

	/**
	 * Builds one tappable row: a 40dp icon tile, a title and subtitle column that takes the spare
	 * width by weight, and a trailing chevron. The -1 and -2 in the layout params are MATCH_PARENT
	 * and WRAP_CONTENT, and the 8dp bottom margin spaces the rows apart.
	 */
	public static View row(MainActivity a, String icon, String title, String sub, Runnable go) {
		LinearLayout row = ColoredText.row(a, 16);
		row.setPadding(a.dp(14), a.dp(13), a.dp(12), a.dp(13));
		row.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.LINE, 14));
		FrameLayout tile = new FrameLayout(a);
		tile.setBackground(Ui.box(a, 0xFF120D1C, Ui.alpha(Ui.PURPLE, 0.6f), 12));
		tile.addView(new Views.Icon(a, icon, 0xFFB8B8B8), new FrameLayout.LayoutParams(a.dp(20), a.dp(20), Gravity.CENTER));
		row.addView(tile, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
		LinearLayout text = a.column();
		text.setPadding(a.dp(14), 0, a.dp(8), 0);
		text.addView(Ui.medium(a, title, 15, 0xFFB8B8B8));
		TextView subText = Ui.text(a, sub, 13, Ui.DIM, false);
		subText.setPadding(0, a.dp(2), 0, 0);
		row.addView(text, ColoredText.addThenWeight(1, 0, -2, text, subText));
		row.addView(new Views.Icon(a, "chev", Ui.DIM), new LinearLayout.LayoutParams(a.dp(16), a.dp(16)));
		row.setOnClickListener(new RunnableClick(2, go));
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
		rp.bottomMargin = a.dp(8);
		row.setLayoutParams(rp);
		return row;
	}
} // end Funds
