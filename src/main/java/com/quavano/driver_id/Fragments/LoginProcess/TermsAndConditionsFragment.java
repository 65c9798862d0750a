/*
 * Gates acceptance of the legal terms: the accept button is visible only while all three switches
 * are on. Each switch change re-runs the same visibility check. Three buttons open hosted PDF
 * documents in whatever app handles a view intent. Accepting records hasAcceptedTerms in the user
 * settings held by the GTHelper singleton, stores them, and navigates to "LinkVehicleSelect".
 */
package com.quavano.driver_id.Fragments.LoginProcess;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

public class TermsAndConditionsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * There is one button per document plus the accept button, and each document button is paired
     * with one switch.
     */
    private Button btnTerms, btnPrivacy, btnAccept, btnPrivacyStatment;
    private Switch swiTerms, swiPrivacy, swiPrivacyStatement;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);

        ((FragmentNavigationActivity) getActivity()).setTitleBarText("Terms and Conditions");

        btnTerms = view.findViewById(R.id.btn_terms);
        btnPrivacy = view.findViewById(R.id.btn_privacy);
        btnPrivacyStatment = view.findViewById(R.id.btn_privacyStatement);
        btnAccept = view.findViewById(R.id.btn_accept);

        swiTerms = view.findViewById(R.id.swi_terms);
        swiPrivacy = view.findViewById(R.id.swi_privacy);
        swiPrivacyStatement = view.findViewById(R.id.swi_privacyStatement);



        // All three switches share this fragment as listener, and each event re-evaluates all
        // three, so the order of toggling does not matter.
        swiPrivacyStatement.setOnCheckedChangeListener(this);
        swiPrivacy.setOnCheckedChangeListener(this);
        swiTerms.setOnCheckedChangeListener(this);

        btnAccept.setOnClickListener(this);
        btnPrivacy.setOnClickListener(this);
        btnPrivacyStatment.setOnClickListener(this);
        btnTerms.setOnClickListener(this);

        // Called once after setup so the button's visibility matches the switches' starting state
        // before any change fires.
        checkToggled();


        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checkToggled();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_accept:
                // The helper's settings are checked against the current context before the flag is
                // set and are stored afterwards, so this check, set, store order is kept.
                GTHelper helper = GTHelper.getInstance();
                helper.checkRetrievedSettings(getContext());
                helper.userSettings.hasAcceptedTerms = true;
                helper.storeUserSettings(getContext());
                ((FragmentNavigationActivity) getActivity()).navigateTo("LinkVehicleSelect");
                break;
            case R.id.btn_terms:
                Uri url = Uri.parse("https://www.company.example/terms/terms_and_conditions.pdf");
                // ACTION_VIEW hands the PDF address to an outside app; this fragment does not
                // render it.
                Intent intent = new Intent(Intent.ACTION_VIEW,url);
                startActivity(intent);
                break;
            case R.id.btn_privacy:
                // url and intent were declared in the terms case; cases of one switch share a
                // scope, so they are reassigned here rather than redeclared.
                url = Uri.parse("https://www.company.example/privacy/privacy_policy.pdf");
                intent = new Intent(Intent.ACTION_VIEW,url);
                startActivity(intent);
                break;
            case R.id.btn_privacyStatement:
                url = Uri.parse("https://www.company.example/privacy/did_privacy_policy.pdf");
                intent = new Intent(Intent.ACTION_VIEW,url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    private void checkToggled()
    {
        if (swiTerms.isChecked() && swiPrivacy.isChecked() && swiPrivacyStatement.isChecked())
        {
            btnAccept.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the button's layout space, so the screen does not shift when it
            // appears.
            btnAccept.setVisibility(View.INVISIBLE);
        }

    }
}
