/*
 * Builds the app's dialogs: plain alert, continue and progress builders, stop-streaming
 * confirmations, a prompt that routes to account settings, profile and login fragments, and the
 * moderation and report flows. The moderation flows chain together. createAdminDialog shows a list
 * of labels, such as those from getAdminOptions, and opens b(Context,String) for moderator
 * messages, createReportDialog for flags, or a(...) for ban, kill and enable actions. When the
 * chosen reason is "OTHER" or "Send custom message", a free-text dialog inflated from
 * dialog_flag_input replaces the list. Each path ends in a ServiceClient call that carries
 * StreamApiCallbacks' authorization header, and the instance methods report cancels and clip flags
 * through the shared flagListener.
 */
package com.melrator.stream.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.ChatMessageInput;
import com.melrator.stream.Model.Flag;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.callback2.StatusCallback;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class DialogHelper {
    public static final String[] SHARE_OPTIONS = new String[]{"Facebook", "Twitter", "Copy to clipboard"};
    /**
     * Gets onStatusCleared from the Cancel buttons of the admin, action and report dialogs and of
     * the free-text report dialog. It gets onStatusMessage with the clip id after a reel clip is
     * flagged. The field is package-private, so classes in this package can also assign it without
     * setFlagListener.
     */
    StatusCallback flagListener;

    /**
     * Returns the builder unshown, so callers can add more buttons or call create or show
     * themselves. Pressing "OK" passes DialogInterface.BUTTON_NEUTRAL as which to listener, and
     * the dialog dismisses itself after the click.
     */
    public static AlertDialog.Builder createAlertDialog(Context context, String title, String body, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setNeutralButton("OK", listener);

        return alert;
    }

    /**
     * Same as createAlertDialog, except the caller chooses the text of the neutral button.
     */
    public static AlertDialog.Builder createAlertDialogWithButton(Context context, String title, String body, String okBtnText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setNeutralButton(okBtnText, listener);

        return alert;
    }

    /**
     * Continue and Cancel share one listener, so it must branch on which: BUTTON_POSITIVE for
     * Continue and BUTTON_NEGATIVE for Cancel.
     */
    public static AlertDialog.Builder createContinueDialog(Context context, String title, String body, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setPositiveButton("Continue", listener);
        alert.setNegativeButton("Cancel", listener);
        return alert;
    }

    /**
     * Both buttons go to openActivity, so it should only open the user search when which is
     * BUTTON_POSITIVE; otherwise Cancel would open it as well.
     */
    public static AlertDialog.Builder createNotSubscribedDialog(Context context, DialogInterface.OnClickListener openActivity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("You are not subscribed to anyone");
        alert.setMessage("Would you like to find some users to follow?");
        alert.setPositiveButton("Find Users", openActivity);
        alert.setNegativeButton("Cancel", openActivity);
        return alert;
    }

    /**
     * Returned unshown. Taps outside the dialog no longer cancel it, but the back key still can,
     * because setCancelable keeps its default.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * dialog must not be null. hide() leaves the dialog attached to its window, so a later show()
     * brings back the same instance.
     */
    public static void hideProgressDialog(ProgressDialog dialog) {
        if(dialog.isShowing()) {
            dialog.hide();
        }
    }

    /**
     * The isShowing check keeps repeated calls from showing the dialog twice. Any exception thrown
     * by show, for example after the host activity has finished, is caught and dropped, so callers
     * get no signal that nothing appeared.
     */
    public static void showDialogSafely(AlertDialog dialog) {
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
        catch (Exception ex) { }
    }

    /**
     * context only supplies the theme for the builder. captureActivity is cast to CaptureActivity
     * when the button is clicked, so passing any other Activity throws ClassCastException at that
     * point rather than here. The stop call passes 12, while createStopStreamDialog passes 0.
     */
    public static AlertDialog createStopStreamingDialog(Activity captureActivity, Context context) {
        AlertDialog.Builder leaveWhileStreaming = new AlertDialog.Builder(context);
        leaveWhileStreaming.setTitle("Stop Stre.aming");
        leaveWhileStreaming.setMessage("Going back will stop your current stream.");
        leaveWhileStreaming.setPositiveButton("Stop Stre.aming", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((CaptureActivity) captureActivity).stopStream(12);
            }
        });
        // The empty listener is enough: an AlertDialog button dismisses the dialog after its
        // click, so the stream keeps running untouched.
        leaveWhileStreaming.setNegativeButton("Keep Stre.aming", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return leaveWhileStreaming.create();
    }

    /**
     * Takes CaptureActivity directly, so no cast is needed. The confirm button calls
     * stopStream(0), unlike the back-navigation variant above.
     */
    public static AlertDialog createStopStreamDialog(CaptureActivity captureActivity) {
        AlertDialog.Builder realityCheck = new AlertDialog.Builder(captureActivity);
        realityCheck.setTitle("Stop Stre.aming");
        realityCheck.setMessage("Are you sure you want to stop stre.aming?");
        realityCheck.setPositiveButton("Stop Stre.aming", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                captureActivity.stopStream(0);
            }
        });
        // No work is needed here, since the button click alone dismisses the dialog.
        realityCheck.setNegativeButton("Keep Stre.aming", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return realityCheck.create();
    }

    /**
     * Provider codes 4, 1 and 3 are turned into display names for the message. isStreaming is
     * unboxed at the if, so it must not be null. The method reads no instance state, even though
     * it is not static.
     */
    public AlertDialog createLinkAccountDialog(final AppCompatActivity activity, int provider, Boolean isStreaming) {
        String providerString = null;
        if(provider == 4){
            providerString = "Facebook";
        }else if(provider == 1){
            providerString = "Twitter";
        }else if(provider == 3)
            providerString = "Google Plus";


        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // The streaming text only warns that the stream will stop; nothing in this dialog stops
        // it.
        if(isStreaming){
            alert.setTitle("Stop streaming");
            alert.setMessage("You must first link your " +  providerString + " account. Do you want to go to your account settings? \n This will stop your stre.am ");
        }
        else{
            alert.setTitle("Account not linked");
            alert.setMessage("You must first link your " +  providerString + " account. Do you want to go to your account settings?");
        }

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // MainActivity must read the extra under ActionType's class name and unwrap it
                // with Parcels. FLAG_ACTIVITY_SINGLE_TOP lets an existing MainActivity on top of
                // the task receive it in onNewIntent instead of a second instance being created.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.ACTION_ACCOUNT_SETTINGS));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The dialog is dismissed before the activity starts, so it is not left attached
                // to a window that is going to the background.
                dialog.dismiss();

                activity.startActivity(intent);
            }
        });
        return alert.create();
    }

    /**
     * Shortcut that always asks for the go-to-profile option.
     */
    public static ProfileDialogFragment createProfileDialog(User user) {
        return createProfileDialogWithOption(user, true);
    }

    /**
     * Returns the fragment unshown; the caller must show it through a FragmentManager.
     */
    public static ProfileDialogFragment createProfileDialogWithOption(User user, boolean showGoToProfile) {
        ProfileDialogFragment dialog = ProfileDialogFragment.newInstance(user, showGoToProfile);
        return dialog;
    }

    /**
     * Builds the moderator-message picker. The title list depends on AppPreferences.getUserRole():
     * role 1 gets admin_moderator_title_array, and any other role gets moderator_title_array.
     */
    public  AlertDialog b(final Context context, final String streamId) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Send as Moderator");
        final String [] titleItems;
        if(AppPreferences.getUserRole() == 1) {
            titleItems = context.getResources().getStringArray(R.array.admin_moderator_title_array);
        }
        else
            titleItems = context.getResources().getStringArray(R.array.moderator_title_array);

        // A message is looked up by the same index as its title. moderator_message_array must
        // therefore line up, index for index, with whichever title array was chosen, or the wrong
        // text is sent.
        final String [] message = context.getResources().getStringArray(R.array.moderator_message_array);

        // checkedItem -1 starts with no row selected. There is no OK button, so tapping a row acts
        // at once.
        builderSingle.setSingleChoiceItems(titleItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The custom entry is found by its displayed text. If the resource string changes,
                // tapping it would post message[which] instead of opening the text input.
                if(titleItems[which].equals("Send custom message") ){
                    dialog.dismiss();
                    c(context ,streamId).show();
                }
                else{
                    String messageString = message[which];
                    // Posts the canned message for the tapped row. The result goes to
                    // chatCallback, so this dialog gets no success or failure of its own.
                    ServiceClient.getInstance().getChatService().postModeratorChatMessage(StreamApiCallbacks.getAuthorizationHeader(), streamId,
                            new ChatMessageInput(messageString),
                            StreamApiCallbacks.chatCallback());
                    dialog.dismiss();
                }
            }
        });
        return builderSingle.create();
    }

    /**
     * Free-text version of the moderator message. The layout's own buttons are plain views, not
     * dialog buttons, so each click handler must dismiss flagDialog itself.
     */
    private AlertDialog c(final Context context, final String streamId) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = li.inflate(R.layout.dialog_flag_input, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created before its view is set. setView at the end, with zero spacing on
        // every side, lets the inflated layout fill the dialog.
        final AlertDialog flagDialog = builder.create();
        final EditText input = (EditText) dialogView.findViewById(R.id.editTxt);
        final Button flagButton = (Button) dialogView.findViewById(R.id.flag);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        final TextView flagTitle = (TextView) dialogView.findViewById(R.id.flag_title);
        flagTitle.setText("Send Moderator Message");
        flagButton.setText("Send");

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagDialog.dismiss();
                // The typed text is sent as is, with no length check, so an empty field still
                // posts a message.
                String otherInput =  input.getText().toString();
                ServiceClient.getInstance().getChatService().postModeratorChatMessage(StreamApiCallbacks.getAuthorizationHeader(), streamId,
                        new ChatMessageInput(otherInput), StreamApiCallbacks.chatCallback());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagDialog.dismiss();
            }
        });
        flagDialog.setView(dialogView, 0,0,0,0);
        return flagDialog;
    }

    /**
     * Runs one moderation action chosen by the action label. flag_array holds the visible reasons
     * and flag_codes the code at the same index, so the two arrays must stay parallel. action must
     * exactly match one of the labels compared below, which are the same strings getAdminOptions
     * and createAdminDialog use.
     */
    public  AlertDialog a(final Context context, final String streamId, final User user, final String action) {
        final String [] flagStreamItems = context.getResources().getStringArray(R.array.flag_array);
        final String [] flagStreamCodes = context.getResources().getStringArray(R.array.flag_codes);
        AlertDialog.Builder builderFlagSingle = new AlertDialog.Builder(context);
        builderFlagSingle.setTitle("Reason");

        // A null listener means tapping only checks a row; the OK handler reads the checked
        // position.
        builderFlagSingle.setSingleChoiceItems(flagStreamItems, -1, null);
        builderFlagSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel tells an attached listener to clear its status. flagListener may be null,
                // because it is set only through setFlagListener.
                if(flagListener != null)
                    flagListener.onStatusCleared();
                dialog.dismiss();
            }
        });
        builderFlagSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedItemPosition returns -1 when no row is checked. OK then just closes
                // the dialog, with no request and no flagListener call.
                int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if(selectedPos != (-1)){
                    String code = flagStreamCodes[selectedPos];
                    // user.getId() is read for every action, including "Kill Stre.am", which only
                    // uses streamId, so user must not be null.
                    final String otherUserId = user.getId();
                    // A preset code is sent as the reason directly. "OTHER" instead opens a text
                    // dialog whose typed text becomes the reason.
                    if(!code.equals("OTHER")){
                        // The labels are matched in order, and a label that matches none of them
                        // sends nothing.
                        if(action.equals("Ban User")){
                            ServiceClient.getInstance().getUserService().banUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.banUserCallback(user, true));
                        }
                        else if(action.equals("Un-ban User")){
                            ServiceClient.getInstance().getUserService().unbanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.banUserCallback(user, false));
                        }
                        else if(action.equals("Kill Stre.am")){
                            ServiceClient.getInstance().getStreamService().killStream(StreamApiCallbacks.getAuthorizationHeader(), streamId, code,
                                    StreamApiCallbacks.busCallback());
                        }
                        else if(action.equals("Shadow Ban")){
                            ServiceClient.getInstance().getUserService().shadowBanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.shadowBanUserCallback(user, true));
                        }
                        else if(action.equals("Remove Shadow Ban")){
                            ServiceClient.getInstance().getUserService().unShadowBanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.shadowBanUserCallback(user, false));
                        }
                        else if(action.equals("Enable User")){
                            ServiceClient.getInstance().getUserService().enableUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.disableUserCallback(user, false));
                        }
                        else if(action.equals("Disable User")){
                            ServiceClient.getInstance().getUserService().disableUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, code,
                                    StreamApiCallbacks.disableUserCallback(user, true));
                        }
                    }
                    else{
                        // The list dialog is closed first, and then the same dialog_flag_input
                        // layout used by c is built inline with a "Reason" title.
                        dialog.dismiss();
                        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogView = li.inflate(R.layout.dialog_flag_input, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final AlertDialog flagDialog = builder.create();
                        final EditText input = (EditText) dialogView.findViewById(R.id.editTxt);
                        final Button flagButton = (Button) dialogView.findViewById(R.id.flag);
                        final Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
                        final TextView flagTitle = (TextView) dialogView.findViewById(R.id.flag_title);
                        flagTitle.setText("Reason");
                        flagButton.setText("Send");

                        flagButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                flagDialog.dismiss();
                                // Here the typed text replaces the code as the reason argument in
                                // each request below.
                                String otherInput =  input.getText().toString();

                                if(action.equals("Ban User")){
                                    ServiceClient.getInstance().getUserService().banUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, otherInput,
                                            StreamApiCallbacks.banUserCallback(user, true));
                                }
                                else if(action.equals("Un-ban User")){
                                    // For role 2 no unban request is sent, only the toast; every
                                    // other role sends unbanUser with the typed reason.
                                    if(AppPreferences.getUserRole() == 2){
                                        Toast.makeText(context,"Community moderators cannot unban a user at this time. If you believe this user should be unbanned, please" +
                                                " contact the Stre.am team.", Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        ServiceClient.getInstance().getUserService().unbanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, otherInput,
                                                StreamApiCallbacks.banUserCallback(user, false));
                                    }
                                }
                                else if(action.equals("Kill Stre.am")){
                                    ServiceClient.getInstance().getStreamService().killStream(StreamApiCallbacks.getAuthorizationHeader(), streamId, otherInput,
                                            StreamApiCallbacks.busCallback());
                                }
                                else if(action.equals("Shadow Ban")){
                                    ServiceClient.getInstance().getUserService().shadowBanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, otherInput,
                                            StreamApiCallbacks.shadowBanUserCallback(user, true));
                                }
                                else if(action.equals("Remove Shadow Ban")){
                                    ServiceClient.getInstance().getUserService().unShadowBanUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId,
                                            otherInput, StreamApiCallbacks.shadowBanUserCallback(user, false));
                                }
                                else if(action.equals("Enable User")){
                                    ServiceClient.getInstance().getUserService().enableUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, otherInput,
                                            StreamApiCallbacks.disableUserCallback(user, false));
                                }
                                else if(action.equals("Disable User")){
                                    ServiceClient.getInstance().getUserService().disableUser(StreamApiCallbacks.getAuthorizationHeader(), otherUserId, otherInput,
                                            StreamApiCallbacks.disableUserCallback(user, true));
                                }
                            }
                        });

                        // This cancel only closes the text dialog and does not call flagListener.
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                flagDialog.dismiss();
                            }
                        });

                        // Unlike c, this dialog is shown here rather than returned, because it is
                        // opened from inside the OK handler.
                        flagDialog.setView(dialogView, 0,0,0,0);
                        flagDialog.show();
                    }
                }

            }
        });
        return builderFlagSingle.create();
    }

    // type: 1 = stream, 2 = reel clip, 3 = user
    public AlertDialog createReportDialog(final Context context,final String userId, final String objectId, final int type){
        // Same parallel reason and code arrays as in a. The caller passes the type code and the id
        // of the flagged object as objectId.
        final String [] flagStreamItems = context.getResources().getStringArray(R.array.flag_array);
        final String [] flagStreamCodes = context.getResources().getStringArray(R.array.flag_codes);
        AlertDialog.Builder builderFlagSingle = new AlertDialog.Builder(context);
        // Only type 3 gets the user-specific title; every other type, including unknown ones, gets
        // the generic title.
        if(type == 3)
            builderFlagSingle.setTitle("Reason for reporting user");
        else
            builderFlagSingle.setTitle("Reason for reporting");

        builderFlagSingle.setSingleChoiceItems(flagStreamItems, -1, null);
        builderFlagSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(flagListener != null)
                    flagListener.onStatusCleared();
                dialog.dismiss();
            }
        });
        builderFlagSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no row checked, OK closes the dialog and nothing is reported.
                int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if(selectedPos != (-1)){
                    String code = flagStreamCodes[selectedPos];
                    // A preset reason is sent as its code with null text; only the "OTHER" path
                    // attaches text.
                    Flag flag = new Flag(code,null);

                    if(!code.equals("OTHER")){
                        if(type == 1){
                            // The stream report goes through streamUpdateCallback with argument 3.
                            ServiceClient.getInstance().getStreamService().flagStream(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId,
                                    flag, StreamApiCallbacks.streamUpdateCallback(3));
                        }
                        else if(type == 2){
                            ServiceClient.getInstance().getReelService().flagClip(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId, flag,
                                    StreamApiCallbacks.busCallback());
                            if(flagListener != null) {
                                // onStatusMessage gets the clip id right after flagClip is called.
                                // It does not wait on busCallback, so it runs whether or not the
                                // server later accepts the flag.
                                flagListener.onStatusMessage(objectId);
                            }
                        }
                        else if(type == 3){
                            ServiceClient.getInstance().getUserService().flagUser(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId, flag,
                                    StreamApiCallbacks.busCallback());
                            // The thank-you toast likewise appears as soon as the request is
                            // issued, not after a response.
                            Toast.makeText(context, "Thank you for submitting the report.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        dialog.dismiss();
                        // Calls the four-argument b overload, which gathers free text and sends it
                        // with the "OTHER" code.
                        b(context, userId, objectId, type).show();
                    }
                }

            }
        });
        return builderFlagSingle.create();
    }

    /**
     * Free-text report dialog. Type 2 changes only the title, type 3 also relabels the button to
     * "Report", and type 1 keeps the layout's own labels.
     */
    private AlertDialog b(final Context context,final String userId, final String objectId, final int type){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = li.inflate(R.layout.dialog_flag_input, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog flagDialog = builder.create();
        final EditText input = (EditText) dialogView.findViewById(R.id.editTxt);
        final Button flagButton = (Button) dialogView.findViewById(R.id.flag);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        final TextView flagTitle = (TextView) dialogView.findViewById(R.id.flag_title);
        if(type == 2)
            flagTitle.setText("Flag Reel");
        else if(type == 3) {
            flagTitle.setText("Report User");
            flagButton.setText("Report");
        }

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagDialog.dismiss();
                String otherInput =  input.getText().toString();
                Flag flag;
                // An empty field becomes a null text, so no empty string is sent. For example,
                // "spam links" gives Flag("OTHER","spam links"), and "" gives Flag("OTHER", null).
                // A single space has length 1 and is sent as is.
                if(otherInput.length() > 0)
                    flag = new Flag("OTHER",otherInput);
                else
                    flag = new Flag("OTHER",null);

                if(type == 1){
                    ServiceClient.getInstance().getStreamService().flagStream(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId,
                            flag, StreamApiCallbacks.streamUpdateCallback(3));
                }
                else if(type == 2){
                    ServiceClient.getInstance().getReelService().flagClip(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId, flag,
                            StreamApiCallbacks.busCallback());
                    if(flagListener != null) {
                        flagListener.onStatusMessage(objectId);
                    }
                }
                else if(type == 3){
                    ServiceClient.getInstance().getUserService().flagUser(StreamApiCallbacks.getAuthorizationHeader(), userId, objectId, flag,
                            StreamApiCallbacks.busCallback());
                    Toast.makeText(context, "Thank you for submitting the report.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unlike the text dialog in a, cancelling this report dialog tells flagListener that the
        // status is cleared.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagListener != null)
                    flagListener.onStatusCleared();
                flagDialog.dismiss();
            }
        });
        flagDialog.setView(dialogView, 0,0,0,0);

        return flagDialog;
    }

    /**
     * Admin menu. Each row is handled by matching its text, so items must use exactly the labels
     * below. A label that matches none of them does nothing. myUserId is not read in this method.
     */
    public AlertDialog createAdminDialog(final Context context,final String [] items, final String userId, final String myUserId, final String streamId, final User user){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Admin");

        builderSingle.setSingleChoiceItems(items, -1, null);
        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No checked row means OK just closes the menu.
                int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if(selectedPos != (-1)){

                    String text = items[selectedPos];

                    if(text.equals("Send Moderator Message") ){
                        // Opens the moderator-message picker for streamId.
                        b(context, streamId).show();
                    }
                    else if(text.equals("Flag Stre.am")){
                        // Reports through createReportDialog, with streamId passed as the flagged
                        // object's id.
                        createReportDialog(context, userId, streamId, 1).show();
                    }
                    else if(text.equals("Flag Reel")){
                        // For "Flag Reel", streamId is passed as the clip id, so callers must put
                        // the clip's id in streamId for this option.
                        createReportDialog(context, userId, streamId, 2).show();
                    }
                    else if(text.equals("Ban User")){
                        // Each action label opens a, with the label itself as the action string
                        // that a matches on.
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Un-ban User")){
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Kill Stre.am")){
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Shadow Ban")){
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Remove Shadow Ban")){
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Enable User")){
                        a(context, streamId, user, text).show();
                    }
                    else if(text.equals("Disable User")){
                        a(context, streamId, user, text).show();
                    }
                }
            }
        });

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(flagListener != null)
                    flagListener.onStatusCleared();
                // The same onStatusCleared call is made when the admin menu is cancelled.
                dialog.dismiss();
            }
        });

        return builderSingle.create();
    }

    public void setFlagListener(StatusCallback listener) {
        // Replaces any earlier listener. Passing null stops all notifications, because every call
        // site checks for null first.
        this.flagListener = listener;
    }

    public static void showLoginSignupDialog(AppCompatActivity activity) {
        // Shown under the tag "LoginSignupDialogFragment", which b(AppCompatActivity) uses to find
        // it again.
        LoginSignupDialogFragment editNameDialogFragment = LoginSignupDialogFragment.newInstance();
        editNameDialogFragment.show(activity.getSupportFragmentManager(), "LoginSignupDialogFragment");
    }

    public static void showLoginSignupDialog(AppCompatActivity activity,int action) {
        // Same as above, but passes action on to the fragment's factory method. It uses the same
        // tag, so the static b can close either variant.
        LoginSignupDialogFragment editNameDialogFragment = LoginSignupDialogFragment.newInstance(action);
        editNameDialogFragment.show(activity.getSupportFragmentManager(), "LoginSignupDialogFragment");
    }

    public static void b(AppCompatActivity activity) {
        // findFragmentByTag returns null when no such fragment is present. isAdded also skips a
        // fragment that is not attached, so dismiss is only called on one that is attached.
        LoginSignupDialogFragment editNameDialogFragment = (LoginSignupDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginSignupDialogFragment");
        if(editNameDialogFragment != null && editNameDialogFragment.isAdded())
            editNameDialogFragment.dismiss();
    }

    /**
     * Builds the label list for createAdminDialog. Each user gets one ban toggle, and role 1 also
     * gets shadow-ban and enable or disable toggles. For example, role 1 with a user who is
     * banned, not shadow banned and disabled gives ["Un-ban User", "Shadow Ban", "Enable User"].
     * Any other role with an unbanned user gives ["Ban User"].
     */
    public String[] getAdminOptions(User user){
        List<String> strings = new ArrayList<>();
        if(user.getBanned()){
            strings.add("Un-ban User");
        }
        else{
            strings.add("Ban User");
        }

        if(AppPreferences.getUserRole() == 1){
            if(user.getShadowBanned()){
                strings.add("Remove Shadow Ban");
            }
            else{
                strings.add("Shadow Ban");
            }

            if(user.getDisabled()){
                strings.add("Enable User");
            }
            else{
                strings.add("Disable User");
            }
        }

        // The array is sized to the list, so toArray fills it without allocating another.
        return strings.toArray(new String[strings.size()]);
    }

}
