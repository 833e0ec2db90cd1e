package com.gardavio.civitas.activity;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gardavio.civitas.DownloadService;
import com.gardavio.civitas.R;
import com.gardavio.civitas.UpdateListener;
import com.gardavio.civitas.UpdateManager;
import com.gardavio.civitas.dialog.DownloadDialog;
import com.gardavio.civitas.util.ApkInstaller;
import com.gardavio.civitas.util.PrefsHelper;
import com.gardavio.lib.util.DialogUtils;
import com.gardavio.lib.util.PermissionUtils;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;
import org.jetbrains.anko.ToastsKt;

public final class SplashActivity extends AppCompatActivity {

    private DownloadDialog downloadDialog;

    private final DownloadService.DownloadCallback downloadListener = new DownloadService.DownloadCallback() {
        @Override
        public void onProgress(float progress) {
            DialogUtils.log("进度条更新");
            DownloadDialog dialog = downloadDialog;
            if (dialog != null) {
                dialog.setProgress((int) (1000 * progress), 1000);
            }
        }

        @Override
        public void onFinish(String type, final String path) {
            if (type.equals(DownloadService.Companion.getTypeApk())) {
                ApkInstaller.install(SplashActivity.this, new File(path));
            } else if (type.equals(DownloadService.Companion.getTypePatch())) {
                final String apkPath = StringsKt.replace(path, ".patch", "_patch.apk", false);
                // Builds the new apk from the patch off the main thread, then installs it
                ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        UpdateManager.INSTANCE.mergePatch(SplashActivity.this, apkPath, path);
                        File file = new File(apkPath);
                        if (file.exists()) {
                            ApkInstaller.install(SplashActivity.this, file);
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
        }
    };

    // Lets the user skip an update for at most 30 days after first declining it
    private final void checkUpdateInterval(int version) {
        String str = version + "update";
        long lastTime = PrefsHelper.Companion.getInstance().getLong(str);
        long currentTimeMillis = System.currentTimeMillis();
        if (lastTime == 0) {
            PrefsHelper.Companion.getInstance().putLong(str, currentTimeMillis);
            openMainActivity();
        } else if ((currentTimeMillis - lastTime) / 86400000 > 30) {
            ToastsKt.toast(this, "请更新应用");
            finish();
        } else {
            openMainActivity();
        }
    }

    private final void checkUpdate() {
        if (UpdateManager.INSTANCE.getUpdateState(this) == 0) {
            openMainActivity();
        } else {
            final SplashActivity activity = this;
            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<SplashActivity>, Unit>() {
                @Override
                public Unit invoke(final AnkoAsyncContext<SplashActivity> receiver) {
                    UpdateManager.INSTANCE.checkUpdate(SplashActivity.this, new UpdateListener() {
                        @Override
                        public void onLatest() {
                            AsyncKt.uiThread(receiver, new Function1<SplashActivity, Unit>() {
                                @Override
                                public Unit invoke(SplashActivity it) {
                                    openMainActivity();
                                    return Unit.INSTANCE;
                                }
                            });
                        }

                        @Override
                        public void onUpdate(int currentVersion, final int newVersion) {
                            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<UpdateListener>, Unit>() {
                                @Override
                                public Unit invoke(AnkoAsyncContext<UpdateListener> context) {
                                    final String updateInfo = UpdateManager.INSTANCE.getUpdateInfo(newVersion);
                                    AsyncKt.uiThread(context, new Function1<UpdateListener, Unit>() {
                                        @Override
                                        public Unit invoke(UpdateListener it) {
                                            DialogUtils.showDialog(activity,
                                                    activity.getString(R.string.audo_update),
                                                    activity.getString(R.string.is_install_text_left) + newVersion
                                                            + activity.getString(R.string.is_install_text_right) + "\n"
                                                            + updateInfo,
                                                    activity.getString(R.string.sure),
                                                    activity.getString(R.string.cancel),
                                                    new DialogUtils.OnDialogClickListener() {
                                                        @Override
                                                        public void onPositiveClick(DialogInterface dialogInterface, int which) {
                                                            downloadDialog = new DownloadDialog(activity);
                                                            DownloadDialog dialog = downloadDialog;
                                                            if (dialog != null) {
                                                                dialog.show();
                                                            }
                                                            UpdateManager.INSTANCE.downloadApk(activity, newVersion, downloadListener);
                                                        }

                                                        @Override
                                                        public void onNegativeClick(DialogInterface dialogInterface, int which) {
                                                            checkUpdateInterval(newVersion);
                                                        }

                                                        @Override
                                                        public void onNeutralClick(DialogInterface dialogInterface, int which) {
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
                        public void onPatch(int currentVersion, final int newVersion, final String patchUrl) {
                            AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<UpdateListener>, Unit>() {
                                @Override
                                public Unit invoke(AnkoAsyncContext<UpdateListener> context) {
                                    final String updateInfo = UpdateManager.INSTANCE.getUpdateInfo(newVersion);
                                    AsyncKt.uiThread(context, new Function1<UpdateListener, Unit>() {
                                        @Override
                                        public Unit invoke(UpdateListener it) {
                                            DialogUtils.showDialog(activity,
                                                    activity.getString(R.string.audo_update),
                                                    activity.getString(R.string.is_install_text_left) + newVersion
                                                            + activity.getString(R.string.is_install_patch_text_right)
                                                            + "\n" + updateInfo,
                                                    activity.getString(R.string.sure),
                                                    activity.getString(R.string.cancel),
                                                    new DialogUtils.OnDialogClickListener() {
                                                        @Override
                                                        public void onPositiveClick(DialogInterface dialogInterface, int which) {
                                                            downloadDialog = new DownloadDialog(activity);
                                                            DownloadDialog dialog = downloadDialog;
                                                            if (dialog != null) {
                                                                dialog.show();
                                                            }
                                                            UpdateManager.INSTANCE.downloadPatch(activity, patchUrl, "", downloadListener);
                                                        }

                                                        @Override
                                                        public void onNegativeClick(DialogInterface dialogInterface, int which) {
                                                            checkUpdateInterval(newVersion);
                                                        }

                                                        @Override
                                                        public void onNeutralClick(DialogInterface dialogInterface, int which) {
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
                            AsyncKt.uiThread(receiver, new Function1<SplashActivity, Unit>() {
                                @Override
                                public Unit invoke(SplashActivity it) {
                                    if (errorCode == UpdateManager.INSTANCE.getPatchLibError()) {
                                        ToastsKt.toast(SplashActivity.this, "加载增量库异常");
                                    } else if (errorCode == UpdateManager.INSTANCE.getNetworkError()) {
                                        ToastsKt.toast(SplashActivity.this, "网络异常");
                                    } else if (errorCode == UpdateManager.INSTANCE.getServerError()) {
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
        if (Build.VERSION.SDK_INT >= 21) {
            startActivity(new Intent(this, UnityMainActivity.class), ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(new Intent(this, UnityMainActivity.class));
        }
        // Closes the splash screen one second after starting the Unity activity
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    Thread.sleep(1000L);
                    finish();
                } catch (InterruptedException e) {
                    throw SplashActivity.<RuntimeException>sneakyThrow(e);
                }
                return Unit.INSTANCE;
            }
        });
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 21) {
            // Window.FEATURE_CONTENT_TRANSITIONS
            getWindow().requestFeature(12);
        }
        setContentView(R.layout.activity_splash);
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                checkUpdate();
            }

            @Override
            public void onDenied(List<String> list) {
                ToastsKt.toast(SplashActivity.this, "请给予 SD 卡写入权限");
            }
        }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
