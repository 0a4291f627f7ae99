/*
 * Runs a realtime typing-indicator channel and three custom views: a switch with a wobbling thumb
 * and a scrolling coin ticker. Typing keeps static socket state that listen() and ping() both
 * feed. Each of them connects lazily, joins the topic once per connection and sends frames through
 * send(), which queues frames until markOpen() is called. reset() clears that state and, while
 * listeners remain, reconnects and rejoins every topic after 5 s. Spring hands its checked flips
 * to SpringThumb.kick(). Ribbon's set() precomputes row widths and offsets that onDraw() and
 * onTouchEvent() both use to map x positions to coins.
 */
package app.raldaria.preview;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import n3.r_2;

import org.json.JSONObject;

final class Picks {

    /** Typing indicators over a Realtime (Phoenix) websocket: topics are joined
     *  on demand, and frames wait in the queue until the socket is open. */
    public static final class Typing {
        /**
         * Set only by markOpen() and cleared by reset(); send() and heartbeat() read it to decide
         * between writing to the socket and queueing or stopping.
         */
        private static boolean open;
        /**
         * Starts at 1 and is post-incremented by every heartbeat, join and broadcast, so no two
         * frames from this process share a ref.
         */
        private static int ref = 1;              // Phoenix message ref, one per frame
        /**
         * Null until connect() succeeds, and again after a failed connect or reset(); a null value
         * makes connect() try again.
         */
        private static n3.B_2 ws;
        /**
         * Holds frames built while the socket is not open; it also serves as the lock that send()
         * and reset() share for open, ws and joined.
         */
        private static final List<String> queue = new ArrayList<>();
        private static final Map<String, On> listeners = new HashMap<>();
        /**
         * Topics joined on the current connection; reset() empties it so each topic is joined
         * again after reconnecting.
         */
        private static final Set<String> joined = new HashSet<>();
        /** Short id of this process, sent as "from" so pings can be told apart. */
        private static final String me = Long.toString(System.nanoTime() & 0xffffffL, 36);
        /**
         * Time of the last ping per topic, used by ping() to drop repeats within 2.5 s.
         */
        private static final Map<String, Long> lastSent = new HashMap<>();

        /** Hooks for the socket listener. */
        public static Map<String, On> listenerMap() { return listeners; }
        public static String self() { return me; }
        public static List<String> pending() { return queue; }
        public static void markOpen() { open = true; }
        public static void startHeartbeat() { heartbeat(); }
        public static void dropped() { reset(); }

        /** Topic of a clan's channel: the last 40 letters/digits of its id. */
        public static String clan(String s) {
            if (s == null) return null;
            String id = s.replaceAll("[^A-Za-z0-9]", "");
            if (id.isEmpty()) return null;
            return "realtime:ztyping-clan-"
                + (id.length() > 40 ? id.substring(id.length() - 40) : id);
        }

        /** Topic of a coin's channel: the last 44 letters/digits of its pool. */
        public static String coin(Coin coin) {
            if (coin == null) return null;
            String pool = coin.pool;
            if (pool == null) return null;
            // Upper-casing before the filter makes pools differing only in case share one topic.
            String id = pool.toUpperCase(Locale.US).replaceAll("[^A-Za-z0-9]", "");
            if (id.isEmpty()) return null;
            return "realtime:ztyping-coin-"
                + (id.length() > 44 ? id.substring(id.length() - 44) : id);
        }

        /** Topic of a direct chat: both names lower-cased, in sorted order. */
        public static String dm(String a, String b) {
            if (a == null || b == null || a.isEmpty() || b.isEmpty()) return null;
            String x = a.toLowerCase(Locale.US), y = b.toLowerCase(Locale.US);
            // Sorting the lower-cased names gives both sides the same topic: dm("Bob", "alice")
            // and dm("alice", "bob") both yield "realtime:ztyping-dm-alice-bob".
            return "realtime:ztyping-dm-" + (x.compareTo(y) <= 0 ? x + "-" + y : y + "-" + x);
        }

