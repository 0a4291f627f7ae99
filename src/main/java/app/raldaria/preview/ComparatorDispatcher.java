/*
 * A raw Comparator whose kind chooses one of thirty static comparison routines. Both arguments are
 * cast to that routine's element type, and its result is returned unchanged. Because kind is the
 * only state, one instance per kind can be reused across sorts. The sign convention, the handling
 * of ties and the order direction all come from the chosen routine, so whether a sort behaves
 * consistently depends on that routine, not on this class.
 */
package app.raldaria.preview;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

public final class ComparatorDispatcher implements Comparator {
    public final int kind;

    public ComparatorDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        // Both arguments must have the type the kind expects, or the cast throws
        // ClassCastException partway through a sort. For example, new ComparatorDispatcher(15)
        // handed to Collections.sort on a list of Coin orders it through
        // Heatmap.compareByVolumeDesc, while kind 16 on the same list fails at the File cast.
        switch (kind) {
            case 0:
                 // Kinds 0, 6, 12, 14, 19 and 27 all take Object array pairs. The cast accepts any
                 // Object array, so choosing the wrong one of these kinds is not caught here.
                 Object[] p = (Object[]) a;
                 Object[] q = (Object[]) b;
                 return Account.compareDevices(p, q);
            case 1:
                 return AppFeel.comparePnlMagnitude((Book.Pos) a, (Book.Pos) b);
            case 2:
                 return BoardMore.compareChange((Coin) a, (Coin) b);
            case 3:
                 return Book.compareTradesNewest((Book.Trade) a, (Book.Trade) b);
            case 4:
                 return Book.compareTradesByTime((Book.Trade) a, (Book.Trade) b);
            case 5:
                 return CardWeb.compareByClosed((Closed) a, (Closed) b);
            case 6:
                 return ChainLive.compareRows((Object[])a, (Object[]) b);
            case 7:
                 return Clans.compareByKey((JSONObject)a, (JSONObject) b);
            case 8:
                 return Closed.compareOpenTimes((JSONObject) a, (JSONObject) b);
            case 9:
                 Closed ca = (Closed) a;
                 Closed cb = (Closed) b;
                 return Closed.compareClosedDesc(ca, cb);
            case 10:
                 return Closed.compareTradeAt((Book.Trade) a, (Book.Trade) b);
            case 11:
                 return Closed.compareClosedNewestFirst((Closed) a, (Closed) b);
            case 12:
                 return Discipline.compareLeaks((Object[]) a, (Object[]) b);
            case 13:
                 Book.Trade x = (Book.Trade) a;
                 Book.Trade y = (Book.Trade) b;
                 return Discipline.compareByTime(x, y);
            case 14:
                 return Feed.compareByTime((Object[]) a, (Object[]) b);
            case 15:
                 Coin p1 = (Coin) a;
                 Coin p2 = (Coin) b;
                 return Heatmap.compareByVolumeDesc(p1, p2);
            case 16:
                 File fa = (File) a;
                 File fb = (File) b;
                 return Img.compareByLastModified(fa, fb);
            case 17:
                 JSONObject x2 = (JSONObject) a;
                 JSONObject y2 = (JSONObject) b;
                 return Insiders.compareSlots(x2, y2);
            case 18:
                 String ka = (String) a;
                 String kb = (String) b;
                 return Lab.compareDayKeysDesc(ka, kb);
            case 19:
                 return LiveWatch.compareByValueDesc((Object[]) a, (Object[]) b);
            case 20:
                 // Kinds 20 and 21 cast identically and differ only in which Sparks routine is
                 // called. The cast to a generic Map.Entry does not check key or value types, so
                 // entries of other types pass here and fail only where the routine reads them.
                 Map.Entry<Double, Float> ea = (Map.Entry<Double, Float>) a;
                 Map.Entry<Double, Float> eb = (Map.Entry<Double, Float>) b;
                 return Look.Sparks.compareKeptAsc(ea, eb);
            case 21:
                 Map.Entry<Double, Float> ea2 = (Map.Entry<Double, Float>) a;
                 Map.Entry<Double, Float> eb2 = (Map.Entry<Double, Float>) b;
                 return Look.Sparks.compareKeptDesc(ea2, eb2);
            case 22:
                 Coin x3 = (Coin) a;
                 Coin y3 = (Coin) b;
                 return MainActivity.stageCoinsCompare(x3, y3);
            case 23:
                 Closed cx = (Closed) a;
                 Closed cy = (Closed) b;
                 return MainActivity.readLiveClosedCompare(cx, cy);
            case 24:
                 Closed t1 = (Closed) a;
                 Closed t2 = (Closed) b;
                 return MainActivity.keptLiveCompare(t1, t2);
            case 25:
                 return MainActivity.compareTrending((Coin) a, (Coin) b);
            case 26:
                 return Money.compareByWorth((Book.Pos) a, (Book.Pos) b);
            case 27:
                 return Month.compareByPnl((Object[]) a, (Object[]) b);
            case 28:
                 // Replay rows are primitive double arrays, and both must be present for the cast
                 // to succeed; a null passes the cast and goes to the routine.
                 double[] ra = (double[]) a;
                 double[] rb = (double[]) b;
                 return Replay.compareByTime(ra, rb);
            // Kind 29 and any other value compare Rug.Flag objects.
            default:
                 return Rug.bySeverity((Rug.Flag) a, (Rug.Flag) b);
        }
    }
}
