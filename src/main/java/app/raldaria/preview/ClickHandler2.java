/*
 * Click listener that captures up to six values where a form or sheet is built and, on click,
 * forwards them with the clicked view to one of thirteen static handlers. Each specialised
 * constructor fixes kind and places its arguments in the six generic slots, and onClick casts the
 * slots back according to kind. The slot names carry no meaning: what first through sixth hold
 * differs per kind, so a constructor and its matching case must be changed together.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class ClickHandler2 implements View.OnClickListener {

    /**
     * Six untyped slots whose types are set by whichever constructor ran. onClick relies on that
     * pairing when it casts.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public final Object fifth;

    public final Object sixth;

    // Selects which handler onClick() forwards to and how the fields are cast.
    public final int kind;

    /**
     * Always sets kind 1, for ClanWatch.submitAdd. The overloads differ only in parameter types
     * and order, so a new constructor cannot share the signature of an existing one.
     */
    public ClickHandler2(TextView third,
                  String second,
                  Coin fourth,
                  EditText first,
                  MainActivity sixth,
                  String fifth) {
        kind = 1;
        this.third = third;
        this.second = second;
        this.fourth = fourth;
        this.first = first;
        this.sixth = sixth;
        this.fifth = fifth;
    }

    /**
     * Always sets kind 2: four text fields and views for Clans.submitForm, with the activity last.
     */
    public ClickHandler2(EditText first,
                         EditText second,
                         TextView third,
                         EditText fourth,
                         TextView fifth,
                         MainActivity sixth) {
        kind = 2;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    /**
     * The only constructor that takes kind as an argument, and the only way to reach kinds 3, 4
     * and 9. Its wide parameter types fit all three: kind 3 stores a String in third, a String[]
     * in first and a Consumer in fourth. Kinds 4 and 9 store a String[] in third and a String[][]
     * in first.
     */
    public ClickHandler2(String[] second,
                  Serializable third,
                         ArrayList fifth,
                         MainActivity sixth,
                         Serializable[] first,
                         Object fourth,
                         int kind) {
        this.kind = kind;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
        this.sixth = sixth;
        this.first = first;
        this.fourth = fourth;
    }

    /**
     * Always sets kind 0, for Chat.toggleThesis. The boolean array in second reaches the handler
     * by reference, so any change the handler makes is seen on later clicks of this listener.
     */
    public ClickHandler2(boolean[] second,
                  TextView third,
                         MainActivity sixth,
                         EditText first,
                         Coin fourth,
                         TextView fifth) {
        kind = 0;
        this.second = second;
        this.third = third;
        this.sixth = sixth;
        this.first = first;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Always sets kind 11. Unlike the other kinds, no MainActivity is stored, and sixth holds an
     * int[] instead.
     */
    public ClickHandler2(boolean[] second,
                  TextView third,
                         int[] fifth,
                         EditText first,
                         int[] sixth,
                         EditText fourth) {
        kind = 11;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
        this.first = first;
        this.sixth = sixth;
        this.fourth = fourth;
    }

    /**
     * Always sets kind 8, for MoneyMore.editExitsFromField, with the activity in sixth and three
     * TextViews in third, fourth and fifth.
     */
    public ClickHandler2(EditText first,
                         TextView third,
                         TextView fifth,
                         String second,
                         MainActivity sixth,
                         TextView fourth) {
        kind = 8;
        this.first = first;
        this.third = third;
        this.fifth = fifth;
        this.second = second;
        this.sixth = sixth;
        this.fourth = fourth;
    }

    /**
     * Always sets kind 10, for Positions.onSellClick. Here first holds the row's LinearLayout, not
     * an EditText.
     */
    public ClickHandler2(long[] second,
                         TextView third,
                         MainActivity sixth,
                         Coin fourth,
                         Book.Pos fifth,
                         LinearLayout first) {
        kind = 10;
        this.second = second;
        this.third = third;
        this.sixth = sixth;
        this.fourth = fourth;
        this.fifth = fifth;
        this.first = first;
    }

    /**
     * Always sets kind 5, for Lab.onReplay. Three double arrays fill second, fifth and first.
     */
    public ClickHandler2(double[] second,
                         double[] fifth,
                         double[] first,
                         TextView third,
                         LinearLayout fourth,
                         MainActivity sixth) {
        kind = 5;
        this.second = second;
        this.fifth = fifth;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.sixth = sixth;
    }

    /**
     * Always sets kind 7, for MainActivity.wordTabsClick, with a MainActivity.Pick in fourth.
     */
    public ClickHandler2(MainActivity sixth,
                  TextView third,
                         String[] second,
                         LinearLayout fifth,
                         ArrayList first,
                         MainActivity.Pick fourth) {
        kind = 7;
        this.sixth = sixth;
        this.third = third;
        this.second = second;
        this.fifth = fifth;
        this.first = first;
        this.fourth = fourth;
    }

    /**
     * Always sets kind 6. first holds a Look.AxisChart and fifth a Look.Toggle for
     * chartIndicatorsClick.
     */
    public ClickHandler2(MainActivity sixth,
                  String second,
                  String[] third,
                         Look.Toggle fifth,
                         Look.AxisChart first,
                         Runnable fourth) {
        kind = 6;
        this.sixth = sixth;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
        this.first = first;
        this.fourth = fourth;
    }

    /**
     * Always sets kind 12, which onClick handles in its default branch.
     */
    public ClickHandler2(MainActivity sixth,
                  boolean[] second,
                         EditText first,
                         TextView third,
                         String fifth,
                         String[] fourth) {
        kind = 12;
        this.sixth = sixth;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fifth = fifth;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 11 are handled explicitly; 12 and any value not listed go to moneySheetClick.
        // A slot of the wrong type for its kind throws ClassCastException here, not at
        // construction.
        switch (kind) {
            case 0: {
                final Coin fourth = (Coin) this.fourth;
                Chat.toggleThesis((boolean[]) second,
                        (TextView) third,
                        (MainActivity) sixth,
                        (EditText) first,
                        fourth,
                        (TextView) fifth,
                        view);
                break;
            }
            case 1: {
                final MainActivity activity = (MainActivity)
                        sixth;
                final TextView drop = (TextView) third;
                final Coin fourth = (Coin) this.fourth;
                final EditText typed = (EditText) first;
                ClanWatch.submitAdd(drop,
                        (String) second,
                        fourth,
                        typed,
                        activity,
                        (String) fifth,
                        view);
                break;
            }
            case 2: {
                EditText description = (EditText) first;
                EditText startingPrice = (EditText) second;
                TextView markets = (TextView) third;
                MainActivity activity = (MainActivity) sixth;
                Clans.submitForm(description,
                        startingPrice,
                        markets,
                        (EditText) this.fourth,
                        (TextView) fifth,
                        activity,
                        view);
                break;
            }
            case 3: {
                // Kind 3 casts third to String and first to String[], matching what the generic
                // constructor accepted as Serializable and Serializable[].
                Journal.onPickOne((String[]) second,
                        (String) third,
                        (ArrayList) fifth,
                        (MainActivity) sixth,
                        (String[]) first,
                        (Consumer) fourth,
                        view);
                break;
            }
            case 4: {
                // Kind 4 reads the same slots as kind 3 but as String[] and String[][], with a
                // Runnable array in fourth.
                Lab.onSelectMetric((String[]) second,
                        (String[]) third,
                        (ArrayList) fifth,
                        (MainActivity) sixth,
                        (String[][]) first,
                        (Runnable[]) fourth,
                        view);
                break;
            }
            case 5: {
                Lab.onReplay((double[]) second,
                        (double[]) fifth,
                        (double[]) first,
                        (TextView) third,
                        (LinearLayout) fourth,
                        (MainActivity) sixth,
                        view);
                break;
            }
            case 6: {
                MainActivity.chartIndicatorsClick(
                        (MainActivity) sixth,
                        (String) second,
                        (String[]) third,
                        (Look.Toggle) fifth,
                        (Look.AxisChart) first,
                        (Runnable) fourth,
                        view);
                break;
            }
            case 7: {
                MainActivity.wordTabsClick((MainActivity) sixth,
                        (TextView) third,
                        (String[]) second,
                        (LinearLayout) fifth,
                        (ArrayList) first,
                        (MainActivity.Pick) fourth,
                        view);
                break;
            }
            case 8: {
                MoneyMore.editExitsFromField(
                        (EditText) first,
                        (TextView) third,
                        (TextView) fifth,
                        (String) second,
                        (MainActivity) sixth,
                        (TextView) fourth,
                        view);
                break;
            }
            case 9: {
                // Kind 9 uses kind 4's slot layout, except that fourth is an ActionRunner2.
                MoneyMore.isTokenSource((String[]) second,
                        (String[]) third,
                        (ArrayList) fifth,
                        (MainActivity) sixth,
                        (String[][]) first,
                        (ActionRunner2) fourth,
                        view);
                break;
            }
            case 10: {
                Positions.onSellClick((long[]) second,
                        (TextView) third,
                        (MainActivity) sixth,
                        (Coin) fourth,
                        (Book.Pos) fifth,
                        (LinearLayout) first,
                        view);
                break;
            }
            case 11: {
                // Kind 11 passes sixth as an int[], matching its constructor.
                MainActivity.editExitsApply((boolean[]) second,
                        (TextView) third,
                        (int[]) fifth,
                        (EditText) first,
                        (int[]) sixth,
                        (EditText) fourth,
                        view);
                break;
            }
            default: {
                MainActivity.moneySheetClick((MainActivity) sixth,
                        (boolean[]) second,
                        (EditText) first,
                        (TextView) third,
                        (String) fifth,
                        (String[]) fourth,
                        view);
            }
        }
    }

}
