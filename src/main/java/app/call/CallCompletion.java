/*
 * Keeps one set of loosely typed fields that each constructor fills for a different job, so the
 * casts in every method hold only for objects built by the matching constructor. The no-argument
 * form pairs a lock object in call with an h_2 in connection, and enqueue, getResult,
 * isSuccessful, checkNotComplete and notifyComplete read completed, result (an Exception) and
 * finder (the value) under that lock. The codec form drives one HTTP exchange: reads and socket
 * hand-over go through the s3.d codec, and every IOException passes through trackFailure before it
 * is rethrown. The NestedScrollView form uses completed as the enabled flag, call and finder as
 * the type-0 and type-1 parents, and result as a reusable int[2].
 */
package app.call;

import A0.a_2;
import A0.c_2;
import A0.e_2;
import A0.g_2;
import A0.h_2;
import A0.i_2;

import B3.B_2;
import B3.D_2;

import android.util.Log;
import android.view.ViewParent;

import androidx.core.widget.NestedScrollView;

import g0.r_2;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import kotlin.jvm.internal.Intrinsics;

import n3.v_2;
import n3.w_2;

import r3.l_2;
import r3.m_2;

import u3.C;

// Shared state holder used for nested scrolling dispatch, HTTP exchange tracking and task completion.
public final class CallCompletion {
    /**
     * Task mode: set once the outcome is final; codec mode: set by trackFailure; scroll mode:
     * gates every dispatch method, which return false while it is clear.
     */
    public boolean completed;
    public final Object connection;
    /**
     * Lock object in task mode, the r3.i_2 call in codec mode, and the type-0 ViewParent in scroll
     * mode.
     */
    public Object call;
    /**
     * Task value returned by getResult, the r3.e_2 finder that trackFailure reports to, or the
     * type-1 ViewParent.
     */
    public Object finder;
    /**
     * Stored Exception in task mode, the value of codec.h() in codec mode, or the cached int[2]
     * scroll buffer; getResult and isSuccessful treat any non-null value here as failure.
     */
    public Object result;

    public CallCompletion() {
        // A fresh Object serves as the monitor that every task-state method synchronizes on.
        this.call = new Object();
        this.connection = new h_2();
    }

