// Stand-in for the Cocos2d-x engine's activity: the engine's GL thread is stood in for by the main
// looper, so runnables handed to runOnGLThread run when that looper runs, after the current call.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the Cocos2d-x activity, this stub sets up no GL surface view and loads no native
 * libraries.
 */
public class Cocos2dxActivity extends Activity {
    private static final Handler GL_THREAD = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.post(runnable);
    }
}
