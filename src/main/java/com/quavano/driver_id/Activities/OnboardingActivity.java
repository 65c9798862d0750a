/*
 * Shows a fixed run of onboarding pages in one layout, changing the title, description, icon,
 * tint, background and status bar colour as the user moves forward or back. A single page counter
 * drives everything: onClick moves it by one, and reloadDetails applies the views that page sets.
 * Moving past page 8 opens the main navigation screen and closes onboarding.
 */
package com.quavano.driver_id.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavano.driver_id.Managers.ColorManager;
import com.quavano.driver_id.R;

public class OnboardingActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnNext;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtBack;

    private ImageView imgIcon;
    private ConstraintLayout conMain;

    /**
     * Runs from 1 to 9: pages 1 to 8 are screens, and 9 ends onboarding. It is not saved, so a
     * recreated activity starts again at page 1.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        // Setup layout views
        btnNext = findViewById(R.id.btn_next);
        txtTitle = findViewById(R.id.txt_title);
        txtDescription = findViewById(R.id.txt_description);
        txtBack = findViewById(R.id.txt_goBack);
        imgIcon = findViewById(R.id.img_icon);
        conMain = findViewById(R.id.scr_main);

        // Setup click listeners
        btnNext.setOnClickListener(this);
        txtBack.setOnClickListener(this);

        currentPage = 1;

        reloadDetails();
    }

    @Override
    public void onClick(View view) {
        // Next adds one and Back subtracts one. Back is invisible on page 1, so the page cannot
        // drop below 1 from the screen.
        switch (view.getId()) {
            case R.id.btn_next:
                currentPage++;
                reloadDetails();
                break;
            case R.id.txt_goBack:
                currentPage--;
                reloadDetails();
                break;
        }
    }

    /**
     * Each case sets only some views, so what stays on screen depends on the page you came from.
     * Going back from 8 to 7, case 7 restores the next label and the white tint that page 8
     * removed.
     */
    private void reloadDetails() {
        // Setup the next screen based on current page
        ColorManager colorManager = ColorManager.getInstance();

        Window window = getWindow();
        // Needed so that the setStatusBarColor calls in the cases below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        switch (currentPage) {
            case 1:
                txtTitle.setText(R.string.txt_onboardingTitle1);
                txtDescription.setText(R.string.txt_onboardingMessage1);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_did));
                // Page 1 hides Back and clears the tint so the icon keeps its own colours.
                txtBack.setVisibility(View.INVISIBLE);
                imgIcon.setImageTintList(null);
                break;
            case 2:
                txtTitle.setText(R.string.txt_onboardingTitle2);
                txtDescription.setText(R.string.txt_onboardingMessage2);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_ai));
                // Pages 3 to 6 set no tint, so they keep this white one.
                imgIcon.setImageTintList(colorManager.getWhiteIconTintColour(getApplicationContext()));
                txtBack.setVisibility(View.VISIBLE);
                break;
            case 3:
                txtTitle.setText(R.string.txt_onboardingTitle3);
                txtDescription.setText(R.string.txt_onboardingMessage3);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_wheel));
                conMain.setBackgroundColor(getColor(R.color.colorGlobalGreen));
                window.setStatusBarColor(getColor(R.color.colorGlobalGreen));
                break;
            case 4:
                txtTitle.setText(R.string.txt_onboardingTitle4);
                txtDescription.setText(R.string.txt_onboardingMessage4);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_phone));
                conMain.setBackgroundColor(getColor(R.color.colorOrange));
                window.setStatusBarColor(getColor(R.color.colorOrange));
                break;
            case 5:
                txtTitle.setText(R.string.txt_onboardingTitle5);
                txtDescription.setText(R.string.txt_onboardingMessage5);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_tick));
                conMain.setBackgroundColor(getColor(R.color.colorGlobalGreen));
                window.setStatusBarColor(getColor(R.color.colorGlobalGreen));
                break;
            case 6:
                txtTitle.setText(R.string.txt_onboardingTitle6);
                txtDescription.setText(R.string.txt_onboardingMessage6);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_support));
                conMain.setBackgroundColor(getColor(R.color.colorOrange));
                window.setStatusBarColor(getColor(R.color.colorOrange));
                break;
            case 7:
                txtTitle.setText(R.string.txt_onboardingTitle7);
                txtDescription.setText(R.string.txt_onboardingMessage7);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_alert));
                conMain.setBackgroundColor(getColor(R.color.colorRed));
                window.setStatusBarColor(getColor(R.color.colorRed));
                // Restores the next label when the user comes back from page 8.
                btnNext.setText(R.string.btn_next);
                imgIcon.setImageTintList(colorManager.getWhiteIconTintColour(getApplicationContext()));
                break;
            case 8:
                txtTitle.setText(R.string.txt_onboardingTitle8);
                txtDescription.setText(R.string.txt_onboardingMessage8);
                imgIcon.setImageDrawable(getDrawable(R.drawable.icon_did));
                conMain.setBackgroundColor(getColor(R.color.colorGlobalGreen));
                window.setStatusBarColor(getColor(R.color.colorGlobalGreen));
                imgIcon.setImageTintList(null);
                // Page 8 is the last screen, so its button reads as the start action.
                btnNext.setText(R.string.btn_getStarted);
                break;
            // Reached by pressing the button on page 8; the next screen is started without any
            // extras.
            case 9:
                // Onboarding is complete - go to fragment navigation activity

                Intent intent = new Intent(getApplicationContext(), FragmentNavigationActivity.class);

                startActivity(intent);

                // Finishing keeps onboarding out of the back stack.
                finish();
        }
    }
}
