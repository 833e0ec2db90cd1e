/*
 * Hosts the Unity player and places a SplashDialog over it shortly after startup. onCreate
 * requests content transitions before the player is set up, and then showSplash creates and shows
 * the dialog on the UI thread about 100 ms later, after which it marks the dialog as created.
 * dismissSplash closes that dialog, so it depends on the dialog already existing.
 */
package com.gardavio.civitas.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;
import com.gardavio.civitas.SplashDialog;
import com.gardavio.xlib.tool.Xlog;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class UnityMainActivity extends UnityPlayerActivity {

    private SplashDialog unitySplashDialog;

    /**
     * Set on the UI thread only after the dialog is shown; showSplash does nothing while it is
     * true.
     */
    private boolean isSplashCreated;

    private final void showSplash() {
        if (!this.isSplashCreated) {
            // Shows the splash dialog on the UI thread shortly after the Unity player starts
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    try {
                        Thread.sleep(100L);
                        // The dialog is built on the UI thread, so the sleeping worker hands the
                        // work back with runOnUiThread.
                        UnityMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Xlog.log("正在创建 Splash");
                                unitySplashDialog = new SplashDialog(UnityMainActivity.this);
                                unitySplashDialog.show();
                                isSplashCreated = true;
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt during the delay skips showing the dialog and is rethrown
                        // unchecked, since invoke cannot declare it.
                        throw UnityMainActivity.<RuntimeException>sneakyThrow(e);
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes through unchanged.
        throw (T) thrown;
    }

    public final void dismissSplash() {
        Xlog.log("关闭 Splash");
        unitySplashDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Requested before super.onCreate, because window features must be requested before any
        // content is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        super.onCreate(bundle);
        Xlog.log("载入 Unity 完成");
        showSplash();
    }
}
