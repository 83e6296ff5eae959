/*
 * Static helpers around Android's PackageManager, ActivityManager and AppWidgetManager: they open
 * the system install and uninstall screens, check whether a package is present and at what
 * version, list installed packages and widget providers, look for odex files, tell whether this
 * app is in the foreground, and query installers and default handlers. Most methods keep no state
 * and turn failures into a fallback value. getInstalledPackages is the exception: it shares a
 * cached package list, a call-history buffer and the last call time across calls, and it is
 * synchronized so these stay consistent. On failure it hands the history to
 * statsPackageManagerError, which attaches it only the first time.
 */
package com.talnero.common.utils.apk;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talnero.common.appertizers.Assert;
import com.talnero.common.appertizers.Logger;
import com.talnero.common.fs.FileUtils;
import com.talnero.common.fs.SFile;
import com.talnero.common.lang.DynamicValue;
import com.talnero.common.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PackageUtils {

    private static final String TAG = "PackageUtils";

    private static final String SEN_ERR_ABOUT_PCK_MANAGER = "ERR_AboutPackageManager";

    private PackageUtils() {
    }

    /**
     * Package names checked by isInQuietInstall; membership is an exact, case-sensitive equals
     * match.
     */
    private static List<String> mInstallingPkgs = new ArrayList<String>();

    public static boolean isInQuietInstall(String pkg) {
        return mInstallingPkgs.contains(pkg);
    }

    /**
     * getAppStatus returns the literals 0, 1 and 2, which equal UNINSTALL, INSTALLED and
     * NEED_UPGRADE, so changing these values breaks that match.
     */
    public static final int APP_STATUS_UNINSTALL = 0;

    public static final int APP_STATUS_INSTALLED = 1;

    public static final int APP_STATUS_NEED_UPGRADE = 2;

    public static final int APP_STATUS_INSTALLING = 3;

    public static final int APP_STATUS_INSTALL_FAILED = 4;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer. From N on, the grant
     * flags let the installer open a content Uri it has no permission of its own for.
     * startActivity is not guarded, so a missing handler throws to the caller.
     */
    public static void installPackage(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);

    }

    /**
     * Any failure, such as no activity handling ACTION_DELETE, is swallowed, so the call silently
     * does nothing.
     */
    public static void uninstallPackage(Context context, String packageName) {

        try {
            Uri packageUri = Uri.parse("package:" + packageName);
            context.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The installed versionCode is compared with localVersion. For example, installed 12 and local
     * 10 gives 1, local 15 gives 2, and an absent package gives 0.
     */
    public static int getAppStatus(Context context, String appId, int localVersion) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appId, 0);

            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }

        return versionCode >= localVersion ? 1 : 2;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, which becomes false.
     */
    public static boolean isAppInstalled(Context context, String appId) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Cached result of unfiltered getInstalledPackages calls. The third argument is 15 * 60 * 1000
     * = 900,000 ms, fifteen minutes, and isNeedUpdate is checked before the cache is reused.
     */
    private static DynamicValue sLastInstalledPkgs = new DynamicValue(new ArrayList<PackageInfo>(), true, 15 * 60 * 1000);
    /**
     * Each call appends "from-interval " here, and the buffer is cleared only after a failure.
     */
    private static StringBuilder sGetInstalledHistory = new StringBuilder();
    /**
     * Set after the first failure, so the history is attached to an error report only once.
     */
    private static boolean sCollectedGetInstalledErr = false;
    /**
     * Millisecond time of the previous call; 0 means there has been no call yet.
     */
    private static long sLastGetInstalledHistoryTime = 0;

    public static synchronized List<PackageInfo> getInstalledPackages(Context context, int flags, String from) {
        return getInstalledPackages(context, flags, from, false);
    }

    public static synchronized List<PackageInfo> getInstalledPackages(Context context, int flags, String from, boolean reload) {
        try {

            // Interval in whole seconds since the previous call, or 0 on the first call. For
            // example, a previous call at 1,000,000 ms and now 1,045,500 ms gives 45, and
            // "launcher-45 " is appended.
            long lastGetInstalledHistory = sLastGetInstalledHistoryTime;
            sLastGetInstalledHistoryTime = System.currentTimeMillis();

            long interval = 0;
            if (lastGetInstalledHistory != 0) {
                interval = (sLastGetInstalledHistoryTime - lastGetInstalledHistory) / 1000;
            }
            sGetInstalledHistory.append(from + "-" + interval + " ");

            // Only flags == 0 results are cached, because other flags change what each PackageInfo
            // holds; reload forces a fresh query even when the cache is still valid.
            if (flags == 0 && !sLastInstalledPkgs.isNeedUpdate() && !reload) {
                return (List<PackageInfo>) sLastInstalledPkgs.getObjectValue();
            } else {
                List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(flags);
                // A null result is returned but never cached, so the earlier list stays available.
                if (flags == 0 && infos != null) {
                    sLastInstalledPkgs.updateValue(infos);
                }
                return infos;
            }
        } catch (Throwable e) {
            // After reporting, the history starts over. flags 0 falls back to the last cached
            // list, which is empty before any success; other flags get a new empty list.
            statsPackageManagerError(e.getMessage());
            sGetInstalledHistory = new StringBuilder();
            return flags == 0 ? (List<PackageInfo>) sLastInstalledPkgs.getObjectValue() : new ArrayList<PackageInfo>();
        }
    }

    /**
     * One entry per provider, so a package with several widget providers appears several times.
     */
    public static List<String> listWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgetInfos = appWidgetManager.getInstalledProviders();

        List<String> ids = new ArrayList<String>();
        Iterator<AppWidgetProviderInfo> it = widgetInfos.iterator();
        while (it.hasNext()) {
            AppWidgetProviderInfo info = it.next();
            ids.add(info.provider.getPackageName());
        }

        return ids;
    }

    /**
     * The sibling path replaces every ".apk" occurrence, e.g. /data/app/x-1/base.apk becomes
     * /data/app/x-1/base.odex. Otherwise ABI subfolders of the parent are tried, e.g.
     * /data/app/x-1/arm64/base.odex, but only when the parent path contains FileUtils.getBaseName
     * of the apk path.
     */
    public static boolean odexFileExist(String apkPath) {
        SFile file = SFile.create(apkPath.replace(".apk", ".odex"));
        if (file != null && file.exists()) {
            return true;
        }
        String[] subFiles = new String[]{"/arm/", "/arm64/", "/x86/", "/x86_64/"};
        SFile apkFile = SFile.create(apkPath);
        file = apkFile.getParent();
        if (!file.getAbsolutePath().contains(FileUtils.getBaseName(apkPath))) {
            return false;
        }
        if (file != null && file.exists()) {
            for (String sub : subFiles) {
                SFile file1 = SFile.create(file.getAbsolutePath() + sub + apkFile.getName().replace(".apk", ".odex"));
                if (file1 != null && file1.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int RUN_STATUS_FAILED = -1;
    public static final int RUN_STATUS_BACKGROUND = 0;
    public static final int RUN_STATUS_FOREGROUND = 1;

    /**
     * Any exception, including a null context caught by Assert, yields RUN_STATUS_FAILED.
     */
    public static int getAppRunningStatus(Context context) {
        try {
            Assert.notNull(context);

            final String ownPackageName = context.getPackageName();
            final android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Up to API 19, the top activity of the single most recent task decides, compared
            // case-insensitively with this package name.
            if (android.os.Build.VERSION.SDK_INT <= 19) {
                List<android.app.ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
                if (taskInfos != null && !taskInfos.isEmpty()
                        && ownPackageName.equalsIgnoreCase(taskInfos.get(0).topActivity.getPackageName())) {
                    return RUN_STATUS_FOREGROUND;
                }
            } else {

                // Later releases use the non-public processState field, read by reflection; if it
                // cannot be found, the status is reported as failed rather than guessed.
                Field field = null;
                try {
                    field = android.app.ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (Exception e) {
                    Logger.e(TAG, "getField processState exception", e);
                }
                if (field == null) {
                    return RUN_STATUS_FAILED;
                }

                final List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses != null && !appProcesses.isEmpty()) {
                    for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        // The first process that is both IMPORTANCE_FOREGROUND and in state 2
                        // decides the result. Only an exact process-name match counts, so a
                        // process named with a ":suffix" reports background.
                        if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            Integer procState = null;
                            try {
                                procState = field.getInt(appProcess);
                            } catch (Exception e) {
                                // Ignored
                            }
                            if (procState != null && procState == 2) { //PROCESS_STATE_TOP = 2
                                return TextUtils.equals(appProcess.processName, ownPackageName) ? RUN_STATUS_FOREGROUND : RUN_STATUS_BACKGROUND;
                            }
                        }
                    }
                } else {
                    // An empty process list, and a scan with no top process, both count as
                    // background.
                    return RUN_STATUS_BACKGROUND;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "getAppRunningStatus failed!", e);
            return RUN_STATUS_FAILED;
        }
        // Reached when the top task belongs to another app or no process matched.
        return RUN_STATUS_BACKGROUND;
    }


    /**
     * History is attached only on the first call; later calls store null under "history". Any
     * failure here is swallowed so the caller's fallback path still runs.
     */
    private static void statsPackageManagerError(String err) {
        try {
            Map<String, String> keyValues = new LinkedHashMap<String, String>();
            keyValues.put("error", err);
            if (!sCollectedGetInstalledErr) {
                keyValues.put("history", sGetInstalledHistory.toString().trim());
                sCollectedGetInstalledErr = true;
            } else {
                keyValues.put("history", null);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Only an installer name exactly equal to com.android.vending counts. Exceptions, for example
     * an unknown package, give false.
     */
    public static boolean isInstallFromGP(final Context context, final String pkg) {
        try {
            String installerPackageName = context.getPackageManager()
                    .getInstallerPackageName(pkg);
            if (Utils.isNotEmpty(installerPackageName) && installerPackageName.equals("com.android.vending")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Activities able to VIEW the path as the given type. The method returns null on exception but
     * possibly an empty list when nothing matches, so callers must handle both.
     */
    public static List<ResolveInfo> getAppListByType(final Context context, final String path, final String type, final int flag) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(path), type);
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, flag);
            return infos;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDefaultOpenApp(Context context, String pgkName, String action, String mimeType) {
        IntentFilter intentFilter = new IntentFilter(action);
        try {
            // On a malformed type the filter keeps no data type and the query goes on.
            intentFilter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        List<IntentFilter> filters = new ArrayList<>();
        filters.add(intentFilter);

        List<ComponentName> activityNames = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        // The preferred activities of pgkName are written into activityNames, and their filters
        // are appended to filters after the ones already there.
        int preAdded = filters.size();
        packageManager.getPreferredActivities(filters, activityNames, pgkName);
        try {
            for (int i = 0; i < activityNames.size(); i++) {
                // A null pgkName never matches, so the result is false.
                if (pgkName != null && pgkName.equals(activityNames.get(i).getPackageName())) {
                    // Activity i pairs with the i-th appended filter. Any exception while
                    // matching yields false.
                    IntentFilter filter = filters.get(preAdded + i);
                    for (int j = 0; j < filter.countDataTypes(); j++) {
                        // A substring match, so a mimeType of "image" matches a filter type of
                        // "image/jpeg", and "image/png" matches "image/png".
                        if (filter.getDataType(j).contains(mimeType)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public static final int INSTALL_SUCCESS = 0;
    public static final int INSTALL_FAILED_UNEXPECTED_EXCEPTION = 1;
    public static final int INSTALL_FAILED_CONTAINER_ERROR = 2;
    public static final int INSTALL_FAILED_PACKAGE_UPDATE_ERROR = 3;
    public static final int INSTALL_FAILED_PACKAGE_INVALID = 4;
    public static final int INSTALL_FAILED_PACKAGE_CONTENT_ERROR = 5;
    public static final int INSTALL_FAILED_PACKAGE_CERTIFICATE_ERROR = 6;
    public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = 7;
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 8;
    public static final int INSTALL_FAILED_UID_CHANGED = 9;

    /**
     * Negative, and so distinct from the 0 to 9 install result codes above.
     */
    public static final int INSTALL_PERMISSION_INVALID = -1;
    /**
     * Receiver class for install-completed broadcasts; it must be set before createDefaultIntent,
     * which dereferences it.
     */
    public static Class mTargetClass;
    public static final String ACTION_DYNAMIC_APP_INSTALL = "com.talnero.package.action.install_completed";

    /**
     * True from API 21, Lollipop, onward.
     */
    public static boolean isSupportDynamicApp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * An explicit broadcast to mTargetClass in this package. seq is the request code, so different
     * seq values yield distinct PendingIntents instead of reusing one.
     */
    private static IntentSender createDefaultIntent(Context context, int seq) {
        Intent intent = new Intent(ACTION_DYNAMIC_APP_INSTALL);
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context.getPackageName(), mTargetClass.getName()));
        PendingIntent pi = PendingIntent.getBroadcast(context, seq, intent, 0);
        return pi.getIntentSender();
    }
}