    public CallCompletion(r3.i_2 call, r3.e_2 finder, s3.d codec) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(finder, "finder");
        this.call = call;
        this.finder = finder;
        this.connection = codec;
        // Captured once here, but openSocket and trackFailure call codec.h() again instead of
        // reading this field.
        this.result = codec.h();
    }
    public CallCompletion(NestedScrollView nsv) {
        this.connection = nsv;
    }

    /**
     * Wraps the request with the shared e_2.a into a g_2 and adds it to the h_2; if the task has
     * already completed, notifyComplete then passes this to h_2.e straight away.
     */
    public void enqueue(D.e_2 request) {
        i_2 requestCopy = e_2.a;
        g_2 pending = new g_2(requestCopy, request);
        ((h_2) connection).d(pending);
        this.notifyComplete();
    }
    /**
     * Same steps as the other overload, for a D.d request.
     */
    public void enqueue(D.d request) {
        i_2 requestCopy = e_2.a;
        g_2 pending = new g_2(requestCopy, request);
        ((h_2) connection).d(pending);
        this.notifyComplete();
    }

    /**
     * Records any failure first, so the connection and finder reflect it before realCall.i runs.
     * The flags reach realCall.i as (res, req), the reverse of this method's parameter order, and
     * its return value is passed straight back.
     */
    public IOException finish(boolean req, boolean res, IOException ioe) {
        if(ioe != null) {
            this.trackFailure(ioe);
        }

        r3.i_2 realCall = (r3.i_2) call;
        if(res) {
            if(ioe != null) {
                Intrinsics.checkNotNullParameter(realCall, "call");
            }
            else {
                Intrinsics.checkNotNullParameter(realCall, "call");
            }
        }

        if(req) {
            if(ioe != null) {
                Intrinsics.checkNotNullParameter(realCall, "call");
            }
            else {
                Intrinsics.checkNotNullParameter(realCall, "call");
            }
        }

        return realCall.i(this, res, req, ioe);
    }

    /**
     * Only the type-0 parent is asked; returns false when scrolling is disabled, there is no
     * parent, or the parent lacks the method, in which case the AbstractMethodError is logged and
     * swallowed.
     */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if(completed) {
            ViewParent vp = this.getViewParent(0);
            if(vp != null) {
                try {
                    return vp.onNestedPreFling(((NestedScrollView) this.connection), velocityX, velocityY);
                }
                catch(AbstractMethodError error) {
                    String log = "ViewParent " + vp + " does not implement interface method onNestedPreFling";
                    Log.e("ViewParentCompat", log, error);
                    return false;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Offers dx/dy to the parent for the given type before the view scrolls itself. Example: dy=30
     * with a parent that takes 10 leaves consumed={0,10} and returns true.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int type, int[] consumed, int[] offsetInWindow) {
        if(completed) {
            ViewParent parent = this.getViewParent(type);
            if(parent != null) {
                int origX;
                int origY;
                // Nothing to offer: offsetInWindow is zeroed so callers don't apply a stale shift.
                if(dx == 0 && dy == 0) {
                    if(offsetInWindow != null) {
                        offsetInWindow[0] = 0;
                        offsetInWindow[1] = 0;
                        return false;
                    }

                    return false;
                }

                NestedScrollView view = (NestedScrollView) connection;
                if(offsetInWindow != null) {
                    // Records the window position before the parent acts, so the shift it causes
                    // can be computed afterwards.
                    view.getLocationInWindow(offsetInWindow);
                    origX = offsetInWindow[0];
                    origY = offsetInWindow[1];
                }
                else {
                    origX = 0;
                    origY = 0;
                }

                // Callers may pass null; the shared result buffer is allocated once and reused, so
                // its contents are valid only until the next dispatch.
                if(consumed == null) {
                    if(((int[]) result) == null) {
                        result = new int[2];
                    }

                    consumed = (int[]) result;
                }

                // Cleared so the true/false result reflects only what this parent consumes.
                consumed[0] = 0;
                consumed[1] = 0;
                if(parent instanceof y.e_2) {
                    ((y.e_2) parent).d(dx, dy, consumed, type);
                }
                else if(type == 0) {
                    try {
                        parent.onNestedPreScroll(view, dx, dy, consumed);
                    } catch (AbstractMethodError e) {
                        String log = "ViewParent " + parent + " does not implement interface method onNestedPreScroll";
                        Log.e("ViewParentCompat", log, e);
                    }
                }
                if(offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    // Turns the absolute position into the distance the view moved during the
                    // parent's handling, e.g. y of 100 before and 85 after gives -15.
                    offsetInWindow[0] -= origX;
                    offsetInWindow[1] -= origY;
                }
                return (consumed[0] != 0 || consumed[1] != 0) ? true : false;
            }
        }

        return false;
    }

    /**
     * Reports what the view used (dxConsumed/dyConsumed) and what is left (dx/dy) to the parent
     * for the given type. Returns true whenever a parent exists and any of the four values is
     * non-zero, whatever the parent did.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dx, int dy, int[] offsetInWindow, int type, int[] consumed) {
            if(completed) {
                ViewParent parent = this.getViewParent(type);
                if(parent != null) {
                    int origX;
                    int origY;
                    if(dxConsumed == 0 && dyConsumed == 0 && dx == 0 && dy == 0) {
                        if(offsetInWindow != null) {
                            offsetInWindow[0] = 0;
                            offsetInWindow[1] = 0;
                            return false;
                        }

                        return false;
                    }

                    NestedScrollView view = ((NestedScrollView) connection);
                    if(offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        origX = offsetInWindow[0];
                        origY = offsetInWindow[1];
                    }
                    else {
                        origX = 0;
                        origY = 0;
                    }

                    int[] consumedOut;
                    // Only the cached buffer is zeroed; a caller-supplied consumed array keeps its
                    // contents, and the fallback path below adds to it.
                    if(consumed == null) {
                        if(((int[]) result) == null) {
                            result = new int[2];
                        }

                        consumedOut = (int[]) result;
                        consumedOut[0] = 0;
                        consumedOut[1] = 0;
                    }
                    else {
                        consumedOut = consumed;
                    }

                    // A y.f_2 parent receives consumedOut and fills it itself.
                    if(parent instanceof y.f_2) {
                        ((y.f_2) parent).c(view, dxConsumed, dyConsumed, dx, dy, type, consumedOut);
                    }
                    else {
                        // Without a y.f_2 parent the whole remainder is counted as consumed, e.g.
                        // consumedOut {0,0} with dy=40 becomes {0,40}, without asking the parent
                        // how much it used.
                        consumedOut[0] += dx;
                        consumedOut[1] += dy;
                        if(parent instanceof y.e_2) {
                            ((y.e_2) parent).e(view, dxConsumed, dyConsumed, dx, dy, type);
                        }
                        else if(type == 0) {
                            try {
                                parent.onNestedScroll(view, dxConsumed, dyConsumed, dx, dy);
                            }
                            catch(AbstractMethodError error) {
                                String log = "ViewParent " + parent + " does not implement interface method onNestedScroll";
                                Log.e("ViewParentCompat", log, error);
                            }
                        }
                    }

                    // Same before/after subtraction as in dispatchNestedPreScroll.
                    if(offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] -= origX;
                        offsetInWindow[1] -= origY;
                    }
                    return true;
                }
            }

            return false;
    }

    /**
     * Maps the scroll type to a parent: 0 reads call, 1 reads finder, any other value yields null,
     * so the dispatch methods return false.
     */
    public ViewParent getViewParent(int type) {
        if(type != 0) {
            if(type != 1) {
                return null;
            }
            else {
                return ((ViewParent) this.finder);
            }
        }
        else {
            return ((ViewParent) this.call);
        }
    }

    /**
     * Must run only after completion, which r_2.h checks against the completed flag; a stored
     * exception is rethrown wrapped in c_2, otherwise finder is returned, and it may itself be
     * null.
     */
    public Object getResult() {
        synchronized(this.call) {
            r_2.h("Task is not yet complete", this.completed);
            Exception exception = (Exception) this.result;
            if(exception != null) {
                throw new c_2(exception);
            }
            return this.finder;
        }
    }

    /**
     * True only if completed is set and no exception is stored; both are read under the same lock,
     * so they are seen together.
     */
    public boolean isSuccessful() {
        synchronized(this.call) {
            if(!(this.completed) || (Exception) this.result != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hands the raw connection to an l_2 that reads and writes through it directly. The call's p
     * flag makes this a one-time step: a second call throws IllegalStateException.
     */
    public l_2 openSocket() throws SocketException {
        r3.i_2 call = (r3.i_2) this.call;
        if(call.p) {
            throw new IllegalStateException("Check failed.");
        }
        call.p = true;
        call.g.j();
        m_2 connection = ((s3.d) this.connection).h();
        connection.getClass();
        // Socket, source and sink must already exist; each is null-checked before use.
        Socket socket = connection.d_2;
        Intrinsics.checkNotNull(socket);
        D_2 source = connection.h;
        Intrinsics.checkNotNull(source);
        B_2 sink = connection.i;
        Intrinsics.checkNotNull(sink);
        // A timeout of 0 makes socket reads block with no time limit.
        socket.setSoTimeout(0);
        connection.k();
        return new l_2(source, sink, this);
    }

    /**
     * Builds the response body from the Content-Type header, the length from codec.b, and
     * codec.e's source wrapped in an r3.d tied to this exchange. Any IOException is recorded
     * through trackFailure and rethrown unchanged.
     */
    public s3.g_2 openResponseBody(w_2 response) throws IOException {
        String header;
        s3.d codec = (s3.d) connection;
        try {
            header = w_2.a("Content-Type", response);
            long length = codec.b(response);
            r3.d bodyHolder = new r3.d(this, codec.e(response), length);
            return new s3.g_2(header, length, B3.b_2.c(bodyHolder));
        } catch (IOException e) {
            Intrinsics.checkNotNullParameter(((r3.i_2) call), "call");
            trackFailure(e);
            throw e;
        }
    }

    /**
     * A null builder from the codec is returned as is; otherwise its m field is pointed at this
     * exchange. IOExceptions are recorded and rethrown.
     */
    public v_2 readResponseHeaders(boolean expectContinue) throws IOException {
        try {
            v_2 builder = ((s3.d) connection).f(expectContinue);
            if (builder != null) {
                builder.m = (CallCompletion) this;
            }
            return builder;
        }
        catch (IOException e) {
            Intrinsics.checkNotNullParameter(((r3.i_2) call), "call");
            trackFailure(e);
            throw e;
        }
    }

    /**
     * Marks the exchange as failed and reports the error to the finder. Then, holding the
     * connection's lock, it decides whether the connection gets flagged (j) and its counter l
     * raised.
     */
    public void trackFailure(IOException e) {
        this.completed = true;
        ((r3.e_2) finder).c(e);
        m_2 connection = ((s3.d) this.connection).h();
        r3.i_2 call2 = (r3.i_2) this.call;

        synchronized(connection) {
            Intrinsics.checkNotNullParameter(call2, "call");
            if (e instanceof C) {
                // Error code 8 only marks the connection after it has been seen more than once.
                if (((C) e).a == 8) {
                    // First occurrence raises n to 1 and changes nothing else; the second raises
                    // it to 2 and flags the connection.
                    if (++connection.n > 1) {
                        connection.j = true;
                        connection.l++;
                    }
                } else if (((C) e).a != 9 || !call2.u) {
                    connection.j = true;
                    connection.l++;
                }
            } else if (connection.g == null || e instanceof u3.a_2) {
                connection.j = true;
                if (connection.m == 0) {
                    m_2.d(call2.a, connection.b, e);
                    connection.l++;
                }
            }
        }
    }

    /**
     * Throws if the task has already completed, with a message naming the outcome: "failure" with
     * the stored exception as cause, "result " plus the value, or "unknown issue". Returns
     * normally otherwise.
     */
    public void checkNotComplete() {
        if (completed) {
            boolean isComplete;
            // The unlocked read above is a quick first check; the state is read again under the
            // lock before the exception is built.
            synchronized(call) {
                if(completed) {
                    isComplete = true;
                }
                else {
                    isComplete = false;
                }
            }

            IllegalStateException isError = null;
            if (isComplete) {
                Exception failure;
                synchronized(call) {
                    failure = (Exception) result;
                }

                // isSuccessful and getResult take the lock themselves, so they are called outside
                // it.
                String issue = failure == null ? (isSuccessful() ? "result " + getResult() : "unknown issue") : "failure";
                isError = new a_2(0, "Complete with: " + issue, failure);
            } else {
                isError = new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
            }

            throw isError;
        }
    }

    /**
     * Calls the h_2's e method only when the task has completed; the check runs under the lock,
     * but the call is made after the lock is released.
     */
    public void notifyComplete() {
        synchronized(call) {
            if(!completed) {
                return;
            }
        }

        ((h_2) connection).e(this);
    }
}
