// Stand-in for the Facebook SDK's CallbackManager. The stand-in LoginButton answers its callback
// itself, so no activity result carries a Facebook login. Not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns whether the result belonged to a Facebook login: never, with the stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
