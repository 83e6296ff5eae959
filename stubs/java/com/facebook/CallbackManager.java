// Stand-in for the Facebook SDK's CallbackManager, which routes a dialog's activity result to the
// callbacks registered with it; the stand-in request dialog hands its result to the callback itself.
package com.facebook;

public interface CallbackManager {
    class Factory {
        /**
         * The returned manager has no onActivityResult to call, which the SDK's CallbackManager
         * has.
         */
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
