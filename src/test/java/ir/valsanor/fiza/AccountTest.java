/*
 * Drives the sign-in, sign-up and user-info screens under Robolectric against the Harness's store,
 * using waitFor to block until the asynchronous answers arrive. Small helpers look up EditTexts,
 * fill several at once and read their error text. The tests cover the accepted paths, where a
 * screen finishes and the logged-in customer or the store's customer records change. They also
 * cover refusals, where field errors appear and nothing is saved. One test checks that the login
 * and registration requests carry passwords in a POST body rather than in the URL.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.valsanor.fiza.Activities.LoginActivity;
import ir.valsanor.fiza.Activities.SignUp;
import ir.valsanor.fiza.Activities.UserInfo;
import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import okhttp3.Request;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Sign in (LoginActivity), sign up (SignUp) and user info (UserInfo). */
public class AccountTest extends Harness {

    /**
     * findViewById's generic return lets the result be typed as an EditText without a cast.
     */
    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Pairs ids and values by index, so values must be at least as long as ids.
     */
    private static void fill(Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++)
            field(activity, ids[i]).setText(values[i]);
    }

    /**
     * Returns null when the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = field(activity, id).getError();
        return error == null ? null : error.toString();
    }

    /**
     * setup runs the activity up to resumed, and the click runs attemptLogin.
     */
    private static LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, new int[]{R.id.userName, R.id.password}, user, password);
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    @Test
    public void signIn() {
        LoginActivity login = signIn("ali", "ali-secret");
        // LoginActivity finishes only after both the cookie request and the customer request
        // succeed.
        waitFor(login::isFinishing);
        // 7 is the id the store gives the user ali.
        assertEquals(7, Customer.getLoggedInCustomer(login).getId());
        Customer.setLoggedInCustomer(null);
        // With the in-memory customer cleared, the lookup has to use the JSON LoginActivity saved,
        // so this checks what was written to preferences.
        assertEquals("ali@example.com", Customer.getLoggedInCustomer(login).getEmail());
        // Mode 0 is MODE_PRIVATE, the same file LoginActivity wrote.
        SharedPreferences saved = login.getSharedPreferences("Credentials", 0);
        // Splash's cookie check keeps what the store still knows.
        assertTrue(store.cookies.has(saved.getString("cookie", "")));
    }

    @Test
    public void passwordsTravelInTheRequestBody() throws Exception {
        ApiService service = ApiClient.getService();
        for (Request request : new Request[]{
                service.loginUser("https://www.store.example/api/user/generate_auth_cookie/", "ali", "ali-secret").request(),
                service.registerUser("neda", "Neda", "neda@example.com", "ali-secret", "nonce").request()}) {
            // Each call is built but not executed; request() exposes the HTTP request so its
            // method, URL and body can be inspected.
            assertEquals("POST", request.method());
            assertFalse(request.url().toString().contains("ali-secret"));
            // The body is written into an okio Buffer so it can be read as UTF-8 text.
            Buffer body = new Buffer();
            request.body().writeTo(body);
            assertTrue(body.readUtf8().contains("ali-secret"));
        }
    }

    @Test
    public void refusedSignIn() {
        LoginActivity login = signIn("ali", "wrong");
        // The field error is set in the response callback, so the test waits for the error rather
        // than for a finish.
        waitFor(() -> error(login, R.id.password) != null);
        assertFalse(login.isFinishing());
        assertNull(Customer.getLoggedInCustomer(login));
        assertEquals("نام کاربری یا رمز عبور اشتباه است.", error(login, R.id.password));

        // Empty fields are caught before any request, so their errors are checked at once without
        // waiting.
        LoginActivity empty = signIn("", "");
        String required = empty.getString(R.string.error_field_required);
        assertEquals(required, error(empty, R.id.userName));
        assertEquals(required, error(empty, R.id.password));
    }

    /**
     * Order of the sign-up form's fields, which each fill call below follows.
     */
    private static final int[] FORM = {R.id.FirstName, R.id.userName, R.id.email, R.id.password, R.id.retype_password};

    @Test
    public void signUpThenSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_sign_up).performClick();
        // The intent LoginActivity started for a result is used to build SignUp, as the system
        // would.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(login).getNextStartedActivityForResult();
        SignUp signUp = Robolectric.buildActivity(SignUp.class, started.intent).setup().get();
        fill(signUp, FORM, "Neda", "neda", "neda@example.com", "neda-secret", "neda-secret");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        waitFor(signUp::isFinishing);
        // SignUp reports RESULT_OK with the new credentials in its result intent.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signUp).getResultCode());
        // Feeding the result back calls onActivityResult, which fills the login form.
        Shadows.shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(signUp).getResultIntent());
        assertEquals("neda", field(login, R.id.userName).getText().toString());

        // The form now holds the new account's name and password, so this sign-in uses them.
        login.findViewById(R.id.btn_sign_in).performClick();
        waitFor(login::isFinishing);
        assertEquals("neda", Customer.getLoggedInCustomer(login).getUsername());
    }

    @Test
    public void signUpChecksAndServerErrors() {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        // One submission trips five checks: two empty names, an email without an at sign, a
        // five-character password and a retype that differs.
        fill(signUp, FORM, "", "", "neda.example.com", "12345", "1234");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        String required = signUp.getString(R.string.error_field_required);
        assertEquals(required, error(signUp, R.id.FirstName));
        assertEquals(required, error(signUp, R.id.userName));
        assertEquals(signUp.getString(R.string.error_invalid_email), error(signUp, R.id.email));
        assertEquals(signUp.getString(R.string.error_invalid_password), error(signUp, R.id.password));
        assertEquals(signUp.getString(R.string.error_retype_pw), error(signUp, R.id.retype_password));
        // An empty email gets the required message, not the invalid-email one.
        fill(signUp, FORM, "Neda", "neda", "", "123456", "123456");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(required, error(signUp, R.id.email));
        // Likewise, an empty password gets the required message.
        fill(signUp, FORM, "Neda", "neda", "neda@example.com", "", "");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(required, error(signUp, R.id.password));

        // Counted before the two server refusals, to show that neither adds a customer.
        int customers = store.customers.size();
        // ali already exists in the store, so the server refuses this user name.
        fill(signUp, FORM, "Ali", "ali", "other@example.com", "123456", "123456");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Waits until the form is visible again after the server's answer.
        waitFor(() -> signUp.findViewById(R.id.signp_form).isShown());
        assertEquals("این نام کاربری وجود دارد، با نام کاربری متفاوتی اقدام کنید.", error(signUp, R.id.userName));

        // A new user name with an email that is already registered gives the email error instead.
        fill(signUp, FORM, "Ali", "ali2", "ali@example.com", "123456", "123456");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        waitFor(() -> error(signUp, R.id.email) != null);
        assertEquals("قبلا با این ایمیل ثبت نام کرده اید. در صورت فراموشی رمز عبور از صفحه قبل اقدام کنید.", error(signUp, R.id.email));
        assertEquals(customers, store.customers.size());
        assertFalse(signUp.isFinishing());
    }

    private UserInfo openUserInfo(int customer) {
        // The logged-in customer is built straight from the store's JSON record, skipping sign-in.
        Customer.setLoggedInCustomer(new Gson().fromJson(store.customers.get(customer), Customer.class));
        return Robolectric.buildActivity(UserInfo.class).setup().get();
    }

    @Test
    public void userInfoSendsTheChanges() {
        // Customer 0 has complete fields, which open prefilled.
        UserInfo info = openUserInfo(0);
        assertEquals("Ali", field(info, R.id.FirstName).getText().toString());
        assertEquals("1234567890", field(info, R.id.postalCode).getText().toString());
        ((Spinner) info.findViewById(R.id.province)).setSelection(1);
        field(info, R.id.postalCode).setText("1111122222");
        field(info, R.id.phone).setText("09350000000");
        info.findViewById(R.id.updateCustomer).performClick();
        waitFor(info::isFinishing);
        // These checks read the store's record, so they prove the request carried the new
        // postcode, the province at spinner index 1 and the phone, with the address left
        // unchanged.
        JsonObject shipping = store.customers.get(0).getAsJsonObject().getAsJsonObject("shipping");
        assertEquals("1111122222", shipping.get("postcode").getAsString());
        assertEquals(info.getResources().getStringArray(R.array.provinces)[1], shipping.get("state").getAsString());
        assertEquals("12 Azadi St", shipping.get("address_1").getAsString());
        assertEquals("09350000000", store.customers.get(0).getAsJsonObject().getAsJsonObject("billing").get("phone").getAsString());
        // The in-memory customer is updated too.
        assertEquals("1111122222", Customer.getLoggedInCustomer(info).getShipping().getPostcode());
    }

    @Test
    public void userInfoEmptyFields() {
        // Only the last name is cleared, so the other fields flagged below must already be empty
        // in customer 1's record, while its first name is filled.
        UserInfo info = openUserInfo(1);
        field(info, R.id.LastName).setText("");
        info.findViewById(R.id.updateCustomer).performClick();
        String required = info.getString(R.string.error_field_required);
        assertNull(error(info, R.id.FirstName));
        for (int id : new int[]{R.id.LastName, R.id.city, R.id.address, R.id.postalCode, R.id.phone})
            assertEquals(required, error(info, id));
        // Focus ends on the phone field.
        assertTrue(field(info, R.id.phone).hasFocus());
        // settle lets pending work run, so the check below would catch a late finish.
        settle();
        assertFalse(info.isFinishing());
    }
}