        private static void connect() {
            // Only one socket at a time; later calls return at once until reset() clears ws.
            if (ws != null) return;
            try {
                n3.q_2 builder = new n3.q_2();
                builder.z = o3.b_2.b("interval", 25L, TimeUnit.SECONDS);   // socket ping interval
                r_2 client = new r_2(builder);
                g2.k_2 request = new g2.k_2(3);
                request.k("wss://realtime.project.example/realtime/v1/websocket?apikey=YOUR_REALTIME_ANON_KEY&vsn=1.0.0");
                ws = client.c(request.a(), new TypingSocketListener());
            } catch (Exception e) {
                // A failed build leaves ws null, so the next listen() or ping() tries again;
                // frames sent meanwhile wait in the queue.
                ws = null;
            }
        }

        /** Phoenix heartbeat every 25 s while the socket is open. */
        private static void heartbeat() {
            // Each run re-posts itself only while the socket is open, so the chain ends after
            // reset() and needs a fresh startHeartbeat() to begin again.
            Net.MAIN.postDelayed(() -> {
                if (open && ws != null) {
                    send("{\"topic\":\"phoenix\",\"event\":\"heartbeat\",\"payload\":{},\"ref\":\""
                        + ref++ + "\"}");
                    heartbeat();
                }
            }, 25000L);
        }

        /** Joins a topic once per connection: broadcasts from others only, no acks. */
        private static void join(String topic) {
            // Set.add returns false for a topic already joined on this connection, so repeated
            // listen() or ping() calls send one phx_join.
            if (!joined.add(topic)) return;
            try {
                // Config asks for broadcasts without echo of our own frames and without acks, an
                // empty presence key and a public channel.
                JSONObject config = new JSONObject()
                    .put("broadcast", new JSONObject().put("self", false).put("ack", false))
                    .put("presence", new JSONObject().put("key", ""))
                    .put("private", false);
                send(new JSONObject().put("topic", topic).put("event", "phx_join")
                    .put("ref", String.valueOf(ref++))
                    .put("payload", new JSONObject().put("config", config)).toString());
            } catch (Exception ignored) {}
        }

        /**
         * Replaces any earlier listener for the same topic, then makes sure the socket exists and
         * the topic is joined; a null topic from clan(), coin() or dm() is ignored.
         */
        public static void listen(String topic, On on) {
            if (topic == null) return;
            listeners.put(topic, on);
            connect();
            join(topic);
        }

        /** Broadcasts "typing" on a topic, at most once every 2.5 s per topic. */
        public static void ping(String topic, String name) {
            if (topic == null) return;
            Long l = lastSent.get(topic);
            // Throttle: with a send at 1000 ms, a call at 3000 ms is dropped (2000 < 2500), and
            // one at 3600 ms goes through and restarts the window.
            if (l != null && System.currentTimeMillis() - l < 2500L) return;
            // The time is stored before connect and send, so a ping that fails to build still
            // counts against the window.
            lastSent.put(topic, System.currentTimeMillis());
            connect();
            join(topic);
            try {
                // The "from" id lets receivers tell this process's pings from others'; a null name
                // is sent as an empty string.
                JSONObject payload = new JSONObject().put("from", me)
                    .put("name", name == null ? "" : name);
                JSONObject broadcast = new JSONObject().put("type", "broadcast")
                    .put("event", "typing").put("payload", payload);
                send(new JSONObject().put("topic", topic).put("event", "broadcast")
                    .put("ref", String.valueOf(ref++)).put("payload", broadcast).toString());
            } catch (Exception ignored) {}
        }

        /** Socket lost: forget it and, while anyone listens, reconnect after 5 s. */
        private static void reset() {
            // Cleared under the queue lock so a concurrent send() sees either the old open socket
            // or the closed state, never a mix.
            synchronized (queue) {
                open = false;
                ws = null;
                joined.clear();
            }
            // With nobody listening there is no reconnect; the next listen() or ping() connects on
            // demand instead.
            if (!listeners.isEmpty()) {
                Net.MAIN.postDelayed(() -> {
                    connect();
                    // Iterates over a copy of the keys so listeners may change while topics are
                    // rejoined; the joins queue until markOpen().
                    for (String topic : new ArrayList<>(listeners.keySet())) join(topic);
                }, 5000L);
            }
        }

