/*
 * Static helpers for the app's dialogs. Most of them inflate a custom layout into an AlertDialog,
 * wire its buttons and show it on the given activity; two methods have empty bodies. The cancel
 * buttons only close their dialog. The action buttons end the process, open the login screen, or
 * call the REST service through RestClient and report the outcome with a Toast. Password reset and
 * idea submission close the input dialog first, then show a spinner the user cannot cancel until
 * the callback answers.
 */
package cc.grizzly.knips.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.LoginActivity;
import cc.grizzly.knips.R;
import cc.grizzly.knips.TopicDetailSliderActivity;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.session.Session;
import cc.grizzly.uitls.BasicUtils;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class DialogHelper {

    /**
     * Asks before quitting the app.
     */
    public static void showCloseDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_key = activity.getLayoutInflater().inflate(R.layout.dialog_close, null);

        final TextView button_cancel = (TextView) custom_key.findViewById(R.id.button_cancel);
        final TextView button_ok = (TextView) custom_key.findViewById(R.id.button_ok);

        builder.setView(custom_key);
        // The dialog is created before the listeners are set, so the anonymous click handlers can
        // capture it as a final local and close it.
        final AlertDialog close_dialog = builder.create();

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close_dialog.cancel();
            }
        });

        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // myPid is this app's own process, so the whole app ends, not only the current
                // activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        close_dialog.show();
    }

    /**
     * Stores postId as soon as the dialog is built, so the value is saved even if the user then
     * cancels. The register button starts LoginActivity and finishes the current activity.
     */
    public static void showRegistrationDialog(final Activity activity, final int postId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_key = activity.getLayoutInflater().inflate(R.layout.dialog_register, null);

        final TextView button_cancel = (TextView) custom_key.findViewById(R.id.button_cancel);
        final TextView button_register = (TextView) custom_key.findViewById(R.id.button_register);

        builder.setView(custom_key);
        final AlertDialog verify_dialog = builder.create();

        // commit writes synchronously, so the id is stored before the user can tap register and
        // leave for the login screen.
        BasicUtils.getDefaultSharedPreferences(activity).edit().putInt(Global.KEY_POST_ID, postId).commit();
        Log.d(Global.TAG, "Save open Post register " + postId);


        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_dialog.cancel();
            }
        });

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, LoginActivity.class);
                // The login screen starts with CLEAR_TOP and NEW_TASK, and the calling activity is
                // finished right after, so it does not stay behind on the back stack. Global.LOGIN
                // is the request code.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(i, Global.LOGIN);
                activity.finish();
            }
        });

        verify_dialog.show();
    }

    /**
     * The verify button sends the user's email and the session access token to the
     * resend-verification endpoint. user must not be null, because getEmail is called on that
     * click.
     */
    public static void showResendVerificationDialog(final Activity activity, final User user) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_key = activity.getLayoutInflater().inflate(R.layout.dialog_verifiy, null);

        final TextView button_cancel = (TextView) custom_key.findViewById(R.id.button_cancel);
        final TextView button_verify = (TextView) custom_key.findViewById(R.id.button_verify);

        builder.setView(custom_key);
        final AlertDialog verify_dialog = builder.create();


        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_dialog.cancel();
            }
        });

        button_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend Verification Email


                RestClient restClient = RestClient.getInstance(activity);

                restClient.setDebug(true);
                HashMap<String,String> map = new HashMap<>();

                map.put("email", user.getEmail());
                map.put("access_token", Session.getInstance().getAccessToken());

                restClient.getService().resendVerificationEmail(map, new ResponseCallback() {
                    @Override
                    public void success(Response response) {
                        // The body is read as raw bytes and compared as text. Only the exact body
                        // ["ok"] shows the sent message; any other body, including an empty one,
                        // shows the not-sent message.
                        String ret = new String(((TypedByteArray) response.getBody()).getBytes());
                        if(ret.equals("[\"ok\"]")) {
                            Log.d(Global.TAG, user.toString());
                            Toast.makeText(activity, activity.getString(R.string.email_sent_verification), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.email_not_sent_verification), Toast.LENGTH_LONG).show();
                        }
                        // The dialog closes on both outcomes, after the Toast is shown.
                        verify_dialog.cancel();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.email_not_sent_verification), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                        verify_dialog.cancel();
                    }
                });
            }
        });

        verify_dialog.show();
    }


    public static void showRegisterVerificationDialog(Activity mActivity) {

    }

    /**
     * Checks the typed address with Utils.isValidEmailAddress before anything is sent. An invalid
     * or empty address leaves the dialog open and only shows a hint Toast.
     */
    public static void showResetPasswordDialog(final ActionBarActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_key = activity.getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);

        final TextView button_cancel = (TextView) custom_key.findViewById(R.id.button_cancel);
        final TextView button_send = (TextView) custom_key.findViewById(R.id.button_send);
        final EditText email = (EditText) custom_key.findViewById(R.id.forgot_email);

        builder.setView(custom_key);
        final AlertDialog password_dialog = builder.create();


        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password_dialog.cancel();
            }
        });

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RestClient restClient = RestClient.getInstance(activity, false);
                if(Utils.isValidEmailAddress(email.getText().toString())) {
                    // The input dialog is closed before the spinner appears, so only one dialog is
                    // on screen. Because the spinner cannot be cancelled, only the success or
                    // failure callback can close it.
                    password_dialog.cancel();

                    final ProgressDialog send_progress = new ProgressDialog(activity);

                    // The spinner message is drawn in the default font file, at 25 converted to
                    // pixels by getDensityPixel.
                    Spannable f = BasicUtils.returnStyledText(activity, activity.getString(R.string.forgot_password_progress), Global.DEFAULT_FONT_FILE, BasicUtils.getDensityPixel(activity, 25));

                    send_progress.setMessage(f);
                    send_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    send_progress.setIndeterminate(true);
                    send_progress.setCancelable(false);
                    send_progress.show();

                    HashMap<String, String> request = new HashMap<>();
                    // Only the typed email goes in this request; unlike the other calls, no access
                    // token is added.
                    request.put("email", email.getText().toString());

                    restClient.getService().passwordReset(request, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            // Both callbacks post to the UI thread before showing the Toast and
                            // closing the spinner.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.email_sent_password), Toast.LENGTH_SHORT).show();
                                    send_progress.cancel();
                                }
                            });
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            error.printStackTrace();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.email_not_sent_password), Toast.LENGTH_SHORT).show();
                                    send_progress.cancel();
                                }
                            });
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.insert_email), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        password_dialog.show();
    }

    /**
     * Follows the same flow as the password dialog. Here the check is that the idea text is not
     * null or blank, and the request map carries the session access token.
     */
    public static void showSubmitIdeaDialog(final AppCompatActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_key = activity.getLayoutInflater().inflate(R.layout.dialog_submit_idea, null);

        final TextView button_cancel = (TextView) custom_key.findViewById(R.id.button_cancel);
        final TextView button_send = (TextView) custom_key.findViewById(R.id.button_send);
        final EditText idea = (EditText) custom_key.findViewById(R.id.idea_topic);

        builder.setView(custom_key);
        final AlertDialog idea_dialog = builder.create();


        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idea_dialog.cancel();
            }
        });

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RestClient restClient = RestClient.getInstance(activity, false);
                if(!Utils.isNullOrBlank(idea.getText().toString())) {
                    idea_dialog.cancel();

                    final ProgressDialog send_progress = new ProgressDialog(activity);

                    Spannable f = BasicUtils.returnStyledText(activity, activity.getString(R.string.submit_idea_progress), Global.DEFAULT_FONT_FILE, BasicUtils.getDensityPixel(activity, 25));

                    send_progress.setMessage(f);
                    send_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    send_progress.setIndeterminate(true);
                    send_progress.setCancelable(false);
                    send_progress.show();

                    HashMap<String, String> request = new HashMap<>();
                    request.put("access_token", Session.getInstance().getAccessToken());

                    // The idea text is passed as its own argument, apart from the map that holds
                    // the access token.
                    restClient.getService().submitIdea(request, idea.getText().toString(), new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            Toast.makeText(activity, activity.getString(R.string.idea_sent), Toast.LENGTH_SHORT).show();
                            send_progress.cancel();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(activity, activity.getString(R.string.idea_sent_failed), Toast.LENGTH_SHORT).show();
                            send_progress.cancel();
                        }
                    });
                } else {
                    // A click handler already runs on the UI thread, so runOnUiThread runs this
                    // Toast at once instead of queueing it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.insert_idea), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        idea_dialog.show();
    }

    public static void showUploadFinishDialog(TopicDetailSliderActivity topicDetailSliderActivity, Post post) {

    }
}
