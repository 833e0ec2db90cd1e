/*
 * Keeps the app from launching until storage permission is granted and an update check has
 * finished, then hands off to the Unity activity. onCreate requests write-storage permission. Once
 * it is granted, checkUpdate either goes straight to openMainActivity or runs UpdateTool's check
 * on a background thread, and each callback returns to the UI thread to show a dialog or toast, or
 * to move on. Accepting an offered update shows a LoadingDialog and starts a full-apk or patch
 * download. That download reports through the shared downloadListener, which updates the
 * downloadDialog field. Declining goes through checkUpdateInterval, which may close the app
 * instead of continuing.
 */
package com.gardavio.civitas.activity;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.Window;

import com.gardavio.civitas.DownloadService;
import com.gardavio.civitas.R;
import com.gardavio.civitas.UpdateCallBack;
import com.gardavio.civitas.UpdateTool;
import com.gardavio.civitas.dialog.LoadingDialog;
import com.gardavio.civitas.tool.Config;
import com.gardavio.civitas.tool.FileUtils;
import com.gardavio.xlib.tool.XPermission;
import com.gardavio.xlib.tool.Xlog;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;
import org.jetbrains.anko.ToastsKt;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Assigned only when the user accepts an update and null until then, which is why the download
     * callbacks check it before use.
     */
    private LoadingDialog downloadDialog;

    /**
     * Shared by full-apk and patch downloads; the type string passed to onSuccess tells them
     * apart.
     */
    private final DownloadService.DownloadCallBack downloadListener = new DownloadService.DownloadCallBack() {
        @Override
        public void onProgress(int nowBytes, int allBytes) {
            Xlog.log("进度条更新");
            // Read once into a local so the null check and the call use the same reference.
            LoadingDialog dialog = downloadDialog;
            if (dialog != null) {
                dialog.setProgress(nowBytes, allBytes, "");
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // A failed download does not stop the app: the progress dialog is closed and the
            // installed version starts.
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            openMainActivity();
        }

        @Override
        public void onSuccess(String type, final String path) {
            // A full apk is installed straight from the downloaded path.
            if (type.equals(DownloadService.Companion.getApkType())) {
                FileUtils.INSTANCE.installAPK(SplashActivity.this, new File(path));
            } else if (type.equals(DownloadService.Companion.getAarType())) {
                // The rebuilt apk's path comes from the patch path, e.g. "/x/app.patch" becomes
                // "/x/app_patch.apk"; replace changes every ".patch" in the path, not only the
                // suffix.
                final String apkPath = path.replace(".patch", "_patch.apk");
                // Builds the new apk from the patch off the main thread, then installs it
                ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // doPatch gets the target apk path and the downloaded patch path; the file
                        // at apkPath is checked only after it returns.
                        UpdateTool.INSTANCE.doPatch(SplashActivity.this, apkPath, path);
                        File file = new File(apkPath);
                        // If patching left no file at apkPath, the install is skipped and nothing
                        // else runs here.
                        if (file.exists()) {
                            FileUtils.INSTANCE.installAPK(SplashActivity.this, file);
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
        }
    };

    // Lets the user skip an update for at most 30 days after first declining it
    private final void checkUpdateInterval(int version) {
        // The first-decline time is stored per version, e.g. version 12 uses key "12update", so a
        // newer version starts a fresh 30-day window.
        String key = version + "update";
        long lastTime = Config.Companion.getInstance().getConfigLong(key);
        long currentTimeMillis = System.currentTimeMillis();
        // A stored value of zero is treated as the first decline: the time is recorded now and the
        // app continues.
        if (lastTime == 0) {
            Config.Companion.getInstance().setConfig(key, currentTimeMillis);
            openMainActivity();
        } else if ((currentTimeMillis - lastTime) / DateUtils.DAY_IN_MILLIS > 30) {
            // Past the window, a toast is shown and the splash finishes without starting the Unity
            // activity.
            ToastsKt.toast(this, "请更新应用");
            finish();
        } else {
            openMainActivity();
        }
    }

    private final void checkUpdate() {
        // An update state of 0 skips the network check entirely.
        if (UpdateTool.INSTANCE.getUpdateState(this) == 0) {
            openMainActivity();
        } else {
            // Kept in a local so the nested callbacks, where this is a listener, can still reach
            // the activity.
            final SplashActivity activity = this;
            // The check runs off the main thread, so each UpdateCallBack method has to go back to
            // the UI thread through uiThread before it shows views or starts activities.
            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<SplashActivity>, Unit>() {
                @Override
                public Unit invoke(final AnkoAsyncContext<SplashActivity> receiver) {
                    UpdateTool.INSTANCE.checkUpdate(SplashActivity.this, new UpdateCallBack() {
                        @Override
                        public void onNotHaveUpdate() {
                            AsyncKt.uiThread(receiver, new Function1<SplashActivity, Unit>() {
                                @Override
                                public Unit invoke(SplashActivity it) {
                                    openMainActivity();
                                    return Unit.INSTANCE;
                                }
                            });
                        }

                        @Override
                        public void onHaveUpdate(int currentVersion, final int newVersion) {
                            // Fetching the update notes runs as a second background task whose
                            // receiver is the UpdateCallBack; the dialog is then shown through
                            // uiThread on that context.
                            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<UpdateCallBack>, Unit>() {
                                @Override
                                public Unit invoke(AnkoAsyncContext<UpdateCallBack> context) {
                                    final String updateInfo = UpdateTool.INSTANCE.getUpdateContent(newVersion);
                                    AsyncKt.uiThread(context, new Function1<UpdateCallBack, Unit>() {
                                        @Override
                                        public Unit invoke(UpdateCallBack it) {
                                            // The message is a string resource, the new version
                                            // number, a second resource, a newline and then the
                                            // fetched notes.
                                            Xlog.dialog(activity,
                                                    activity.getString(R.string.audo_update),
                                                    activity.getString(R.string.is_install_text_left) + newVersion
                                                            + activity.getString(R.string.is_install_text_right) + "\n"
                                                            + updateInfo,
                                                    activity.getString(R.string.sure),
                                                    activity.getString(R.string.cancel),
                                                    new Xlog.DialogOnClickListener() {
                                                        @Override
                                                        public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
                                                            // A new LoadingDialog is assigned before the
                                                            // download starts so downloadListener's progress and
                                                            // error handlers can find it.
                                                            downloadDialog = new LoadingDialog(activity);
                                                            downloadDialog.show();
                                                            UpdateTool.INSTANCE.downloadNewApk(activity, newVersion, downloadListener);
                                                        }

                                                        @Override
                                                        public void onNegativeButtonClick(DialogInterface dialogInterface, int which) {
                                                            // Declining either continues or closes the app,
                                                            // depending on how long this version has been
                                                            // declined.
                                                            checkUpdateInterval(newVersion);
                                                        }

                                                        @Override
                                                        public void onNeutralButtonClick(DialogInterface dialogInterface, int which) {
                                                        }
                                                    });
                                            return Unit.INSTANCE;
                                        }
                                    });
                                    return Unit.INSTANCE;
                                }
                            });
                        }

                        @Override
                        public void onHavePatchUpdate(int currentVersion, final int newVersion, final String patchUrl) {
                            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<UpdateCallBack>, Unit>() {
                                @Override
                                public Unit invoke(AnkoAsyncContext<UpdateCallBack> context) {
                                    final String updateInfo = UpdateTool.INSTANCE.getUpdateContent(newVersion);
                                    AsyncKt.uiThread(context, new Function1<UpdateCallBack, Unit>() {
                                        @Override
                                        public Unit invoke(UpdateCallBack it) {
                                            Xlog.dialog(activity,
                                                    activity.getString(R.string.audo_update),
                                                    activity.getString(R.string.is_install_text_left) + newVersion
                                                            + activity.getString(R.string.is_install_patch_text_right)
                                                            + "\n" + updateInfo,
                                                    activity.getString(R.string.sure),
                                                    activity.getString(R.string.cancel),
                                                    new Xlog.DialogOnClickListener() {
                                                        @Override
                                                        public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
                                                            downloadDialog = new LoadingDialog(activity);
                                                            downloadDialog.show();
                                                            // The result comes back to
                                                            // downloadListener.onSuccess with the patch type,
                                                            // which builds the full apk and installs it.
                                                            UpdateTool.INSTANCE.downloadPatch(activity, patchUrl, downloadListener);
                                                        }

                                                        @Override
                                                        public void onNegativeButtonClick(DialogInterface dialogInterface, int which) {
                                                            checkUpdateInterval(newVersion);
                                                        }

                                                        @Override
                                                        public void onNeutralButtonClick(DialogInterface dialogInterface, int which) {
                                                        }
                                                    });
                                            return Unit.INSTANCE;
                                        }
                                    });
                                    return Unit.INSTANCE;
                                }
                            });
                        }

                        @Override
                        public void onError(final int errorCode, String errorMsg) {
                            // Every error continues into the app; only the three listed codes show
                            // a toast first, and any other code shows nothing.
                            AsyncKt.uiThread(receiver, new Function1<SplashActivity, Unit>() {
                                @Override
                                public Unit invoke(SplashActivity it) {
                                    if (errorCode == UpdateTool.INSTANCE.getLoadBsPatchError()) {
                                        ToastsKt.toast(SplashActivity.this, "加载增量库异常");
                                    } else if (errorCode == UpdateTool.INSTANCE.getNetWorkError()) {
                                        ToastsKt.toast(SplashActivity.this, "网络异常");
                                    } else if (errorCode == UpdateTool.INSTANCE.getJsonParseError()) {
                                        ToastsKt.toast(SplashActivity.this, "服务器返回信息异常");
                                    }
                                    openMainActivity();
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
        }
    }

    private final void openMainActivity() {
        // The scene-transition bundle needs API 21, so older devices start the activity without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(new Intent(this, UnityMainActivity.class), ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(new Intent(this, UnityMainActivity.class));
        }
        // Closes the splash screen one second after starting the Unity activity
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    // finish is called from this background thread once the sleep ends.
                    Thread.sleep(1000L);
                    finish();
                } catch (InterruptedException e) {
                    // invoke cannot declare InterruptedException, so an interrupt during the sleep
                    // skips finish and is rethrown unchecked.
                    throw SplashActivity.<RuntimeException>sneakyThrow(e);
                }
                return Unit.INSTANCE;
            }
        });
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before setContentView adds content.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        setContentView(R.layout.activity_splash);
        // checkUpdate, and with it the whole launch, waits for the write-storage grant.
        XPermission.requestPermissions(this, new XPermission.PermissionCallback() {
            @Override
            public void onGranted() {
                checkUpdate();
            }

            @Override
            public void onDenied(List<String> list) {
                // After a denial, only the toast is shown; neither checkUpdate nor
                // openMainActivity runs, so the splash stays open.
                ToastsKt.toast(SplashActivity.this, "请给予 SD 卡写入权限");
            }
        }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on lets XPermission call the onGranted or onDenied callback given in
        // onCreate.
        XPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
