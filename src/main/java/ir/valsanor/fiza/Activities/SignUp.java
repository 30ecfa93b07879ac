/*
 * Collects sign-up details, validates them on the main thread and, only if every check passes,
 * starts one background task. That task asks the server for a nonce and then registers the user
 * with it. Each outcome is reduced to a string that handleResult matches to update the form, or to
 * return the new credentials to the caller and finish. The signUpTask field is the shared guard:
 * it is non-null while a request runs and is cleared when the task completes or is cancelled. The
 * contacts-loader callbacks read the device profile's email addresses and feed them to the email
 * field as suggestions.
 */
package ir.valsanor.fiza.Activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.R;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A screen that offers sign up via registration credentials.
 */
public class SignUp extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Obtained in onCreate. register uses it from the worker thread to log a "sign_up" event that
     * carries the entered email.
     */
    private FirebaseAnalytics analytics;

    /*
     * Keep track of the sign up task to ensure we can cancel it if requested.
     */
    private SignUpTask signUpTask = null;
    // UI references.
    private AutoCompleteTextView emailText;
    private EditText passwordText;
    private EditText userNameText;
    private EditText firstNameText;
    private EditText retypePasswordText;
    /**
     * showProgress makes either this or formView visible and the other gone, so the two always
     * switch together.
     */
    private View progressBar;
    private Button signUpButton;
    private View formView;

    /**
     * Feeds the given addresses to the email field's drop-down. It receives whatever
     * loadEmailsFromCursor collected, which may be an empty list.
     */
    private void populateEmailSuggestions(List<String> emails)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);

        emailText.setAdapter(adapter);
    }

    /**
     * Only checks for an @ anywhere, so "a@" passes and "user.example" fails.
     */
    private boolean isEmailValid(String email)
    {
        return email.contains("@");
    }

    /**
     * Exact, case-sensitive comparison. Two empty strings count as a match, so an empty password
     * is reported only by the required-field check.
     */
    private boolean passwordsMatch(String pw, String reTypedPw)
    {
        return pw.equals(reTypedPw);
    }

    /**
     * Shows the progress UI and hides the sign up form.
     */
    private void showProgress(final boolean show)
    {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view fields must be bound here before any click, because attemptSignUp and showProgress
     * dereference them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        analytics = FirebaseAnalytics.getInstance(this);

        // Set up the sign up form.
        emailText = (AutoCompleteTextView) findViewById(R.id.email);

        passwordText = (EditText) findViewById(R.id.password);
        userNameText = (EditText) findViewById(R.id.userName);
        firstNameText = (EditText) findViewById(R.id.FirstName);
        retypePasswordText = (EditText) findViewById(R.id.retype_password);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        formView = findViewById(R.id.signp_form);

        signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptSignUp();
            }
        });
    }

    /**
     * Validates every field before any network work. All checks run, so several fields can show
     * errors at once, and focus ends on the last failing field in the order first name, user name,
     * email, password, retyped password. For example, an empty user name plus mismatched passwords
     * marks both fields, and focus lands on the retype field.
     */
    private void attemptSignUp()
    {
        // A non-null task means a request is still running. It is cleared only in handleResult or
        // onCancelled, so repeated taps start at most one request.
        if (signUpTask != null)
        {
            return;
        }

        // Reset errors.
        emailText.setError(null);
        passwordText.setError(null);

        // Store values at the time of the sign-up attempt.
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String retypedPassword = retypePasswordText.getText().toString();
        String userName = userNameText.getText().toString();
        String firstName = firstNameText.getText().toString();

        // cancel records any failure. focusView is overwritten by each later failing check, so it
        // is non-null whenever cancel is true.
        boolean cancel = false;
        View focusView = null;

        // Check the required fields.
        if (TextUtils.isEmpty(firstName))
        {
            firstNameText.setError(getString(R.string.error_field_required));
            focusView = firstNameText;
            cancel = true;
        }

        if (TextUtils.isEmpty(userName))
        {
            userNameText.setError(getString(R.string.error_field_required));
            focusView = userNameText;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            emailText.setError(getString(R.string.error_field_required));
            focusView = emailText;
            cancel = true;
        }
        else if (!isEmailValid(email))
        {
            emailText.setError(getString(R.string.error_invalid_email));
            focusView = emailText;
            cancel = true;
        }

        if (TextUtils.isEmpty(password))
        {
            passwordText.setError(getString(R.string.error_field_required));
            focusView = passwordText;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            passwordText.setError(getString(R.string.error_invalid_password));
            focusView = passwordText;
            cancel = true;
        }

        // Check that both passwords match.
        if (!passwordsMatch(retypedPassword, password))
        {
            // Runs even when the password is empty or too short, so a mismatch is reported
            // alongside those errors.
            retypePasswordText.setError(getString(R.string.error_retype_pw));
            focusView = retypePasswordText;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't attempt sign up and focus the
            // form field with an error.
            focusView.requestFocus();
        }
        else
        {
            // Show a progress spinner, and kick off a background task to
            // perform the user sign up attempt.
            showProgress(true);
            // The captured strings are handed over, so edits made while the request runs do not
            // affect it. The constructor takes userName, firstName, email and password in that
            // order.
            signUpTask = new SignUpTask(userName, firstName, email, password);
            // execute runs doInBackground on a worker thread and delivers its string to
            // onPostExecute on the main thread.
            signUpTask.execute((Void) null);
        }
    }

    /**
     * Length must exceed five: "12345" fails and "123456" passes.
     */
    private boolean isPasswordValid(String password)
    {
        return password.length() > 5;
    }

    /**
     * Queries the device owner's profile data rows, keeping only email entries, with the columns
     * listed in EmailQuery and primary addresses sorted first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), EmailQuery.projection,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds
                .Email.CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        loadEmailsFromCursor(cursorLoader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
    }

    /**
     * Copies column 0, the address under EmailQuery's projection, from every row into the
     * suggestion list. On an empty cursor, moveToFirst leaves it after the last row, the loop is
     * skipped and an empty list is set.
     */
    public void loadEmailsFromCursor(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        List<String> emails = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }

        populateEmailSuggestions(emails);
    }

    /**
     * Column order matters here, because loadEmailsFromCursor reads index 0 as the address.
     */
    private interface EmailQuery
    {
        String[] projection = {ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,};
    }

    /**
     * Represents an asynchronous registration task that signs the user up.
     */
    private class SignUpTask extends AsyncTask<Void, Void, String>
    {
        /**
         * The form values as they stood when the task was created. The user name and password are
         * also returned to the caller on success.
         */
        private final String email;
        private final String password;
        private final String userName;
        private final String firstName;

        SignUpTask(String userName, String firstName, String email, String password)
        {
            this.email = email;
            this.password = password;
            this.userName = userName;
            this.firstName = firstName;
        }

        /**
         * Runs synchronously on the worker thread as two requests: fetch a nonce, then register
         * with it. It returns "Success", or the server's error text when the JSON status is not
         * ok, or the raw error body of a failed registration HTTP call. It returns "NonceError"
         * for a failed or non-ok nonce reply and for any IO or JSON exception in either step.
         */
        protected String register(Void... params)
        {
            String result;

            ApiService service = ApiClient.getService();
            Call<ResponseBody> call = service.fetchRegisterNonce();

            // The analytics event is logged before any request, so it is recorded even for
            // attempts that later fail.
            Bundle bundle = new Bundle();
            bundle.putString("aclid", email);
            analytics.logEvent("sign_up",bundle);
            Response<ResponseBody> nonceResponse = null;
            try
            {
                // execute blocks until the reply arrives, which is why this method must stay off
                // the main thread.
                nonceResponse = call.execute();

                if (nonceResponse.isSuccessful())
                {
                    // body().string() consumes the body, so it is read once and then parsed. A
                    // missing "status" or "nonce" key throws JSONException and ends in NonceError.
                    JSONObject jObj = new JSONObject(nonceResponse.body().string());
                    if (jObj.getString("status").equals("ok"))
                    {
                        Log.d("SignUp", "Nonce=" + jObj.getString("nonce"));

                        // The nonce from the first reply goes into the registration call, and the
                        // same response variable is reused for that second reply.
                        call = service.registerUser(userName, firstName, email, password, jObj.getString("nonce"));
                        nonceResponse = call.execute();

                        if (nonceResponse.isSuccessful())
                        {
                            Log.d("SignUp", "Register ok");
                            jObj = new JSONObject(nonceResponse.body().string());

                            if (jObj.getString("status").equals("ok"))
                            {
                                Log.d("SignUp", "Register ok");
                                result = "Success";
                            }
                            else
                            {
                                Log.d("SignUp", jObj.getString("error"));
                                result = jObj.getString("error");
                            }
                        }
                        else
                        {
                            // A non-2xx registration reply yields its raw error body. handleResult
                            // then scans that text for the duplicate-email and duplicate-username
                            // phrases.
                            result = nonceResponse.errorBody().string();
                            Log.d("ERROR", result);
                        }
                    }
                    else
                    {
                        result = "NonceError";
                    }
                }
                else
                {
                    result = "NonceError";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "NonceError";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                result = "NonceError";
            }

            return result;
        }

        /**
         * Runs on the main thread through onPostExecute. Matching uses contains, so text that
         * merely includes a phrase still selects its branch. The branches are tried in order and
         * the first match wins.
         */
        protected void handleResult(String result)
        {
            Log.d("SignUp", result);
            // Cleared first so the user can submit again after any failure branch.
            signUpTask = null;

            if (result.contains("Success"))
            {
                Toast.makeText(getApplicationContext(), "ثبت نام شد. وارد شوید.", Toast.LENGTH_LONG).show();
                // The launching intent is reused as the result and carries the new user name and
                // password, so the caller can sign in with them. Progress is left showing because
                // the activity finishes.
                Intent intent = getIntent();
                intent.putExtra("user", userName);
                intent.putExtra("pw", password);
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (result.contains("E-mail address is already in use."))
            {
                showProgress(false);
                emailText.setError("قبلا با این ایمیل ثبت نام کرده اید. در صورت فراموشی رمز عبور از صفحه قبل اقدام کنید.");
                Toast.makeText(getApplication(), "قبلا با این ایمیل ثبت نام کرده اید. در صورت فراموشی رمز عبور از صفحه قبل اقدام کنید.", Toast.LENGTH_LONG).show();
                emailText.requestFocus();
            }
            else if (result.contains("Username already exists."))
            {
                showProgress(false);
                userNameText.setError("این نام کاربری وجود دارد، با نام کاربری متفاوتی اقدام کنید.");
                Toast.makeText(getApplication(), "این نام کاربری وجود دارد، با نام کاربری متفاوتی اقدام کنید.", Toast.LENGTH_LONG).show();
                userNameText.requestFocus();
            }
            else if (result.contains("RegisterError") || result.contains("NonceError"))
            {
                // Every NonceError from register lands here, which restores the form and shows a
                // generic message.
                showProgress(false);
                Toast.makeText(getApplication(), "خطای درونی بعدا تلاش کنید", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Any other server error: give the form back to the user.
                showProgress(false);
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return register(params);
        }

        @Override
        protected void onPostExecute(final String result)
        {
            handleResult(result);
        }

        /**
         * Called instead of onPostExecute when the task is cancelled, so the guard and the
         * progress UI are reset the same way.
         */
        @Override
        protected void onCancelled()
        {
            signUpTask = null;
            showProgress(false);
        }
    }
}
