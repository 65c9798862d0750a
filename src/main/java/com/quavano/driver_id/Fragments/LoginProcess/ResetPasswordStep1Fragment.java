/*
 * Collects an email address for a password reset or a new registration, validates it and asks the
 * server to send a reset email. On an "OK" status the address is kept on the shared GTHelper as
 * emailToReset and the user moves to the second reset step. Any other outcome leaves the user on
 * this screen with an error HUD. When GTHelper.isRegister is set, the same layout serves
 * registration with only its title and details text changed.
 */
package com.quavano.driver_id.Fragments.LoginProcess;

import android.content.Context;
import android.os.Bundle;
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
import com.quavano.driver_id.Model.Entities.GTForgotPassword;
import com.quavano.driver_id.Model.Entities.StatusResponse;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

public class ResetPasswordStep1Fragment extends Fragment implements View.OnClickListener{

    private Button btnSendRequest;
    private EditText edtEmail;
    private TextView txtTitle, txtDetails, txtGoBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password_step1, container, false);

        txtGoBack = rootView.findViewById(R.id.txt_goBack);
        btnSendRequest = rootView.findViewById(R.id.btn_sendRequest);
        txtTitle = rootView.findViewById(R.id.txt_title);
        txtDetails = rootView.findViewById(R.id.txt_resetPasswordDetails);
        edtEmail = rootView.findViewById(R.id.edt_emailAddress);

        txtGoBack.setOnClickListener(this);
        btnSendRequest.setOnClickListener(this);

        setUpTextInfo();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_goBack:
                ((FragmentNavigationActivity) getActivity()).navigateTo("Login");
                break;
            case R.id.btn_sendRequest:
                onSendRequest();
                break;
            default:
                break;
        }
    }

    private void onSendRequest() {
        // An invalid email marks the field and sends nothing; otherwise a HUD covers the request
        // until the server replies.
        if(!isEmailValid(edtEmail.getText().toString())){
            edtEmail.setError(getString(R.string.error_validEmail));
            edtEmail.requestFocus();
        } else {
            final UserManager manager = new UserManager();
            GTForgotPassword forgotPassword = new GTForgotPassword(edtEmail.getText().toString());
            Context con = getContext();
            final SVProgressHUD hud = new SVProgressHUD(con);
            hud.showWithStatus("Sending Request");
            manager.resetPasswordSendEmail(forgotPassword, new APIClient.ItemCallback<StatusResponse>() {
                @Override
                public void onResult(StatusResponse item) {
                    // Success needs a non-null response whose status is exactly "OK"; a null
                    // response or any other status counts as failure.
                    if(item != null && "OK".equals(item.getStatus())) {
                        hud.dismiss();
                        // Stored before navigating so the next step can read the address; it is
                        // read again from the field at this point.
                        GTHelper.getInstance().emailToReset = edtEmail.getText().toString();
                        ((FragmentNavigationActivity)getActivity()).navigateTo("PasswordResetPart2");
                    } else {
                        // The HUD switches to an error message instead of being dismissed, and the
                        // user stays here to retry.
                        hud.showErrorWithStatus("Could not send the request");
                    }
                }

                @Override
                public void onError(String message) {
                    hud.showErrorWithStatus("Could not send the request");
                }
            });
        }
    }

    private void setUpTextInfo() {
        // Only the register case changes the text; otherwise the layout's reset wording stays.
        if(GTHelper.getInstance().isRegister) {
            txtTitle.setText(getString(R.string.txt_register));
            txtDetails.setText(getString(R.string.txt_registerDetails));
        }
    }

    private boolean isEmailValid(String email) {
        // Empty or malformed input fails the platform email pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
