/*
 * Shows a form prefilled from the logged-in customer, checks that each text field is non-empty,
 * writes the edited values into that customer's name, shipping and billing, and sends the customer
 * to the server on a background task. The updateTask field blocks a second submission while a
 * request is running, and showProgress swaps the form for the progress bar at the start and back
 * at the end. On success the server's returned customer becomes the logged-in one and the screen
 * closes. On failure a toast appears and the form is shown again.
 */
package ir.valsanor.fiza.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.api.ApiClient;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class UserInfo extends AppCompatActivity {
    private EditText firstNameInput;
    private EditText lastNameInput;
    private Spinner provinceSpinner;
    private EditText cityInput;
    private EditText addressInput;
    private EditText postalCodeInput;
    private EditText phoneInput;
    /**
     * Container of all the inputs. showProgress hides it while a request runs and shows it again
     * afterwards.
     */
    private View userInfoForm;
    private View progressBar;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);

        // The event is logged with no parameters each time the screen is created.
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("UserProfile", null);

        firstNameInput = (EditText) findViewById(R.id.FirstName);
        lastNameInput = (EditText) findViewById(R.id.LastName);
        provinceSpinner = (Spinner) findViewById(R.id.province);
        cityInput = (EditText) findViewById(R.id.city);
        addressInput = (EditText) findViewById(R.id.address);
        postalCodeInput = (EditText) findViewById(R.id.postalCode);
        phoneInput = (EditText) findViewById(R.id.phone);
        userInfoForm = findViewById(R.id.user_info);
        progressBar = findViewById(R.id.progressBar);

        // getShipping() and getBilling() are dereferenced below without checks, so the logged-in
        // customer must already have both objects.
        firstNameInput.setText(Customer.getLoggedInCustomer(this).getFirst_name());
        lastNameInput.setText(Customer.getLoggedInCustomer(this).getLast_name());

        // Each entry of the provinces array is compared with the stored shipping state, and a
        // match selects that index. For example, if the state equals the third entry, counter is 2
        // at that point. If nothing matches, the spinner's selection is left unchanged. If the
        // state matches more than one entry, the last match wins.
        int counter = 0;
        for(String province : getResources().getStringArray(R.array.provinces)) {
            if(province.equals(Customer.getLoggedInCustomer(this).getShipping().getState())) {
                provinceSpinner.setSelection(counter);
            }
            counter++;
        }
        cityInput.setText(Customer.getLoggedInCustomer(this).getShipping().getCity());
        addressInput.setText(Customer.getLoggedInCustomer(this).getShipping().getAddress_1());
        postalCodeInput.setText(Customer.getLoggedInCustomer(this).getShipping().getPostcode());
        phoneInput.setText(Customer.getLoggedInCustomer(this).getBilling().getPhone());

        findViewById(R.id.updateCustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserInfo();
            }
        });
    }

    /**
     * A non-null value means an update request is in flight. handleUpdateResult and onCancelled
     * reset it to null.
     */
    private UpdateCustomerTask updateTask = null;

    private void showProgress(final boolean show) {
        // On API 13 and above the form and the progress bar cross-fade. Visibility is set before
        // each fade so a view that is appearing can be seen while its alpha rises. Each end
        // listener sets the same visibility again so the final state holds after the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            userInfoForm.setVisibility(show ? View.GONE : View.VISIBLE);
            userInfoForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    userInfoForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            userInfoForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void submitUserInfo() {
        // Taps are ignored while a request is running, so at most one update task exists at a
        // time.
        if (updateTask != null) {
            return;
        }

        // Old errors are cleared first, so only fields that are empty now get flagged.
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        cityInput.setError(null);
        addressInput.setError(null);
        postalCodeInput.setError(null);
        phoneInput.setError(null);

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String city = cityInput.getText().toString();
        String address = addressInput.getText().toString();
        String postalCode = postalCodeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String province = provinceSpinner.getSelectedItem().toString();

        // Every empty field gets an error. focusView ends on the last empty field in check order:
        // with first name and phone both empty, focus goes to phone.
        View focusView = null;
        boolean cancel = false;
        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.setError(getString(R.string.error_field_required));
            focusView = firstNameInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameInput.setError(getString(R.string.error_field_required));
            focusView = lastNameInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(city)) {
            cityInput.setError(getString(R.string.error_field_required));
            focusView = cityInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(address)) {
            addressInput.setError(getString(R.string.error_field_required));
            focusView = addressInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(postalCode)) {
            postalCodeInput.setError(getString(R.string.error_field_required));
            focusView = postalCodeInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            focusView = phoneInput;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress bar is shown before the request is built, and handleUpdateResult or
            // onCancelled restores the form.
            showProgress(true);

            Order.shipping shippingInfo = new Order.shipping();
            shippingInfo.setFirst_name(firstName);
            shippingInfo.setLast_name(lastName);
            // The names are written both to the customer and to the shipping object.
            Customer.getLoggedInCustomer(this).setFirst_name(firstName);
            Customer.getLoggedInCustomer(this).setLast_name(lastName);

            shippingInfo.setState(province);
            shippingInfo.setCity(city);
            shippingInfo.setCountry("Iran");
            shippingInfo.setAddress_1(address);
            shippingInfo.setPostcode(postalCode);
            Customer.getLoggedInCustomer(this).setShipping(shippingInfo);

            // The phone and email go into the existing billing object. The email is taken from the
            // customer's own email field.
            Customer.getLoggedInCustomer(this).getBilling().setPhone(phone);
            Customer.getLoggedInCustomer(this).getBilling().setEmail(Customer.getLoggedInCustomer(this).getEmail());

            updateTask = new UpdateCustomerTask(Customer.getLoggedInCustomer(this));
            updateTask.execute((Void) null);
        }
    }

    public class UpdateCustomerTask extends AsyncTask<Void, Void, String> {

        private final Customer customer;

        UpdateCustomerTask(Customer customer) {
            this.customer = customer;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread and calls the API synchronously. The customer id comes
            // from the logged-in customer.
            Call<Customer> request = ApiClient.getService().updateCustomer(Customer.getLoggedInCustomer(UserInfo.this).getId(), customer);
            String respondMessage = "";
            try {
                Response<Customer> response = request.execute();
                // Only a successful response replaces the logged-in customer with the response
                // body. A non-success response and an IOException both yield "Error".
                if (response.isSuccessful()) {
                    Customer.setLoggedInCustomer(response.body());
                    Log.d("SS", "isSuccessful");
                    respondMessage = "Success";
                } else {
                    Log.d("SS", "isFailure");
                    // Reading the error body can throw an IOException, which the catch below also
                    // turns into "Error".
                    Log.d("ERR", response.errorBody().string()+" LL");
                    respondMessage = "Error";
                }
            } catch (IOException e) {
                e.printStackTrace();
                respondMessage = "Error";
            }
            return respondMessage;
        }

        @Override
        protected void onPostExecute(final String respond) {
            // onPostExecute runs on the UI thread, so handleUpdateResult can touch views and
            // finish the activity.
            handleUpdateResult(respond);
        }

        protected void handleUpdateResult(String respond) {
            // The guard is cleared and the form restored before the result is acted on, so a
            // failed attempt can be submitted again. doInBackground returns only "Success" or
            // "Error", so these two cases cover every result.
            updateTask = null;
            showProgress(false);

            switch (respond) {
                case "Success":
                    finish();
                    break;

                case "Error":
                    Toast.makeText(UserInfo.this, "دوباره امتحان کنید.", Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task resets the same state as a finished one, but shows no message.
            updateTask = null;
            showProgress(false);
        }
    }
}
