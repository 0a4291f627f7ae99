/*
 * Hands out the AuthSessionManager stored in a shared Holder instead of building one. Every branch
 * of create runs the same steps: it fails through
 * Intrinsics.throwUninitializedPropertyAccessException when the holder is still empty. Otherwise
 * it casts the held value to AuthSessionManager and returns it. The holder is read only when
 * create runs, so it has to be filled before any consumer calls create, not before the provider is
 * constructed.
 */
package app.auth.di;

import app.functions.Factory;
import app.runtime.Holder;
import app.runtime.Intrinsics;
import app.session.AuthSessionManager;

// Returns the late-initialized auth manager kept in the holder.
public final class InternalAuthManagerProvider4 implements Factory {
  /**
   * Stored, but it never changes the result, since all branches, default included, read the same
   * holder; ids 4, 13 and 24 all return holder.value.
   */
  public final int id;

  /**
   * Only read here, never written; whoever shares this Holder is responsible for filling it before
   * create runs.
   */
  public final Holder holder;

  /**
   * Touches nothing but the two fields, so a provider may be created while holder.value is still
   * null.
   */
  public InternalAuthManagerProvider4(Holder holder, int id) {
    this.id = id;

    this.holder = holder;
  }

  @Override
  public final Object create() {
    // The id is switched on although every case has an identical body, so adding or removing a
    // case changes nothing observable.
    switch (this.id) {
      case 0: {
        Holder holder = this.holder;
        Object v;
        // The null check runs before the value is read, so an unset holder is reported under the
        // property name "internalAuthManager" and is never passed along.
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        // The value is read after the check, so a holder filled between construction and this call
        // is picked up.
        v = holder.value;
        // The cast fails with ClassCastException if the holder contains anything other than an
        // AuthSessionManager.
        return (Object) ((AuthSessionManager) v);
      }

      case 1: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 2: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 3: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 4: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      // Id 5 is the value ServiceFactory3 uses in its case 18; it returns the same shared manager
      // as every other id.
      case 5: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 6: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 7: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 8: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 9: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 10: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 11: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 12: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 13: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 14: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 15: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      // Reached from ServiceFactory3 case 21, with the same null check and cast as every other
      // branch.
      case 16: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 17: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      // Reached from ServiceFactory3 case 20; it gives the same result as ids 4, 13 to 17 and the
      // default.
      case 18: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 19: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 20: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 21: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 22: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      case 23: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }

      // Handles any id above 23 or below 0, such as 24 from ServiceFactory3 case 6, with the same
      // read-check-cast steps.
      default: {
        Holder holder = this.holder;
        Object v;
        if ((holder.value == null)) {
          Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
        }
        v = holder.value;
        return (Object) ((AuthSessionManager) v);
      }
    }
  }
}
