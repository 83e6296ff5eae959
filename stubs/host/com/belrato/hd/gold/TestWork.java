// Stand-in for androidx.work:work-testing (not served): WorkManager set up for tests and network control.
package com.belrato.hd.gold;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for androidx.work:work-testing (not served by the registry): WorkManagerTestInitHelper and
 * TestDriver.setAllConstraintsMet. Uses WorkManager's @RestrictTo (but public) WorkManagerImpl API.
 */
public final class TestWork {
  private TestWork() {}

  /** Like WorkManagerTestInitHelper.initializeTestWorkManager: synchronous executors, in-memory DB. */
  public static WorkManagerImpl initializeTestWorkManager(Context ctx) {
    // Returns the instance it installs, whereas
    // WorkManagerTestInitHelper.initializeTestWorkManager returns nothing.
    SynchronousExecutor sync = new SynchronousExecutor();
    Configuration config = new Configuration.Builder()
        .setMinimumLoggingLevel(Log.DEBUG)
        .setExecutor(sync)
        .setTaskExecutor(sync)
        // Robolectric leaves ApplicationInfo.processName null, so WorkManager would take the test for
        // a secondary process and its in-process scheduler would ignore every request.
        .setDefaultProcessName(ctx.getPackageName())
        .build();
    WorkManagerImpl wm = new WorkManagerImpl(ctx, config, new WorkManagerTaskExecutor(sync), /* useTestDatabase= */ true);
    WorkManagerImpl.setDelegate(wm);  // what WorkManager.getInstance() / getInstance(ctx) then return
    return wm;
  }

  /** WorkManager keeps a static singleton that Robolectric does not reset between tests. */
  public static void reset() {
    WorkManagerImpl current = WorkManagerImpl.getInstance();
    if (current != null) {
      current.getWorkDatabase().close();
    }
    WorkManagerImpl.setDelegate(null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
  }

  /**
   * Network constraint control. On API 26+ WorkManager's CONNECTED constraint needs an active network
   * that is connected AND has NET_CAPABILITY_VALIDATED; it learns of changes from network callbacks.
   */
  public static void setNetwork(Context ctx, boolean validatedUp) {
    // Unlike TestDriver.setAllConstraintsMet, which meets every constraint of one request by id,
    // this changes only the emulated network, for all work, and can also take it away.
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager scm = shadowOf(cm);
    NetworkInfo info = ShadowNetworkInfo.newInstance(
        validatedUp ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true,
        validatedUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    scm.setActiveNetworkInfo(info);
    Network net = cm.getActiveNetwork();
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (validatedUp) {
      shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    if (net != null) scm.setNetworkCapabilities(net, caps);
    for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) {
      if (net != null) cb.onCapabilitiesChanged(net, caps);
      if (!validatedUp && net != null) cb.onLost(net);
    }
  }
}
