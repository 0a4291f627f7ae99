/*
 * Lets one Consumer class stand for nine MainActivity result callbacks. The index chosen at
 * construction fixes both the handler that runs and the type the incoming value is cast to.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

// Result callback for MainActivity; index selects the handler and the value's type.
public final class ResultConsumer implements Consumer {
public final int index;
public final MainActivity activity;
public ResultConsumer(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
}
@Override
public final void accept(Object value) {
    // Indexes 0 and 2 expect a Boolean, 1 and 3 a Coin, and 4 to 7 a String; 8 and any other value
    // go to startupStep1 as a Boolean. A value of another type throws ClassCastException at the
    // cast.
    switch (index) {
    case 0:
        AppFeel.setLiveNote(activity, (Boolean) value);
        break;
    case 1:
        activity.openCoin((Coin) value);
        break;
    case 2:
        Owned.afterSheetSaved(activity, (Boolean) value);
        break;
    case 3:
        TopBar.flashBuyCoin(activity, (Coin) value);
        break;
    case 4:
        MainActivity.journalFiltersChanged(activity, (String) value);
        break;
    case 5:
        MainActivity.journalFilterClick(activity, (String) value);
        break;
    case 6:
        MainActivity.journalFilterSelect(activity, (String) value);
        break;
    case 7:
        MainActivity.journalFilterPick(activity, (String) value);
        break;
    default:
        MainActivity.startupStep1(activity, (Boolean) value);
        break;
    }
}
}
