/*
 * Saves the homepage typed into the dialog. The text is accepted only if it matches the platform's
 * web URL pattern; a missing scheme is then prefixed, the URL is stored, and its host is recorded
 * for analytics. Text that fails the check gets an error dialog instead, and nothing is stored.
 */
package com.renrino.appviewer.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Patterns;
import android.widget.EditText;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.UserDimension;

class HomepageOkListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HomepageOkListener(BrowserSettingsController controller, EditText homepageInput) {
        this.controller = controller;
        this.homepageInput = homepageInput;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        String urlToSave = homepageInput.getText().toString();
        boolean isWebUrl = Patterns.WEB_URL.matcher(urlToSave).matches();
        if(isWebUrl) {
            // Add the scheme if it is missing
            if(!urlToSave.toLowerCase().startsWith("http://") && !urlToSave.toLowerCase().startsWith("https://"))
                urlToSave = new StringBuilder("http://").append(urlToSave).toString();
        }
        if(isWebUrl) {
            CommonUtils.setStringSetting(CommonUtils.SettingNames.DEFAULT_HOMEPAGE, urlToSave);
            // Failures in parsing or tracking are swallowed; the homepage has already been saved
            // above.
            try {
                String hostname = Uri.parse(urlToSave).getHost();
                CommonUtils.trackEvent(CommonUtils.EventCategory.Settings, CommonUtils.EventAction.SetHomepage, "customHomepage");
                CommonUtils.trackUserDimension(CommonUtils.UserDimension.Homepage, hostname);
            } catch (Exception e) {}
        } else {
            // The editor is not reopened, so the user has to choose the homepage row again.
            AlertDialog.Builder builder = (new AlertDialog.Builder(controller.activity)).setTitle("Invalid home page").setMessage("The home page specified is not valid. Please try again.").setPositiveButton("Dismiss", new InvalidHomepageDismissListener(this));
            builder.show();
        }
    }

    private final EditText homepageInput;
}