        /** Sends now when open, else queues the frame. */
        private static void send(String frame) {
            synchronized (queue) {
                // Reads ws once into a local so the check and the write use the same socket.
                n3.B_2 socket = ws;
                if (open && socket != null) ((A3.h_2) socket).g(frame);
                else queue.add(frame);
            }
        }

        public static void stop(String topic) {
            // Only drops the listener; the topic stays in joined and the socket stays connected.
            listeners.remove(topic);
        }

        public interface On {
            void typing(String name);
        }
    }

    /** Thumb of the Spring switch: a circle, haloed when checked, that
     *  wobbles sideways when kicked. */
    public static final class SpringThumb extends android.graphics.drawable.Drawable {
        /**
         * Horizontal offset in pixels added to the thumb's centre; kickUpdate() sets it and
         * animation end resets it to 0.
         */
        float wob;
        final android.graphics.Paint p = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint halo = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final int size;
        final int pad;

        public SpringThumb(android.content.Context c) {
            size = dp(c, 26);
            pad = dp(c, 4);
            // Only the halo colour is fixed here; draw() sets the thumb fill colour on each pass
            // from the checked state.
            halo.setColor(Ui.GREEN);
        }

        /** Jelly wobble: a starter push zig-zagging around zero then settling. */
        public void kick(boolean on) {
            if (!on()) return;
            // The push direction follows the new state: right when turning on, left when turning
            // off, scaled to the thumb size.
            final float amp = dp0(on ? 7 : -7);
            android.animation.ValueAnimator a =
                android.animation.ValueAnimator.ofFloat(0f, 1f);
            // The wobble starts 150 ms after the flip and runs 420 ms, after which onAnimationEnd
            // puts the thumb back at rest.
            a.setStartDelay(150L);
            a.setDuration(420);
            a.addUpdateListener(u -> kickUpdate(amp, u));
            a.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(android.animation.Animator x) {
                    wob = 0f; invalidateSelf();
                }
            });
            a.start();
        }

        private void kickUpdate(float amp, android.animation.ValueAnimator u) {
            float f = (Float) u.getAnimatedValue();
            // The sine completes 1.1 cycles over the run, and the envelope exp(-4.2f) fades it to
            // about 1.5% by the end. For example, the first peak at f ≈ 0.227 is damped to about
            // 0.385 of amp, roughly 2.7 for amp 7.
            double osc = Math.sin(f * Math.PI * 2.2) * amp;
            double env = Math.exp(-f * 4.2);
            wob = (float) (osc * env);
            invalidateSelf();
        }

        /** Scales a length given for a 26 dp thumb to this thumb's size. */
        private float dp0(float v) { return v * size / 26f; }

        @Override public boolean isStateful() { return true; }
        /**
         * Returning true and invalidating redraws on every state change, so draw() picks up
         * checked and unchecked at once.
         */
        @Override public boolean onStateChange(int[] s) { invalidateSelf(); return true; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        @Override public void draw(android.graphics.Canvas cv) {
            // Checked is found by scanning the current state set for state_checked, the same state
            // the track's StateListDrawable keys on.
            boolean checked = false;
            for (int s : getState())
                if (s == android.R.attr.state_checked) checked = true;
            android.graphics.Rect b = getBounds();
            // The circle is inset by pad on every side; the halo uses 0.6 of that inset, so it
            // stays inside the bounds.
            float r = Math.min(b.width(), b.height()) / 2f - pad;
            float cx = b.exactCenterX() + wob, cy = b.exactCenterY();
            if (checked) {   // soft green halo under an on thumb
                // Alpha 70 of 255 keeps the halo faint under the solid thumb drawn next.
                halo.setAlpha(70);
                cv.drawCircle(cx, cy, r + pad * 0.6f, halo);
            }
            p.setColor(checked ? Ui.GREEN : Ui.TEXT);
            cv.drawCircle(cx, cy, r, p);
        }
    }

    /** Springy switch: the thumb is a SpringThumb that wobbles on every flip,
     *  over a pill track built in code. */
    public static final class Spring extends Switch {
        final SpringThumb thumb;
        public Spring(android.content.Context c) {
            super(c);
            // The thumb is assigned after super() returns; setChecked() guards against the null it
            // has during construction.
            thumb = new SpringThumb(c);
            setThumbDrawable(thumb);
            setTrackDrawable(track(c));
            setShowText(false);
        }

        /** Pill track: green-tinted when checked, dark grey when off. */
        public static android.graphics.drawable.Drawable track(android.content.Context c) {
            android.graphics.drawable.StateListDrawable sl =
                new android.graphics.drawable.StateListDrawable();
            android.graphics.drawable.GradientDrawable on =
                new android.graphics.drawable.GradientDrawable();
            // A radius of 999 dp is larger than half the 26 dp height, so both ends are full
            // semicircles.
            on.setCornerRadius(dp(c, 999));
            on.setColor(Ui.alpha(Ui.GREEN, 0.20f));
            on.setStroke(dp(c, 1), Ui.alpha(Ui.GREEN, 0.75f));
            on.setSize(dp(c, 46), dp(c, 26));
            android.graphics.drawable.GradientDrawable off =
                new android.graphics.drawable.GradientDrawable();
            off.setCornerRadius(dp(c, 999));
            off.setColor(0xFF171717);
            off.setStroke(dp(c, 1), 0xFF2B2B2B);
            off.setSize(dp(c, 46), dp(c, 26));
            sl.addState(new int[]{android.R.attr.state_checked}, on);
            // The empty state set matches everything, so it must come after the checked entry or
            // it would always win.
            sl.addState(new int[0], off);
            // A 300 ms cross-fade softens the change between the off and on tracks.
            sl.setEnterFadeDuration(300);
            sl.setExitFadeDuration(300);
            return sl;
        }

        @Override public void setChecked(boolean on) {
            boolean was = isChecked();
            super.setChecked(on);
            // Wobble only on a real flip of an attached switch; the thumb is
            // still null while the super constructor runs.
            if (thumb != null && was != on && isAttachedToWindow()) thumb.kick(on);
        }
    }

    /** Coin ticker strip: rows glide left one coin at a time, resting between
     *  glides, clipped to hard edges; tapping a row opens its coin. */
    public static final class Ribbon extends View {
        /**
         * At most 20 coins, in the order given to set(); index i lines up with syms, pcts, pics,
         * widths, symW, cols and starts.
         */
        final List<Coin> coins = new ArrayList<>();
        final android.graphics.Paint sym = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint chg = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final float pad, gap, speed, picD;  // picD = coin-picture size
        /**
         * Pixels scrolled into the repeating row sequence; onDraw() keeps it within [0, total).
         */
        float off = 0f;                  // leftward offset into the cycle
        /**
         * Reset to 0 on lift or cancel; none of the shown code reads it.
         */
        long last = 0L;
        /** Receives the coin that was tapped. */
        public interface Open { void open(Coin c); }
        Open open;
        /**
         * Sum of all row widths, the length of one full pass; 0 means there is nothing to draw or
         * tap.
         */
        float total;
        String[] syms = new String[0], pcts = new String[0];
        String[] pics = new String[0];   // coin icon URLs (null = placeholder circle)
        float[] widths = new float[0], symW = new float[0];
        /**
         * Picture URLs already requested, so repeated set() calls do not start the same fetch
         * again.
         */
        final java.util.Set<String> asked = new java.util.HashSet<>();
        final android.graphics.Path clip = new android.graphics.Path();
        final android.graphics.RectF dst = new android.graphics.RectF();
        int[] cols = new int[0];

        // Eased glide: each step moves one row from its start, quick at
        // first and settling at the next one.
        float[] starts = new float[0];   // each row's offset in one pass
        static final long REST = 2200L;  // rest between glides
        /**
         * Index of the row the next glide moves past; wraps with the row count.
         */
        int gi = 0;
        /**
         * Uptime when the current glide began; 0 means no glide is running.
         */
        long gStart = 0L;
        float gFrom = 0f, gTo = 0f;
        static final long GLIDE = 650L;  // quick, controlled glide
        final Runnable glide = () -> glideBody();
        boolean held;                    // finger resting on it → stand still

        public Ribbon(android.content.Context c, Open picked) {
            super(c);
            open = picked;
            sym.setTextSize(Ui.spPx(c, 12));
            sym.setColor(0xFFB8B8B8);
            sym.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
            chg.setTextSize(Ui.spPx(c, 12));
            pad = Ui.dp(c, 14); gap = Ui.dp(c, 6); speed = Ui.dp(c, 34); picD = Ui.dp(c, 18);
            setBackground(Ui.box(c, 0xFF080808, Ui.LINE, 10));
            // Hidden until set() has at least 4 coins and the ticker setting is on.
            setVisibility(GONE);
        }

        @Override public void onAttachedToWindow() {
            super.onAttachedToWindow();
            rest();   // first glide from a resting list
        }
        @Override public void onDetachedFromWindow() {
            // Zeroing gStart stops onDraw() from continuing a glide that began before the view
            // left the window.
            removeCallbacks(glide); gStart = 0L;   // no gliding off-screen
            super.onDetachedFromWindow();
        }
        private void glideBody() {
            // When held, hidden, empty or switched off, no glide starts; it only re-arms the 2.2 s
            // timer and checks again.
            if (held || !on() || widths.length == 0 || total <= 0 || !isShown()) {
                rest(); return;                 // don't waste frames on hidden rows
            }
            // set() may have shrunk the list since gi was last advanced, so it is wrapped again
            // here.
            gi = (gi % widths.length);
            gFrom = off;                       // from the current stub
            // Moving by exactly one row width takes off from the start of row gi to the start of
            // the next row.
            gTo = off + widths[gi];
            gStart = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
        public void rest() {
            // Removing first keeps only one glide pending however often rest() is called.
            removeCallbacks(glide);
            postDelayed(glide, REST);
        }

        /** Finger interaction: HOLD to stand still and read, release to
         *  continue; a TAP lands on the item under the finger at the moment
         *  of lift (off + x, wrapped - the drawn layout exactly) and opens it. */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    held = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    held = false; last = 0L;
                    // The tap is mapped into one pass the same way onDraw() lays rows out: with
                    // off 100, x 50 and total 120, wx is 30. If row 0 is 40 wide, it opens
                    // coins.get(0). Math.max guards the empty case.
                    float wx = (off + e.getX()) % Math.max(1f, total);
                    float acc = 0f;
                    for (int i = 0; i < syms.length; i++) {
                        if (wx >= acc && wx < acc + widths[i]) {
                            if (open != null) open.open(coins.get(i));
                            break;
                        }
                        acc += widths[i];
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture only lifts the hold; it never opens a coin.
                    held = false; last = 0L; invalidate(); return true;
            }
            return true;
        }

        /** Loads up to 20 coins that have a symbol and a known change, and
         *  starts fetching their pictures. */
        public void set(List<Coin> rising) {
            coins.clear();
            for (Coin c : rising) {
                if (coins.size() >= 20) break;
                // Coins with no symbol or a NaN change are skipped and do not count toward the 20.
                if (c.symbol != null && !Double.isNaN(c.change)) coins.add(c);
            }
            syms = new String[coins.size()]; pcts = new String[coins.size()];
            pics = new String[coins.size()];
            widths = new float[coins.size()]; symW = new float[coins.size()];
            cols = new int[coins.size()];
            total = 0f;
            for (int i = 0; i < coins.size(); i++) {
                Coin c = coins.get(i);
                syms[i] = c.symbol;
                pcts[i] = Ui.pct(c.change);
                cols[i] = c.change >= 0 ? Ui.GREEN : Ui.RED;
                pics[i] = c.image;
                // A picture is fetched only if it has a URL, is not cached yet and was not asked
                // for before. The throwaway ImageView is just the load target, at twice the drawn
                // size.
                if (c.image != null && !c.image.isEmpty()
                        && Img.cached(c.image) == null && asked.add(c.image)) {
                    Img.into(new ImageView(getContext()), c.image, (int) picD * 2);
                }
                symW[i] = sym.measureText(syms[i]);
                // Row layout: pad, picture, gap, symbol, gap, percentage, pad. onDraw() draws in
                // this order, and onTouchEvent() hit-tests against these widths.
                widths[i] = pad * 2 + picD + gap + symW[i] + gap
                    + chg.measureText(pcts[i]);
                total += widths[i];
            }
            starts = new float[coins.size()];
            float run = 0f;
            for (int i = 0; i < starts.length; i++) { starts[i] = run; run += widths[i]; }
            // A new list cancels any glide in progress.
            gStart = 0L; gi = 0;
            // Resting AT a stub: snap onto the row now under the offset.
            if (total > 0) {
                // Snap example: with off 130 and total 120, r is 10, so gi becomes the row
                // spanning 10 and off jumps to that row's start.
                float r = off % total;
                for (int i = 0; i < starts.length; i++)
                    if (r >= starts[i] && r < starts[i] + widths[i]) { gi = i; break; }
                off = starts.length > 0 ? starts[gi] : 0f;
            }
            // Shown only with at least 4 coins and the "ticker" setting on.
            setVisibility(coins.size() < 4
                || !getContext().getSharedPreferences("app", android.content.Context.MODE_PRIVATE)
                    .getBoolean("ticker", false) ? GONE : VISIBLE);
            invalidate();
        }

        @Override public void onDraw(android.graphics.Canvas cv) {
            if (syms.length == 0 || total <= 0) return;
            // Glide: an ease-out move between two stubs.
            if (gStart != 0L) {
                float f = Math.min(1f,
                    (SystemClock.uptimeMillis() - gStart) / (float) GLIDE);
                // Cubic ease-out: at f = 0.5, e = 0.875, so most of the move happens in the first
                // half.
                float e = 1f - (1f - f) * (1f - f) * (1f - f);   // quick start, gentle rest
                off = gFrom + (gTo - gFrom) * e;
                if (f < 1f) postInvalidateOnAnimation();
                else {
                    // gTo can exceed total at the end of a pass; taking it modulo total keeps the
                    // same picture while bringing off back into range.
                    gStart = 0L; off = gTo % total;   // re-phase, seamless
                    gi = (gi + 1) % Math.max(1, widths.length);
                    // Only a finished glide advances gi and schedules the next one, so glides
                    // never overlap.
                    rest();
                }
            }
            off %= total;
            // Puts the text baseline a third of the text size below the vertical centre, roughly
            // centring the glyphs.
            float baseline = getHeight() / 2f + sym.getTextSize() / 3f;
            cv.save();
            cv.clipRect(1, 0, getWidth() - 1, getHeight());   // hard edges: no soft cut
            // Starts one offset to the left and repeats whole passes until the width is filled;
            // guard caps it at 400 passes.
            for (float x = -off, guard = 0; x < getWidth() && guard < 400; guard++) {
                for (int i = 0; i < syms.length && x < getWidth(); i++) {
                    // Rows that end left of the view are skipped, but x still advances past them.
                    if (x + widths[i] > 0) {
                        float left = x + pad;
                        // Coin picture: a circular chip when cached, a plain
                        // dark circle while it loads or on failure.
                        float cy = getHeight() / 2f;
                        // Only cached bitmaps are drawn; there is no fetch here, since set()
                        // started them and later redraws pick them up.
                        Bitmap pic = pics[i] == null ? null : Img.cached(pics[i]);
                        if (pic != null) {
                            cv.save();
                            clip.reset();
                            clip.addCircle(left + picD / 2f, cy, picD / 2f,
                                android.graphics.Path.Direction.CW);
                            cv.clipPath(clip);
                            dst.set(left, cy - picD / 2f, left + picD, cy + picD / 2f);
                            cv.drawBitmap(pic, null, dst, sym);
                            cv.restore();
                        } else {
                            // chg doubles as the placeholder paint, so its colour is set here and
                            // set again below before drawing the percentage.
                            chg.setColor(0xFF1D1D1D);   // placeholder when no picture
                            cv.drawCircle(left + picD / 2f, cy, picD / 2f, chg);
                        }
                        float tx = left + picD + gap;
                        cv.drawText(syms[i], tx, baseline, sym);
                        chg.setColor(cols[i]);
                        cv.drawText(pcts[i], tx + symW[i] + gap, baseline, chg);
                    }
                    x += widths[i];
                }
            }
            cv.restore();
        }
    }

}
