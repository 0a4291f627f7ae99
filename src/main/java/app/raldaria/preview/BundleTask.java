/*
 * Runnable that stores the arguments for one of four deferred calls in shared Object fields and,
 * when run, casts them back and makes the call chosen by kind. Each constructor fixes kind and
 * which field holds which argument, and its run case must read the same layout, or the casts throw
 * ClassCastException.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class BundleTask implements Runnable {
	public final int kind;
	public final View view;
	public final MainActivity activity;
	/**
	 * The Object fields are reused slots whose real type depends on kind, e.g. coin holds a Coin
	 * for kind 0, a TextView for kinds 1 and 2 and an ArrayList for kind 3.
	 */
	public final Object coin;
	public final Object layout;
	public final Object firstView;
	public final Object secondView;
	public final Object callbacks;

	public BundleTask(LinearLayout view, MainActivity activity, Coin coin, LinearLayout layout, TextView firstView, TextView secondView, Runnable[] callbacks) {
		kind = 0;
		this.view = view;
		this.activity = activity;
		this.coin = coin;
		this.layout = layout;
		this.firstView = firstView;
		this.secondView = secondView;
		this.callbacks = callbacks;
	}

	/**
	 * Kind 1: layout holds the list, coin the third TextView and callbacks a single Runnable
	 * instead of an array.
	 */
	public BundleTask(Look.AxisChart chart, ArrayList list, MainActivity activity, TextView firstView, TextView secondView, TextView thirdView, Runnable callback) {
		kind = 1;
		this.view = chart;
		this.layout = list;
		this.activity = activity;
		this.firstView = firstView;
		this.secondView = secondView;
		this.coin = thirdView;
		this.callbacks = callback;
	}

	/**
	 * Kind 3, though it is the third constructor: layout holds the int counts, coin the list,
	 * firstView the second Runnable array and secondView the consumer.
	 */
	public BundleTask(MainActivity activity, LinearLayout view, int[] counts, ArrayList list, Runnable[] callbacks, Runnable[] moreCallbacks, ConsumerDispatcher consumer) {
		kind = 3;
		this.activity = activity;
		this.view = view;
		this.layout = counts;
		this.coin = list;
		this.callbacks = callbacks;
		this.firstView = moreCallbacks;
		this.secondView = consumer;
	}

	/**
	 * Kind 2: layout holds the scroll view, coin the third TextView and callbacks the fourth
	 * TextView.
	 */
	public BundleTask(MainActivity activity, TextView firstView, Look.AxisChart chart, TextView secondView, HorizontalScrollView scroll, TextView thirdView, TextView fourthView) {
		kind = 2;
		this.activity = activity;
		this.firstView = firstView;
		this.view = chart;
		this.secondView = secondView;
		this.layout = scroll;
		this.coin = thirdView;
		this.callbacks = fourthView;
	}

	@Override public final void run() {
		switch (kind) {
			case 0: {
				Runnable[] callbacks = (Runnable[]) this.callbacks;
				LinearLayout view = (LinearLayout) this.view;
				MainActivity activity = this.activity;
				LinearLayout layout = (LinearLayout) this.layout;
				TextView first = (TextView) this.firstView;
				Chat.h(view, activity, (Coin) this.coin, layout, first, (TextView) this.secondView, callbacks);
				break;
			}
			case 1: {
				TextView third = (TextView) this.coin;
				ArrayList list = (ArrayList) this.layout;
				MainActivity activity = this.activity;
				TextView first = (TextView) this.firstView;
				TextView second = (TextView) this.secondView;
				Drawings.b((Look.AxisChart) this.view, list, activity, first, second, third, (Runnable) this.callbacks);
				break;
			}
			case 2: {
				MainActivity activity = this.activity;
				Look.AxisChart chart = (Look.AxisChart) this.view;
				HorizontalScrollView scroll = (HorizontalScrollView) this.layout;
				MainActivity.x3(activity, (TextView) this.firstView, chart, (TextView) this.secondView, scroll, (TextView) this.coin, (TextView) this.callbacks);
				break;
			}
			// Anything other than 0, 1 or 2 is read with the kind 3 layout.
			default: {
				ConsumerDispatcher consumer = (ConsumerDispatcher) this.secondView;
				MainActivity.b4(this.activity, (LinearLayout) this.view, (int[]) this.layout, (ArrayList) this.coin, (Runnable[]) this.callbacks, (Runnable[]) this.firstView, consumer);
			}
		}
	}
}
