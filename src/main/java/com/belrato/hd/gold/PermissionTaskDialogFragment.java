/*
 * One dialog lists two tasks, accounts and phone, and each opens a PermissionDialogFragment when
 * its row or allow button is tapped. Four flags shared by the two click listeners track answers:
 * an answered flag and a granted flag per task. Granting both closes the dialog at once. Once both
 * tasks have any answer, a Continue button appears and closing is left to the user. Every tap and
 * answer goes to resultListener, which must be set before use because it is called without a null
 * check.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PermissionTaskDialogFragment extends DialogFragment {

    public static final String PERM_TASK_DIALOG = "perm_task_dialog";
    /**
     * Created in the constructor so they exist when onCreateView attaches each to both the row and
     * the button of its task; each one keeps its own deny flag across taps.
     */
    private GetAccountsOnClickListener getAccountsOnClickListener;
    private ReadPhoneStateOnClickListener readPhoneStateOnClickListener;
    private Button accntsAllowBtn, readPhoneAllowBtn, continueButton;
    private RelativeLayout accntsLayout, readPhoneLayout;
    private PermTaskDialogResultListener resultListener;
    /**
     * The ActionTaken flags become true on a task's first answer and decide when Continue appears.
     * The Granted flags become true on a grant, are never reset, and decide the automatic finish.
     */
    private boolean getAccntsActionTaken = false, readPhoneActionTaken = false,
            getAccntsPermGranted = false, readPhonePermGranted = false;

    public PermissionTaskDialogFragment() {
        super();
        getAccountsOnClickListener = new GetAccountsOnClickListener();
        readPhoneStateOnClickListener = new ReadPhoneStateOnClickListener();
    }

    public void setResultListener(PermTaskDialogResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_task_dialog, container, false);
        String allowSpecialText = "<font color='#5F9EA0'><b>ALLOW</b></font>";
        String sourceString = String.format(getResources().getString(R.string.fake_perm_task_expl), allowSpecialText);
        TextView fakePermTaskExplTV = view.findViewById(R.id.fakePermTaskExpl);
        fakePermTaskExplTV.setText(Html.fromHtml(sourceString));

        accntsAllowBtn = view.findViewById(R.id.accntsAllowButton);
        accntsAllowBtn.setOnClickListener(getAccountsOnClickListener);
        accntsLayout = view.findViewById(R.id.getAccntsRelativeLayout);
        accntsLayout.setOnClickListener(getAccountsOnClickListener);
        readPhoneAllowBtn = view.findViewById(R.id.readPhoneAllowBtn);
        readPhoneAllowBtn.setOnClickListener(readPhoneStateOnClickListener);
        readPhoneLayout = view.findViewById(R.id.readPhoneRelativeLayout);
        readPhoneLayout.setOnClickListener(readPhoneStateOnClickListener);

        continueButton = view.findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTaskFlow();
            }
        });
        // Kept hidden and disabled until both tasks have been answered.
        continueButton.setEnabled(false);
        continueButton.setVisibility(View.GONE);

        setCancelable(false);
        return view;
    }

    /**
     * Both ways of finishing, the automatic one and the Continue button, go through here: it
     * dismisses via getDialog() and then reports completion.
     */
    private void finishTaskFlow() {
        getDialog().dismiss();
        resultListener.onTaskFlowCompleted();
    }

    public interface PermTaskDialogResultListener {
        public void onTaskClicked(PERM_TASK_TYPE permTaskType, boolean previouslyDenied);

        public void onPermissionResult(PermissionDialogFragment.PERM_TYPE permType, boolean granted);

        public void onTaskFlowCompleted();
    }

    /**
     * Phone task listener. A grant disables the row and hides the button, so the task cannot be
     * reopened. After a deny only the row stays usable, so the user can retry.
     */
    private class ReadPhoneStateOnClickListener implements View.OnClickListener {
        /**
         * Set on the first deny and never cleared, so it is passed as previouslyDenied on every
         * later tap.
         */
        private boolean denyClicked;

        public ReadPhoneStateOnClickListener() {
            denyClicked = false;
        }

        @Override
        public void onClick(View v) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle bundle = new Bundle();
            bundle.putCharSequence(PermissionDialogFragment.PERM_GROUP_ARG_KEY, Manifest.permission_group.PHONE);
            PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
            dialogFragment.setArguments(bundle);
            dialogFragment.setPermissionDialogListener(
                    new PermissionDialogFragment.PermissionDialogListener() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            // The button is hidden on any answer, so after a deny the row is the
                            // only way back into the prompt.
                            readPhoneAllowBtn.setVisibility(View.GONE);
                            readPhoneActionTaken = true;
                            resultListener.onPermissionResult(PermissionDialogFragment.PERM_TYPE.READ_PHONE_PERM, granted);
                            if (granted) {
                                readPhonePermGranted = true;
                                readPhoneAllowBtn.setEnabled(false);
                                readPhoneAllowBtn.setVisibility(View.GONE);
                                readPhoneLayout.setEnabled(false);
                                readPhoneLayout.findViewById(R.id.phoneAcceptedMarker).setVisibility(View.VISIBLE);
                                readPhoneLayout.findViewById(R.id.phoneDenyText).setVisibility(View.GONE);
                                readPhoneLayout.findViewById(R.id.phoneDeclinedMarker).setVisibility(View.GONE);
                                // Finishes only when accounts was also granted; for example,
                                // accounts granted and then phone granted closes the dialog here.
                                if (getAccntsPermGranted) {
                                    finishTaskFlow();
                                }
                            } else {
                                denyClicked = true;
                                readPhoneLayout.findViewById(R.id.phoneDenyText).setVisibility(View.VISIBLE);
                                readPhoneLayout.findViewById(R.id.phoneDeclinedMarker).setVisibility(View.VISIBLE);
                            }
                            // For example, accounts denied and then phone denied shows Continue.
                            // If phone is later retried and granted, no automatic finish happens
                            // because accounts was not granted, and Continue stays.
                            if (getAccntsActionTaken) {
                                //Give finish button
                                continueButton.setVisibility(View.VISIBLE);
                                continueButton.setEnabled(true);
                            }
                        }
                    }
            );
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialogFragment.show(ft, PermissionDialogFragment.READ_PHONE_STATE_PERM_DIALOG);
            // Reported right after showing the prompt, with the deny state from before this
            // prompt's answer.
            resultListener.onTaskClicked(PERM_TASK_TYPE.READ_PHONE_STATE_TASK, denyClicked);
        }
    }

    /**
     * Accounts task listener; it follows the same rules as the phone listener with the two sets of
     * flags swapped.
     */
    private class GetAccountsOnClickListener implements View.OnClickListener {
        private boolean denyClicked;

        public GetAccountsOnClickListener() {
            denyClicked = false;
        }

        @Override
        public void onClick(View v) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle bundle = new Bundle();
            bundle.putCharSequence(PermissionDialogFragment.PERM_GROUP_ARG_KEY, Manifest.permission_group.CONTACTS);
            PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
            dialogFragment.setArguments(bundle);
            dialogFragment.setPermissionDialogListener(
                    new PermissionDialogFragment.PermissionDialogListener() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            accntsAllowBtn.setVisibility(View.GONE);
                            getAccntsActionTaken = true;
                            resultListener.onPermissionResult(PermissionDialogFragment.PERM_TYPE.GET_ACC_PERM, granted);
                            if (granted) {
                                getAccntsPermGranted = true;
                                accntsAllowBtn.setEnabled(false);
                                accntsAllowBtn.setVisibility(View.GONE);
                                accntsLayout.setEnabled(false);
                                accntsLayout.findViewById(R.id.accntsAcceptedMarker).setVisibility(View.VISIBLE);
                                accntsLayout.findViewById(R.id.accntsDenyText).setVisibility(View.GONE);
                                accntsLayout.findViewById(R.id.accntsDeclinedMarker).setVisibility(View.GONE);
                                // Finishes only when phone was also granted; otherwise the
                                // Continue check below decides what the user sees.
                                if (readPhonePermGranted) {
                                    finishTaskFlow();
                                }
                            } else {
                                denyClicked = true;
                                accntsLayout.findViewById(R.id.accntsDenyText).setVisibility(View.VISIBLE);
                                accntsLayout.findViewById(R.id.accntsDeclinedMarker).setVisibility(View.VISIBLE);
                            }
                            // Continue appears once phone has had any answer, whether that answer
                            // was a grant or a deny.
                            if (readPhoneActionTaken) {
                                //Give finish button
                                continueButton.setVisibility(View.VISIBLE);
                                continueButton.setEnabled(true);
                            }
                        }
                    }
            );
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialogFragment.show(ft, PermissionDialogFragment.GET_ACCOUNT_PERM_DIALOG);
            // Reported right after showing the prompt, with the deny state from before this
            // prompt's answer.
            resultListener.onTaskClicked(PERM_TASK_TYPE.GET_ACCOUNTS_TASK, denyClicked);
        }
    }

    /**
     * Identifies which row was tapped in onTaskClicked; the helper maps it to "acc" or "status" in
     * its log key.
     */
    public enum PERM_TASK_TYPE {
        GET_ACCOUNTS_TASK,
        READ_PHONE_STATE_TASK
    }
}
