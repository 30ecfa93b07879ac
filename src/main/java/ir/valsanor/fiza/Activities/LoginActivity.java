/*
 * Signs a user in with two chained Retrofit calls. attemptLogin checks the form and asks the
 * server for an auth cookie. On an "ok" status the cookie is saved, and loadCustomer fetches the
 * customer by the returned user id, saves it as JSON beside the cookie and in memory, and finishes
 * the screen. showProgress swaps the form and the spinner while requests run, and each failure
 * path brings the form back. The sign-up link opens SignUp for a result that prefills the form.
 */
package ir.valsanor.fiza.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.LoginUser;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen. On success the cookie and the customer are saved in the "Credentials"
 * preferences, which Splash and Customer.getLoggedInCustomer read.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * The four views are looked up once in onCreate and used later by the request callbacks.
     */
    private EditText userNameText;
    private EditText passwordText;
    private View progressBar;
    private View formView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameText = (EditText) findViewById(R.id.userName);
        passwordText = (EditText) findViewById(R.id.password);
        progressBar = findViewById(R.id.login_progress);
        formView = findViewById(R.id.login_form);

        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.link_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the code onActivityResult matches; a cancelled SignUp leaves
                // the form as it was.
                startActivityForResult(new Intent(LoginActivity.this, SignUp.class), 1);
            }
        });
    }

    /**
     * SignUp returns the new user name and password; they fill the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            userNameText.setText(data.getStringExtra("user"));
            passwordText.setText(data.getStringExtra("pw"));
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void attemptLogin() {
        // Errors from an earlier attempt are cleared first, so only the fields that are empty now
        // show one.
        userNameText.setError(null);
        passwordText.setError(null);

        String userName = userNameText.getText().toString();
        String password = passwordText.getText().toString();

        View focusView = null;
        // The password is checked before the user name, so when both are empty the user name field
        // ends up with focus; both still get an error.
        if (TextUtils.isEmpty(password)) {
            passwordText.setError(getString(R.string.error_field_required));
            focusView = passwordText;
        }
        if (TextUtils.isEmpty(userName)) {
            userNameText.setError(getString(R.string.error_field_required));
            focusView = userNameText;
        }
        // An empty field stops the attempt here, before any request is sent or the spinner shows.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        showProgress(true);
        // Retrofit on Android runs the request off the main thread and delivers its callbacks on
        // the main thread, which is why they may touch views.
        ApiClient.getService().loginUser("https://www.store.example/api/user/generate_auth_cookie/", userName, password)
                .enqueue(new Callback<LoginUser>() {
                    @Override
                    public void onResponse(Call<LoginUser> call, Response<LoginUser> response) {
                        LoginUser loginUser = response.body();
                        // isSuccessful is tested first, so the null body of an error response is
                        // never read; a null or non-"ok" status gets the same wrong-credentials
                        // message as an HTTP error.
                        if (response.isSuccessful() && "ok".equals(loginUser.getStatus())) {
                            // commit writes synchronously, so the cookie is stored before the
                            // second request starts.
                            getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit()
                                    .putString("cookie", loginUser.getCookie()).commit();
                            // The spinner stays up; loadCustomer ends it either by finishing or
                            // through showConnectionError.
                            loadCustomer(loginUser.getUser().getId());
                        } else {
                            showProgress(false);
                            passwordText.setError("نام کاربری یا رمز عبور اشتباه است.");
                            passwordText.requestFocus();
                            Toast.makeText(LoginActivity.this, "نام کاربری یا رمز عبور اشتباه است.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginUser> call, Throwable t) {
                        t.printStackTrace();
                        showConnectionError();
                    }
                });
    }

    private void loadCustomer(long id) {
        ApiService service = ApiClient.getService();
        service.getCustomer(id).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(Call<Customer> call, Response<Customer> response) {
                if (response.isSuccessful()) {
                    Customer customer = response.body();
                    SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
                    // Stored under "customer" in the same preferences file as the cookie, so the
                    // session can be rebuilt from disk later.
                    prefs.edit().putString("customer", new Gson().toJson(customer)).commit();
                    // Also kept in memory, so a screen that asks for the logged-in customer right
                    // after finish sees it without parsing.
                    Customer.setLoggedInCustomer(customer);
                    // Finishing returns to the screen that opened sign-in, for example Home after
                    // a tap on the orders item.
                    finish();
                } else {
                    showConnectionError();
                }
            }

            @Override
            public void onFailure(Call<Customer> call, Throwable t) {
                t.printStackTrace();
                showConnectionError();
            }
        });
    }

    /**
     * Shared by the failure paths of both requests; it brings the form back so the user can try
     * again.
     */
    private void showConnectionError() {
        showProgress(false);
        Toast.makeText(LoginActivity.this, "خطا در اتصال بعدا تلاش کنید", Toast.LENGTH_LONG).show();
    }
}
