/*
 * Net.Done callback that carries an int captured at request time and passes it, with the activity,
 * response and error, to MainActivity.boardReadFailed for type 0 or to boardForError for any other
 * type.
 */
package app.raldaria.preview;

public final class ActivityDone2 implements Net.Done {
    public final int type;
    public final MainActivity activity;
    public final int data;

    public ActivityDone2(int data, int type, MainActivity activity) {
        this.type = type; this.activity = activity; this.data = data;
    }

    @Override
    public void done(String response, Exception error) {
        switch (type) {
            case 0: MainActivity.boardReadFailed(activity, data, response, error); break;
            default: MainActivity.boardForError(activity, data, response, error); break;
        }
    }
}
