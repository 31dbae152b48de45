/*
 * Android screen offering email login, account registration, and Facebook or Google sign-in. It
 * hands credentials, registration values or a third-party token, together with a progress dialog,
 * to a Session obtained in onCreate. Session reports back through mSessionCallback, which opens
 * KnipsMainActivity once the session is active. Facebook and Google results both pass through
 * mLoginCallback, which turns a token into a token login. Links flip the form with a two-stage 3D
 * rotation between the login and register layouts, and registration is validated by
 * checkRegisterForm before anything is sent.
 */
package cc.grizzly.knips;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.helper.AdHelper;
import cc.grizzly.knips.helper.DialogHelper;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.LoginHelper;
import cc.grizzly.knips.helper.Rotate3dAnimation;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.ui.widgets.StyledTextView;
import cc.grizzly.uitls.BasicUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class LoginActivity extends ActionBarActivity {
    /**
     * Set to this activity in onCreate; the anonymous listeners use it as their Context.
     */
    private ActionBarActivity mActivity;
    /**
     * All bound in onCreate; the first two belong to the login form, the rest to the register
     * form.
     */
    private EditText mUserEmailLogin, mPasswordLogin,
            mUserName, mUserEmailRegister, mUserPhoneRegister, mPasswordRegister, mPasswordRegisterRepeat,
            mFirstNameRegister, mLastNameRegister, mBirthdayRegister, mCityRegister, mPostalRegister, mAddressRegister;
    /**
     * Built by createDatePicker, with the latest selectable date set to today; it is the only way
     * the birthday field gets text.
     */
    private DatePickerDialog mFromDatePickerDialog;
    private LoginHelper mLoginHelper;
    private SharedPreferences mPrefs;
    private Spinner mSpinner, mGenderSpinner;
    private ProgressDialog mProgressDialog;
    private CheckBox mRegisterCheckBoxANB, mRegisterCheckBoxPrivacy;

    private LinearLayout mRegisterLayout;
    private LinearLayout mLoginLayout;
    private ViewGroup mFormLayout;
    /**
     * Assigned in onCreate and replaced whenever mSessionCallback receives a non-null session.
     */
    private Session mSession;
    /**
     * Created anew on each Facebook login; onActivityResult forwards results to it so the SDK can
     * reach the callback registered in loginByFacebook.
     */
    private CallbackManager mCallbackManager;
    /**
     * Holds the Google login dialog so mLoginCallback can cancel it on either result.
     */
    private Dialog mDialog;
    /**
     * Overlay that holds mWebView; showTerms fades it in and closeTerms fades it out.
     */
    private RelativeLayout mTermsLayout;
    private WebView mWebView;


    /**
     * An active session opens the main screen and finishes this one; an inactive session without a
     * token restarts this activity with CLEAR_TOP; an inactive session with a token asks for an
     * asynchronous refresh.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session) {
            Log.d("Session", "mSessionCallbaclk call");
            Log.d("Session", String.valueOf(session));
            if (session != null) {
                mSession = session;
                if (mSession.isSessionActive()) {
                    Intent intent = new Intent(mActivity, KnipsMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    if (mSession.getToken() == null) {
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        mActivity.finish();
                    } else {
                        mSession.refreshTokenAsync();
                    }
                }
            } else {
                // The argument is null here, so the session kept from an earlier call or from
                // onCreate is cleared; a failure only shows the close dialog.
                try {
                    mSession.clearSession();
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHelper.showCloseDialog(mActivity);
                }

            }
        }
    };


    private View.OnClickListener mLoginByFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginByFacebook();
        }
    };

    private View.OnClickListener mLoginByGoogle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // LoginHelper builds a dialog wired to mLoginCallback; it is kept in mDialog so the
            // result handlers can cancel it.
            mDialog = mLoginHelper.getGooglePlusLogin(mLoginCallback);
            mDialog.setTitle(mActivity.getString(R.string.login_by_google));
            mDialog.show();
        }
    };

    /**
     * Both links share the same action, because the second half of the flip decides which form to
     * show from the current visibility.
     */
    private View.OnClickListener mLoginSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchLayouts();
        }
    };
    private View.OnClickListener mRegisterSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchLayouts();
        }
    };

    private View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogHelper.showResetPasswordDialog(mActivity);

        }
    };


    /**
     * Any exception is only printed, so the progress dialog may stay on screen if the call throws.
     */
    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            try {
                mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.login_user), true);
                // Removes the stored username that onCreate uses to prefill the email field; the
                // typed email is not written back here.
                mPrefs.edit().remove(Global.KEY_USERNAME).apply();
                mSession.loginUser(mProgressDialog, mUserEmailLogin.getText().toString(), mPasswordLogin.getText().toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Field checks run first, then the password match, and only if both pass is the request sent.
     */
    private View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FormError status = checkRegisterForm();
            if (status.isSuccess()) {
                if (mPasswordRegister.getText().toString().equals(mPasswordRegisterRepeat.getText().toString())) {
                    mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.register_user), true);

                    ArrayMap<String, String> values = new ArrayMap<String, String>();
                    // The screen name goes under "screenname", while the email address is sent as
                    // "username".
                    values.put("screenname", mUserName.getText().toString());
                    values.put("password", mPasswordRegister.getText().toString());
                    values.put("username", mUserEmailRegister.getText().toString());
                    values.put("firstname", mFirstNameRegister.getText().toString());
                    values.put("lastname", mLastNameRegister.getText().toString());
                    values.put("phonenumber", mUserPhoneRegister.getText().toString());
                    // Position 0 is already rejected by checkRegisterForm, so position 2 sends "f"
                    // and any other position sends "m".
                    values.put("gender", (mGenderSpinner.getSelectedItemPosition() == 2) ? "f" : "m");
                    // checkRegisterForm does not check the birthday, so an unpicked birthday
                    // arrives here as an empty string.
                    values.put("birthday", getDateString());
                    values.put("postal", mPostalRegister.getText().toString());
                    values.put("city", mCityRegister.getText().toString());
                    values.put("address", mAddressRegister.getText().toString());

                    mSession.registerUser(mProgressDialog, values);
                } else {
                    Toast.makeText(mActivity, getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mActivity, status.getMessage(), Toast.LENGTH_LONG).show();
            }


        }
    };


    /**
     * Shared by the Google dialog and the Facebook callback, so both sign-in paths end in the same
     * token login.
     */
    private LoginHelper.RegisterCallback mLoginCallback = new LoginHelper.RegisterCallback() {

        @Override
        public void onResultOK(String service, String token) {
            Log.d(Global.TAG, "onResultOK");


            if (mDialog != null) {
                mDialog.cancel();
            }

            mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.login_user), true);
            // Any service value other than Facebook is treated as Google.
            if (service.equals(Global.SERVICE_FACEBOOK)) {
                Log.d(Global.TAG, "onResultOK: serice facebook");
                mSession.loginByToken(mProgressDialog, Global.SERVICE_FACEBOOK, token);
            } else {
                mSession.loginByToken(mProgressDialog, Global.SERVICE_GOOGLE, token);
            }


        }

        @Override
        public void onResultFailed(String service, String error) {
            if (mDialog != null) {
                mDialog.cancel();
            }
            Toast.makeText(mActivity, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.login_fragment);
        mActivity = this;
        mSession = Session.getInstance(mActivity, mSessionCallback, getString(R.string.client_id), getString(R.string.client_secret));
        mSession.setCallback(mSessionCallback);
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);


        // Crash reporting starts unless the preference was explicitly set to false; a missing key
        // counts as true.
        if (mPrefs.getBoolean(Global.KEY_REPORT_BUGS, true)) {
            Fabric.with(this, new Crashlytics());

        }


        mLoginHelper = new LoginHelper(mActivity);
        mUserEmailLogin = (EditText) findViewById(R.id.login_email);
        mPasswordLogin = (EditText) findViewById(R.id.login_password);


        mUserName = (EditText) findViewById(R.id.register_username);
        mUserEmailRegister = (EditText) findViewById(R.id.register_email);
        mUserPhoneRegister = (EditText) findViewById(R.id.register_phone);
        mPasswordRegister = (EditText) findViewById(R.id.register_password);
        mPasswordRegisterRepeat = (EditText) findViewById(R.id.register_password_repeat);
        mFirstNameRegister = (EditText) findViewById(R.id.register_firstname);
        mLastNameRegister = (EditText) findViewById(R.id.register_lastname);
        mBirthdayRegister = (EditText) findViewById(R.id.register_birthday);
        mCityRegister = (EditText) findViewById(R.id.register_city);
        mPostalRegister = (EditText) findViewById(R.id.register_postal);
        mAddressRegister = (EditText) findViewById(R.id.register_address);
        mGenderSpinner = (Spinner) findViewById(R.id.gender_spinner);

        mRegisterLayout = (LinearLayout) findViewById(R.id.register_layout);
        mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);
        mFormLayout = (ViewGroup) findViewById(R.id.login_form_layout);

        mRegisterCheckBoxANB = (CheckBox) findViewById(R.id.checkBox_anb);
        mRegisterCheckBoxPrivacy = (CheckBox) findViewById(R.id.checkBox_privacy);


        TextView registerLink = (TextView) findViewById(R.id.register_link);
        TextView login_link = (TextView) findViewById(R.id.login_link);
        TextView forgot_link = (TextView) findViewById(R.id.forgot_text);
        Button login_button = (Button) findViewById(R.id.login_button);
        Button register_button = (Button) findViewById(R.id.register_button);


        ImageView facebook_button = (ImageView) findViewById(R.id.login_by_fb);


        login_button.setOnClickListener(mLoginClickListener);
        register_button.setOnClickListener(mRegisterClickListener);
        registerLink.setOnClickListener(mRegisterSwitch);
        login_link.setOnClickListener(mLoginSwitch);
        forgot_link.setOnClickListener(mForgotPasswordClickListener);
        facebook_button.setOnClickListener(mLoginByFacebook);
        findViewById(R.id.login_by_google).setOnClickListener(mLoginByGoogle);

        // Must run before the birthday field is clicked, because its listener shows
        // mFromDatePickerDialog directly.
        createDatePicker();

        // The birthday is only chosen through the date picker, never typed
        mBirthdayRegister.setInputType(InputType.TYPE_NULL);
        mBirthdayRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDatePickerDialog.show();
            }
        });

        // Prefills the login email from the saved username and moves focus to the password.
        if (mPrefs.contains(Global.KEY_USERNAME)) {
            mUserEmailLogin.setText(mPrefs.getString(Global.KEY_USERNAME, ""));
            mPasswordLogin.requestFocus();
        }

        customTextViewANB((StyledTextView) findViewById(R.id.register_accept_anb));
        customTextViewPrivacy((StyledTextView) findViewById(R.id.register_accept_privacy));


        mTermsLayout = (RelativeLayout) findViewById(R.id.accept_terms_info_layout);
        mWebView = (WebView) findViewById(R.id.terms_webview);
        TextView mCloseTermsTextView = (TextView) findViewById(R.id.close_terms_textview);
        mCloseTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTerms();
            }
        });


        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Starts the fade before making the overlay visible. It also sends an ad request with pagetype
     * "other" and a null second argument.
     */
    private void showTerms() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mTermsLayout.startAnimation(anim);
        mTermsLayout.setVisibility(View.VISIBLE);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("pagetype", "other");
        AdHelper.sendRequest(mActivity, null, values);
    }

    private void closeTerms() {
        // The WebView keeps the page it last loaded; the next link click loads a new URL before
        // showing the overlay.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        mTermsLayout.startAnimation(anim);
        mTermsLayout.setVisibility(View.GONE);
    }

    private void customTextViewANB(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.accept_terms_text_register));
        spanTxt.append(" " + getString(R.string.anb_link));
        // Only the appended link text is clickable
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                mWebView.loadUrl(Global.ANB_URL);
                showTerms();


            }
        }, spanTxt.length() - (" " + getString(R.string.anb_link)).length(), spanTxt.length(), 0);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    /**
     * Builds the privacy label the same way as customTextViewANB, with a link that opens the
     * privacy page in the overlay.
     */
    private void customTextViewPrivacy(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.accept_terms_text_register));
        spanTxt.append(" " + getString(R.string.privacy_link));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                mWebView.loadUrl(Global.PRIVACY_URL);
                showTerms();


            }
        }, spanTxt.length() - (" " + getString(R.string.privacy_link)).length(), spanTxt.length(), 0);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    /**
     * The picker opens on today's date. A picked date is shown as "dd. MMM yyyy" in the default
     * locale, for example 1990, month 4, day 3 becomes "03. May 1990" in English.
     */
    private void createDatePicker() {
        Calendar newCalendar = Calendar.getInstance();
        mFromDatePickerDialog = new DatePickerDialog(mActivity, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();

                // monthOfYear is zero-based, as Calendar.set expects, so it passes straight
                // through.
                newDate.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd. MMM yyyy");
                mBirthdayRegister.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Date today = new Date();
        // Future dates cannot be picked.
        mFromDatePickerDialog.getDatePicker().setMaxDate(today.getTime());
    }


    /**
     * Initializes the SDK and registers a fresh callback on every click, then requests only the
     * "email" read permission. The result comes back through onActivityResult. Success passes the
     * access token string to mLoginCallback, and cancel or error both report a failure.
     */
    private void loginByFacebook() {


        FacebookSdk.sdkInitialize(this);
        mCallbackManager =
                CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(Global.TAG, "FACEBOOK LOGIN SUSSESS");
                mLoginCallback.onResultOK(Global.SERVICE_FACEBOOK, loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.d(Global.TAG, "FACEBOOK LOGIN CANCEL");
                mLoginCallback.onResultFailed(Global.SERVICE_FACEBOOK, "Login failed");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(Global.TAG, exception.toString());
                mLoginCallback.onResultFailed(Global.SERVICE_FACEBOOK, "Login failed");
                Log.d(Global.TAG, "FACEBOOK LOGIN FAILED");

            }
        });
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("email");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook SDK, which calls the callback registered in
        // loginByFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    // Converts the displayed birthday into the format sent to the server
    private String getDateString() {

        // Parses with the same pattern and default locale that onDateSet used, so "03. May 1990"
        // exports as "03.05.1990". Empty or unparseable text throws, and an empty string is
        // returned.
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd. MMM yyyy");
            SimpleDateFormat dateExportFormatter = new SimpleDateFormat("dd.MM.yyyy");
            Date d = dateFormatter.parse(mBirthdayRegister.getText().toString());
            return dateExportFormatter.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }


    }

    // First half of a 3D flip between the login and register forms
    private void switchLayouts() {

        // The rotation pivots on the centre of the container that holds both forms.
        final float centerX = mFormLayout.getWidth() / 2.0f;
        final float centerY = mFormLayout.getHeight() / 2.0f;

        // Turns from 0 to 90 about that centre; the other arguments are passed to
        // Rotate3dAnimation as they stand.
        Rotate3dAnimation rotation =
                new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true);
        rotation.setDuration(250);
        // fillAfter keeps the form in its end state until the second half starts, so the swap of
        // layouts happens out of view.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // FlipAnimation starts the second half when this one ends.
        rotation.setAnimationListener(new FlipAnimation());

        mFormLayout.startAnimation(rotation);


    }

    // Swaps the visible form and plays the second half of the flip
    private final class FlipAnimation implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posting moves the swap and the next animation out of the end callback, onto the
            // view's message queue.
            mFormLayout.post(new Runnable() {
                public void run() {
                    final float centerX = mFormLayout.getWidth() / 2.0f;
                    final float centerY = mFormLayout.getHeight() / 2.0f;

                    Rotate3dAnimation rotation =
                            new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
                    // The toggle relies on exactly one of the two forms being visible; whichever
                    // was hidden becomes visible.
                    if (mLoginLayout.getVisibility() == View.GONE) {
                        mLoginLayout.setVisibility(View.VISIBLE);
                        mRegisterLayout.setVisibility(View.GONE);
                    } else {
                        mLoginLayout.setVisibility(View.GONE);
                        mRegisterLayout.setVisibility(View.VISIBLE);
                    }

                    // The second half lasts 400 ms and decelerates, after a 250 ms accelerating
                    // first half.
                    rotation.setDuration(400);
                    rotation.setFillAfter(true);
                    rotation.setInterpolator(new DecelerateInterpolator());

                    mFormLayout.startAnimation(rotation);
                }
            });
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Checks every field rather than stopping at the first error, adding one line ending in "\n"
     * per failure. For example, gender left at position 0 plus an empty first name gives two lines
     * and success false. Phone, city, address, birthday and the repeated password are not checked
     * here; the caller compares the two passwords.
     */
    private FormError checkRegisterForm() {
        FormError formError = new FormError();
        boolean hasError = false;
        String msg = "";

        if (mGenderSpinner.getSelectedItemPosition() == 0) {
            hasError = true;
            msg = msg + getString(R.string.choose_gender_text) + "\n";
        }

        if (mFirstNameRegister.getText().toString().equals("")) {
            hasError = true;
            msg = msg + getString(R.string.no_firstname_text) + "\n";
        }
        if (mLastNameRegister.getText().toString().equals("")) {
            hasError = true;
            msg = msg + getString(R.string.no_lastname_text) + "\n";

        }
        if (mUserName.getText().toString().equals("")) {
            hasError = true;
            msg = msg + getString(R.string.no_username_text) + "\n";

        }
        if (mUserEmailRegister.getText().toString().equals("")) {
            hasError = true;
            msg = msg + getString(R.string.insert_email) + "\n";
        }
        String cPostal = mPostalRegister.getText().toString();
        // A non-empty postal code must have at least 4 characters, all digits: "123" and "12a4"
        // fail, while "1234" passes. An empty one gets its own message instead.
        if (!cPostal.equals("")) {
            Log.d(Global.TAG, "Length: " + cPostal.length());
            if (!(cPostal.length() >= 4) || !TextUtils.isDigitsOnly(cPostal)) {
                hasError = true;
                msg = msg + getString(R.string.postal_short_or_text) + "\n";
            }
        } else {
            hasError = true;
            msg = msg + getString(R.string.no_postal_text) + "\n";

        }
        if (mPasswordRegister.getText().toString().equals("")) {
            hasError = true;
            msg = msg + getString(R.string.no_password_text) + "\n";
        }

        // Both acceptance boxes must be ticked; one shared message covers either one missing.
        if (!mRegisterCheckBoxANB.isChecked() || !mRegisterCheckBoxPrivacy.isChecked()) {
            hasError = true;
            msg = msg + getString(R.string.register_checkbox_not_checked) + "\n";
        }


        formError.setMessage(msg);
        formError.setSuccess(!hasError);
        return formError;


    }

    /**
     * Result of checkRegisterForm: the joined messages, which are empty on success, and whether
     * every check passed.
     */
    private class FormError {
        private String message;
        private boolean success;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }


}
