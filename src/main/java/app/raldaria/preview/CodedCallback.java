/*
 * Implements both MainActivity.Coins and Net.Coded over one activity, text and JSON object:
 * got(int, String) always passes the code and reply to Clans.z, while got(List) uses kind to pick
 * AppFeel or MainActivity.w1.
 */
package app.raldaria.preview;

import java.util.List;

import org.json.JSONObject;

public final class CodedCallback implements MainActivity.Coins, Net.Coded {
	public final int kind;
	public final MainActivity activity;
	public final String text;
	public final JSONObject json;

	/**
	 * This constructor fixes kind at 0, so its got(List) goes to AppFeel.
	 */
	public CodedCallback(MainActivity activity, String text, JSONObject json) {
		kind = 0; this.text = text; this.json = json; this.activity = activity;
	}

	@Override public void got(int code, String reply) {
		JSONObject json = this.json;
		Clans.z(this.activity, this.text, json, code, reply);
	}

	public CodedCallback(MainActivity activity, int kind, JSONObject json, String text) {
		this.kind = kind; this.activity = activity; this.text = text; this.json = json;
	}

	@Override public void got(List list) {
		switch (kind) {
			case 0: { JSONObject json = this.json; MainActivity activity = this.activity; AppFeel.w(this.text, json, activity, list); break; }
			default: { JSONObject json = this.json; MainActivity activity = this.activity; MainActivity.w1(this.text, json, activity, list); break; }
		}
	}
}
