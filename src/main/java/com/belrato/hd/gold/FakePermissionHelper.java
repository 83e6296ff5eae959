/*
 * Drives a sequence of dialogs that imitate the system prompts for the contacts and phone
 * permission groups, and reports each step to native code as a stats string; the shown code only
 * records the choice and does not call the platform permission request API.
 * startFakePermissionFlow picks a path from the group number. Group 2 shows the accounts dialog
 * and then the phone dialog once each. Group 3 adds a short explanation before each dialog and a
 * long one after a first deny. Group 4 hands both over to PermissionTaskDialogFragment, and native
 * code is told when the flow completes, always through runOnGLThread.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FakePermissionHelper {

    /**
     * Held weakly so this helper does not keep a finished activity alive; getActivity() returns
     * null once the activity has been collected.
     */
    private WeakReference<Cocos2dxActivity> activityWeakReference;
    /**
     * Experiment group chosen by the caller. Only 2, 3 and 4 start a flow; any other value makes
     * startFakePermissionFlow do nothing.
     */
    private int expVar = 0;

    public FakePermissionHelper(Cocos2dxActivity activity, int exp_group) {
        activityWeakReference = new WeakReference<>(activity);
        expVar = exp_group;
    }

    private Cocos2dxActivity getActivity() {
        return activityWeakReference.get();
    }

    /**
     * Entry point and the only place the activity is checked before the first dialog; later show
     * methods dereference getActivity() directly and assume it is still alive.
     */
    public void startFakePermissionFlow() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (expVar == 2) {
                startNonRetryFlow();
            } else if (expVar == 3) {
                startRetryFlow();
            } else if (expVar == 4) {
                startTaskFlow();
            }
        }
    }

    public void startRetryFlow() {
        //Show GET_ACCOUNTS explanation
        showGetAccountsShortExplanation();
    }

    /**
     * Short accounts explanation for group 3. String.format puts the coloured ALLOW markup into
     * the resource text's placeholder, and Html.fromHtml renders it. OK opens the accounts dialog
     * with retry true, so a first deny leads to the long explanation. Not cancelable, so OK is the
     * only way on.
     */
    public void showGetAccountsShortExplanation() {
        //Show get accts explanation dialog
        String allowSpecialText = "<font color='#5F9EA0'><b>ALLOW</b></font>";
        String sourceString = String.format(getActivity().getResources().getString(R.string.get_accounts_short_expl), allowSpecialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setMessage(Html.fromHtml(sourceString)
        )
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showGetAccountsPermDialog(true);
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The short and long explanations log the same key, so both views are counted together.
        logStats("exp_acc_var3");
    }

    /**
     * Shown after a first accounts deny. It reopens the dialog with retry false, so a second deny
     * moves on to the phone step instead of looping.
     */
    public void showGetAccountsLongExplanation() {
        //Show get accts explanation dialog
        String allowSpecialText = "<font color='#5F9EA0'><b>ALLOW</b></font>";
        String sourceString = String.format(getActivity().getResources().getString(R.string.get_accounts_long_expl), allowSpecialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setMessage(Html.fromHtml(sourceString)
        )
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showGetAccountsPermDialog(false);
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        logStats("exp_acc_var3");
    }

    /**
     * Phone counterpart of the short accounts explanation; OK opens the phone dialog with retry
     * true.
     */
    public void showReadPhoneShortExplanation() {
        //Show the explanation dialog for read phone
        String allowSpecialText = "<font color='#5F9EA0'><b>ALLOW</b></font>";
        String sourceString = String.format(getActivity().getResources().getString(R.string.read_phone_short_expl), allowSpecialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setMessage(Html.fromHtml(sourceString)
        )
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showReadPhonePermDialog(true);
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        logStats("exp_status_var3");
    }

    /**
     * Shown after a first phone deny. Retry false means the next answer, either way, ends the
     * flow.
     */
    public void showReadPhoneLongExplanation() {
        //Show the explanation dialog for read phone
        String allowSpecialText = "<font color='#5F9EA0'><b>ALLOW</b></font>";
        String sourceString = String.format(getActivity().getResources().getString(R.string.read_phone_long_expl), allowSpecialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setMessage(Html.fromHtml(sourceString)
        )
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showReadPhonePermDialog(false);
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        logStats("exp_status_var3");
    }

    /**
     * Removing any fragment with the same tag keeps a single copy on screen if this runs twice,
     * and addToBackStack lets back navigation pop it. After the answer is logged, a deny with
     * retry shows the long explanation. Otherwise group 3 goes to the short phone explanation and
     * other groups go straight to the phone dialog without retry.
     */
    public void showGetAccountsPermDialog(final boolean retry) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle bundle = new Bundle();
        bundle.putCharSequence(PermissionDialogFragment.PERM_GROUP_ARG_KEY, Manifest.permission_group.CONTACTS);
        PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.setPermissionDialogListener(new PermissionDialogFragment.PermissionDialogListener() {
            @Override
            public void onPermissionResult(boolean granted) {
                // For example, group 3 denying logs "tpg_get_acc_var3_deny", and group 2 allowing
                // logs "tpg_get_acc_var2_allow".
                logStats("tpg_get_acc_var" + expVar + (granted ? "_allow" : "_deny"));

                if (!granted && retry) {
                    showGetAccountsLongExplanation();
                } else {
                    if (expVar == 3) {
                        showReadPhoneShortExplanation();
                    } else {
                        showReadPhonePermDialog(false);
                    }
                }
            }
        });
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialogFragment.show(ft, PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG);
        // Logged when the dialog is shown, separately from the answer key logged by the listener.
        logStats("get_acc_var" + expVar);
    }

    /**
     * Last step of groups 2 and 3. A deny with retry shows the long phone explanation; any other
     * answer tells native code the flow completed.
     */
    public void showReadPhonePermDialog(final boolean retry) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle bundle = new Bundle();
        bundle.putCharSequence(PermissionDialogFragment.PERM_GROUP_ARG_KEY, Manifest.permission_group.PHONE);
        PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.setPermissionDialogListener(new PermissionDialogFragment.PermissionDialogListener() {
            @Override
            public void onPermissionResult(boolean granted) {
                logStats("tpg_get_status_var" + expVar + (granted ? "_allow" : "_deny"));

                if (!granted && retry) {
                    showReadPhoneLongExplanation();
                } else {
                    // Checked again because the user answers later, by which time the activity may
                    // be finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeOnFakePermFlowCompleted();
                            }
                        });
                    }
                }
            }
        });
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialogFragment.show(ft, PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG);
        logStats("get_status_var" + expVar);
    }

    public void startNonRetryFlow() {
        //Show the dialog for GET_ACCOUNTS permission
        showGetAccountsPermDialog(false);
    }

    /**
     * Group 4 uses one dialog that holds both tasks. The listener only logs and forwards
     * completion; which answers end the flow is decided inside PermissionTaskDialogFragment.
     */
    public void startTaskFlow() {
        //Show permission task dialog
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(PermissionTaskDialogFragment.PERM_TASK_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        PermissionTaskDialogFragment dialogFragment = new PermissionTaskDialogFragment();
        dialogFragment.setResultListener(new PermissionTaskDialogFragment.PermTaskDialogResultListener() {
            @Override
            public void onTaskClicked(PermissionTaskDialogFragment.PERM_TASK_TYPE permTaskType, boolean previouslyDenied) {
                // previouslyDenied reflects earlier denies on that task. For example, a first tap
                // on the accounts row logs "tpg_taskflow_acc_var4_allow", and a tap after a deny
                // logs "tpg_taskflow_acc_var4_n".
                logStats("tpg_taskflow_" + (permTaskType == PermissionTaskDialogFragment.PERM_TASK_TYPE.GET_ACCOUNTS_TASK ?
                        "acc" : "status") + "_var4_" + (previouslyDenied ? "n" : "allow"));
            }

            @Override
            public void onTaskFlowCompleted() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnFakePermFlowCompleted();
                        }
                    });
                }
            }

            @Override
            public void onPermissionResult(PermissionDialogFragment.PERM_TYPE permType, boolean granted) {
                // Uses the same key format as the sequential flows, for example
                // "tpg_get_status_var4_deny".
                logStats((permType == PermissionDialogFragment.PERM_TYPE.GET_ACC_PERM ? "tpg_get_acc" : "tpg_get_status")
                        + "_var" + expVar + (granted ? "_allow" : "_deny"));
            }
        });
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialogFragment.show(ft, PermissionTaskDialogFragment.PERM_TASK_DIALOG);
        logStats("permission_var4");
    }

    /**
     * Native sink for the stats keys; it is reached only through logStats, so it runs on the GL
     * thread.
     */
    private native void nativeLogFakePermStats(String stats);

    /**
     * Posts the string to native code on the GL thread, and drops it without notice if the
     * activity is null or finishing.
     */
    public void logStats(final String stats) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeLogFakePermStats(stats);
                }
            });
        }
    }

    /**
     * Native callback signalling that the flow finished; both callers post it to the GL thread.
     */
    private native void nativeOnFakePermFlowCompleted();

}
