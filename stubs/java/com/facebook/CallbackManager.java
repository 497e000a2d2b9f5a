/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return (requestCode, resultCode, data) -> false; }
    }
}
