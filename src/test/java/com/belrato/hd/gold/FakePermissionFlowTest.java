/*
 * Walks the fake permission flow by tapping the dialogs it shows. The calls recorded in
 * NativeGame.calls are compared with the expected sequence. gold.startFakePermissionFlow takes the
 * group number. Group 1 makes no call, group 2 asks for accounts then phone state once each, and
 * group 3 puts an explanation before each prompt and asks a denied permission once more. Group 4
 * shows a task list from which each prompt is opened and retried. Every step idles the main looper
 * so fragments and dialogs exist before they are looked up.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PermissionGroupInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FakePermissionFlowTest {
    private gold activity;

    @Before
    public void setUp() throws InterruptedException {
        activity = Robolectric.buildActivity(gold.class).setup().get();
        // The start reports the identifiers from a thread of its own: let that land first.
        for (int i = 0; i < 200 && !NativeGame.calls.toString().contains("nativeUpdateIdentifiers"); i++) {
            // Waits at most 200 rounds of 25 ms, about five seconds, idling between sleeps so
            // posted work runs.
            Thread.sleep(25);
            idle();
        }
        // Cleared so each test sees only the calls its own flow makes.
        NativeGame.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String tag) {
        idle();
        // If no fragment has that tag, this throws a NullPointerException and the test fails at
        // the lookup.
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    private void answer(String tag, boolean allow) {
        click(view(tag), allow ? R.id.allowButton : R.id.denyButton);
    }

    /** Taps OK on the explanation shown last, whose text carries the formatted ALLOW. */
    private void explanationOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // A leftover % would mean the format arguments were not applied.
        assertTrue(message, message.contains("ALLOW") && !message.contains("%"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The game's expected calls: each stat, and "done" for the completion. */
    private static List<String> game(String... stats) {
        List<String> calls = new ArrayList<>();
        for (String stat : stats) {
            // Calls are recorded as the method name with its arguments in brackets, so completion
            // has empty brackets.
            calls.add(stat.equals("done") ? "nativeOnFakePermFlowCompleted[]" : "nativeLogFakePermStats[" + stat + "]");
        }
        return calls;
    }

    @Test
    public void groupTwoAsksAccountsThenPhoneOnceEach() {
        // Group 1 makes no call into the game.
        gold.startFakePermissionFlow(1);
        idle();
        assertTrue(NativeGame.calls.isEmpty());

        // Registers a CONTACTS permission group with the shadow package manager, giving the
        // account prompt group info to build its text from.
        PermissionGroupInfo contacts = new PermissionGroupInfo();
        contacts.name = Manifest.permission_group.CONTACTS;
        contacts.nonLocalizedDescription = "";
        shadowOf(activity.getPackageManager()).addPermissionGroupInfo(contacts);
        gold.startFakePermissionFlow(2);
        View prompt = view(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG);
        assertEquals("Allow Gold to access your contacts?",
                ((TextView) prompt.findViewById(R.id.permissionText)).getText().toString());
        click(prompt, R.id.denyButton);
        answer(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG, false);
        // Each prompt logs get_..._var2 when shown and tpg_..._deny when denied, and then the flow
        // completes.
        assertEquals(game("get_acc_var2", "tpg_get_acc_var2_deny", "get_status_var2", "tpg_get_status_var2_deny", "done"),
                NativeGame.calls);
    }

    @Test
    public void groupThreeExplainsEachPromptAndRetriesOnceAfterADeny() {
        gold.startFakePermissionFlow(3);
        idle();
        // Explanation first, then the prompt. After the second account denial, the flow moves on
        // to phone state.
        explanationOk();
        answer(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG, false);
        explanationOk();
        answer(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG, false);
        explanationOk();
        answer(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG, false);
        explanationOk();
        // Phone state is allowed on its second round. Every round logs exp_, get_ and tpg_ stats
        // in that order.
        answer(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG, true);
        assertEquals(game("exp_acc_var3", "get_acc_var3", "tpg_get_acc_var3_deny", "exp_acc_var3", "get_acc_var3",
                "tpg_get_acc_var3_deny", "exp_status_var3", "get_status_var3", "tpg_get_status_var3_deny",
                "exp_status_var3", "get_status_var3", "tpg_get_status_var3_allow", "done"), NativeGame.calls);
    }

    @Test
    public void groupFourTaskListRetriesADeniedTaskAndContinuesOnceBothAreAnswered() {
        gold.startFakePermissionFlow(4);
        View tasks = view(PermissionTaskDialogFragment.PERM_TASK_DIALOG);
        // The account row's allow button opens the account prompt, logging
        // tpg_taskflow_acc_var4_allow.
        click(tasks, R.id.accntsAllowButton);
        answer(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG, false);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.accntsDenyText).getVisibility());
        // Tapping the row of a denied task reopens its prompt, and this time it logs
        // tpg_taskflow_acc_var4_n.
        click(tasks, R.id.getAccntsRelativeLayout);
        answer(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG, true);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.accntsAcceptedMarker).getVisibility());
        // Continue stays hidden while phone state is unanswered.
        assertEquals(View.GONE, tasks.findViewById(R.id.continueBtn).getVisibility());

        click(tasks, R.id.readPhoneAllowBtn);
        answer(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG, false);
        // Once both are answered but one is denied, the flow does not finish by itself; only the
        // continue button ends it.
        assertFalse(NativeGame.calls.contains("nativeOnFakePermFlowCompleted[]"));
        click(tasks, R.id.continueBtn);
        assertEquals(game("permission_var4", "tpg_taskflow_acc_var4_allow", "tpg_get_acc_var4_deny",
                "tpg_taskflow_acc_var4_n", "tpg_get_acc_var4_allow", "tpg_taskflow_status_var4_allow",
                "tpg_get_status_var4_deny", "done"), NativeGame.calls);
    }

    @Test
    public void groupFourTaskListFinishesByItselfWhenBothAreGranted() {
        gold.startFakePermissionFlow(4);
        View tasks = view(PermissionTaskDialogFragment.PERM_TASK_DIALOG);
        click(tasks, R.id.readPhoneAllowBtn);
        answer(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG, true);
        click(tasks, R.id.accntsAllowButton);
        answer(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG, true);
        // With both granted, completion is the last call and the task list fragment is gone,
        // without any continue tap.
        assertEquals("nativeOnFakePermFlowCompleted[]", NativeGame.calls.get(NativeGame.calls.size() - 1));
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionTaskDialogFragment.PERM_TASK_DIALOG));
    }
}
