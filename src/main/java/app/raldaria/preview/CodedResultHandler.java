/*
 * One class serves three callback interfaces. The constructor used decides which callback works,
 * because making and signal are stored as Object and cast back inside each callback. Calling a
 * callback that does not match the constructor throws ClassCastException.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

import org.json.JSONArray;

public final class CodedResultHandler
        implements Net.Coded, Live.Found, Socials.Idents {
    public final Object making; public final String symbol;
    public final boolean bg; public final Object signal;
    public CodedResultHandler(Live.Sent making, String symbol, boolean bg, String signal) {
        this.making = making; this.symbol = symbol; this.bg = bg; this.signal = signal; }
    /**
     * Works only on an object built with the MainActivity, LinearLayout constructor, where making
     * is the column layout and signal is the activity.
     */
    @Override public void got(int code, String result) {
        ClanWatch.onTabLoaded((LinearLayout) making, (MainActivity) signal, symbol, bg, code, result); }
    public CodedResultHandler(MainActivity t, LinearLayout cols, String symbol, boolean bg) {
        this.making = cols; this.signal = t; this.symbol = symbol; this.bg = bg; }
    /**
     * Works only on an object built with the String[] constructor, where making is that array and
     * signal is the activity.
     */
    @Override public void got(JSONArray founds, Exception error) {
        Socials.onLinkFinished((String[]) making, bg, (MainActivity) signal, symbol, founds, error); }
    public CodedResultHandler(String[] ticks, boolean bg, MainActivity t, String symbol) {
        this.making = ticks; this.bg = bg; this.signal = t; this.symbol = symbol; }
    /**
     * Works only on an object built with the Live.Sent constructor, where making is the Live.Sent
     * and signal holds the mint string.
     */
    @Override public void found(int code) {
        String mint = (String) signal;
        Live.onFound((Live.Sent) making, symbol, bg, mint, code); } }
