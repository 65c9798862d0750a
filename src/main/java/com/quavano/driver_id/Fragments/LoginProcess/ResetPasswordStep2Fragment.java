/*
 * Collects an email, a verification code and a new password typed twice, checks them on the
 * device, then sends a reset request through UserManager. Only after every local check passes is a
 * request sent. A response whose status is "OK" shows a success HUD and navigates to "Login",
 * while a failed call shows a generic error. The email field and the title are filled from the
 * shared GTHelper singleton when the view is built. The back link navigates to
 * "PasswordResetPart1".
 */
package com.quavano.driver_id.Fragments.LoginProcess;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.UserManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTResetPassword;
import com.quavano.driver_id.Model.Entities.StatusResponse;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordStep2Fragment extends Fragment implements View.OnClickListener
{

    private TextView txtGoBack,txtTitle;
    private EditText edtEmail,edtPassword,edtConfirmPassword,edtCode;
    private Button btnChangePassword;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reset_password_step2, container, false);


        // Views are looked up before the setup calls below, because setUpTextDetails and
        // setUpEmail write into txtTitle and edtEmail.
        txtGoBack = view.findViewById(R.id.txt_goBack);
        txtTitle = view.findViewById(R.id.txt_title);
        edtEmail = view.findViewById(R.id.edt_emailAddress);
        edtPassword = view.findViewById(R.id.edt_password);
        edtConfirmPassword = view.findViewById(R.id.edt_confirmPassword);
        edtCode = view.findViewById(R.id.edt_inputCode);
        btnChangePassword = view.findViewById(R.id.btn_changePassword);

        txtGoBack.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);

        setUpTextDetails();
        setUpEmail();


        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_changePassword:
                onPasswordReset();
                break;
            // The cast assumes the host activity is a FragmentNavigationActivity, and screens are
            // addressed by string route names.
            case R.id.txt_goBack:
                ((FragmentNavigationActivity) getActivity()).navigateTo("PasswordResetPart1");
                break;
            default:
                break;
        }
    }

    private void onPasswordReset()
    {
        String email = edtEmail.getText().toString();
        String pass = edtPassword.getText().toString();
        String conf = edtConfirmPassword.getText().toString();
        String code = edtCode.getText().toString();

        // validateForm marks the offending field itself, so returning here just stops any request
        // from being sent.
        if (!validateForm(email,code, pass,conf))
        {
            return;
        }

        // The context is captured before the asynchronous call because the callbacks use it to
        // build their HUDs.
        final Context context = getContext();
        // The constructor takes email, password, confirmation, code, which is a different order
        // from validateForm's parameters (email, code, password, confirmation).
        final GTResetPassword gtResetPassword = new GTResetPassword(email,pass,conf,code);

        UserManager manager = new UserManager();
        manager.resetPassword(gtResetPassword, new APIClient.ItemCallback<StatusResponse>()
        {
            @Override
            public void onResult(StatusResponse result)
            {

                // Only a non-null result whose status is exactly "OK" counts as success; any other
                // result leaves the screen as it is with no message.
                if (result != null && "OK".equals(result.getStatus()))
                {
                    new SVProgressHUD(context).showSuccessWithStatus("Successfully Reset Password");
                    ((FragmentNavigationActivity) getActivity()).navigateTo("Login");
                }

            }

            @Override
            public void onError(String errorMessage)
            {
                // The server's errorMessage is not shown; the user always sees the same fixed
                // text.
                new SVProgressHUD(context).showErrorWithStatus("Failed to reset your password. Please try again");
            }
        });
    }


    private void setUpTextDetails()
    {
        GTHelper helper = GTHelper.getInstance();
        // When the shared helper flags registration, only the title changes; the fields and the
        // request stay the same.
        if (helper.isRegister)
        {
            txtTitle.setText(getString(R.string.txt_register));
        }
    }

    private void setUpEmail()
    {
        GTHelper helper = GTHelper.getInstance();
        // The field is prefilled only when the helper holds an email; otherwise it is left for the
        // user to type.
        if (helper.emailToReset != null)
        {
            edtEmail.setText(helper.emailToReset);
        }
    }

    /**
     * Checks run in the order email, code, password strength, match. The first failure sets an
     * error on that field, focuses it and returns false, so only one error shows at a time.
     */
    private boolean validateForm(String email, String code, String Password, String confirmPassword)
    {

        // Check for a valid Email
        if (!isEmailValid(email))
        {
            edtEmail.setError(getString(R.string.error_noEmail));
            edtEmail.requestFocus();
            return false;
        }

        // Check for a verification code
        if (TextUtils.isEmpty(code))
        {
            edtCode.setError(getString(R.string.error_noCode));
            edtCode.requestFocus();
            return false;
        }

        // Check for a valid password
        if (!isPasswordValid(Password))
        {
            edtPassword.setError(getString(R.string.error_invalidPassword));
            edtPassword.requestFocus();

            return false;
        }

        // Check that the passwords are the same
        if(!Password.equals(confirmPassword))
        {
            edtConfirmPassword.setError(getString(R.string.error_passwordNotSame));
            edtConfirmPassword.requestFocus();
            return false;
        }


        return true;
    }

    private boolean isEmailValid(String email)
    {
        // The whole string must match the platform email pattern, so an empty field fails here.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least 8 characters and one lowercase letter, one uppercase letter, one
     * digit and one symbol from the set below. For example, "Abcdef1!" passes, "abcdef1!" fails
     * for lack of an uppercase letter, and "Ab1!" fails on length.
     */
    private boolean isPasswordValid(String password)
    {
        //Regular expressions that match a character
        Pattern lowercase_pattern = Pattern.compile("[a-z]");
        Pattern uppercase_pattern = Pattern.compile("[A-Z]");
        Pattern number_pattern = Pattern.compile("[0-9]");
        // Only the listed symbols count, so "Abcdefg1." fails because '.' is not in the set. The
        // brackets are escaped, and '-' is literal because it is last in the class.
        Pattern special_pattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]");

        Matcher lowerMatcher = lowercase_pattern.matcher(password);
        Matcher upperMatcher = uppercase_pattern.matcher(password);
        Matcher numberMatcher = number_pattern.matcher(password);
        Matcher specialMatcher = special_pattern.matcher(password);


        final int MINIMUM_PASSWORD_SIZE = 8; //minimum size of password
        // Length is counted in UTF-16 chars before any pattern is tried.
        if (password.length() < MINIMUM_PASSWORD_SIZE) {
            return false;
        } else if (lowerMatcher.find() && upperMatcher.find() && numberMatcher.find() && specialMatcher.find())
        {
            return true;
        } else
        {
            return false;
        }
    }
}
