/*
 * Builds the screen that links further sign-in types to the current session. The constructor wires
 * the FPID label, a switch-account button and an email link on a layout inflated once per class,
 * then calls reload(). reload() clears both button rows, fills the FPID text and hides the switch
 * button when the user center is already in the window stack. It then calls setButtonsVisibility,
 * which drops the session's own account type from the SDK's social type list and sends the
 * remaining types to addSmallBt or addLargeBt. Each added view carries its type name as its tag,
 * and tapping it passes that type to bind().
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BindAccountWindow extends BaseWindow {

    /**
     * Inflated once in the static initializer and shared by every instance, so the constructor's
     * lookups and listeners act on the same view tree each time a window is built.
     */
    private final static View view;

    static {
        // Class initialization needs a current activity to exist. The layout is inflated with no
        // parent, so BaseWindow receives a detached root view.
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd__account_bind"), null);
    }

    /**
     * Rows for the bind choices: mLargeLy holds full-width labelled buttons and mSmallLy holds
     * icon-only views.
     */
    private LinearLayout mLargeLy, mSmallLy;
    private ImageButton switchAccountButton;
    private TextView fpidText;

    private TextView bindEmailClickable;

    public BindAccountWindow() {
        super(view, WindowId.BindAccount);
        final Activity activity = ContextUtils.getCurrentActivity();
        mLargeLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity,
                "dd__account_bind_large_ly"));
        mSmallLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity,
                "dd__account_bind_small_ly"));

        switchAccountButton = (ImageButton) view.findViewById(ResourceUtils.getId(activity,
                "fp__account_switch_account_button"));

        fpidText = (TextView) view.findViewById(ResourceUtils.getId(activity,
                "fp__account_fpid"));

        bindEmailClickable = (TextView) view.findViewById(ResourceUtils.getId(activity,
                "fp__account_bind_email_clickable"));


        // Opens the switch-account window on top of this one.
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
            }
        });

        // Opens the email binding form.
        bindEmailClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
            }
        });

        // Fills the rows for the first time. reload() clears them before refilling, so later calls
        // rebuild the rows rather than append to them.
        reload();
    }

    @Override
    public void reload() {
        // Clearing first keeps repeated reloads from stacking old buttons, because isInLayout only
        // looks at what is currently in each row.
        mLargeLy.removeAllViews();
        mSmallLy.removeAllViews();
        // Fill the "{}" placeholder of the text with the current FPID
        Activity activity = ContextUtils.getCurrentActivity();
        // Every "{}" in the localized string is replaced with the session's FPID.
        fpidText.setText(activity.getString(ResourceUtils.getStringId(activity, "dd__account_fpid")).replaceAll("\\{\\}", ObterexAccount.getInstance().getSession().getFpid()));
        // While the user center is in the stack, switching accounts from here is hidden; otherwise
        // the button is shown again, because the shared view may still hold the GONE state from an
        // earlier reload.
        if ( WindowManager.getInstance().isUserCenterInStack()) {
            switchAccountButton.setVisibility(View.GONE);
        } else {
            switchAccountButton.setVisibility(View.VISIBLE);
        }

        setButtonsVisibility();
    }

    private void setButtonsVisibility() {
        Activity activity = ContextUtils.getCurrentActivity();
        ObterexAccountType accountType = ObterexAccount.getInstance().getSession().getAccountType();
        List<String> typeList = ObterexSdk.getSocialTypeList();

        List<String> availableTypes = new ArrayList<String>();

        // Keeps only the types that differ from the session's current account type, since the
        // account is already signed in with that type.
        for(String type:typeList){
            if(!ObterexAccountType.fromString(type).equals(accountType)){
                availableTypes.add(type);
            }
        }


        // The email link follows the account singleton's showEmail flag on every reload.
        if(!ObterexAccount.getInstance().showEmail){
            bindEmailClickable.setVisibility(View.GONE);
        }else{
            bindEmailClickable.setVisibility(View.VISIBLE);
        }

        // With three or more types the choices go into the icon row, and with fewer they become
        // large labelled buttons. Example: types a, b, c, d with the session on b leave three, so
        // small icons are used; types a, b, c with the session on b leave two, so large buttons
        // are used.
        if (availableTypes.size() >= 3) {
            for(String type : availableTypes){
                addSmallBt(activity,ObterexAccountType.fromString(type));
            }
        } else if (availableTypes.size() < 3) {
            for(String type : availableTypes){
                addLargeBt(activity, ObterexAccountType.fromString(type));
            }

        }
    }

    private void addLargeBt(Activity activity, ObterexAccountType type) {
        // Skips a type whose tag is already in the row, so a duplicate entry in the type list
        // produces one button.
        if (!isInLayout(type.name().toLowerCase(), mLargeLy)) {
            String typeString = type.name().toLowerCase();
            Log.e("suiyi","typeString:"+String.format("dd__account_%s_logo", typeString));
            final Button button = new Button(activity);

            // Resource names are built from the lowercase enum name. For Express the lookups are
            // dd__account_express_logo, dd__account_express_lg_bt and dd__account_bind_express.
            String iconStr = String.format("dd__account_%s_logo", typeString);
            Drawable icon = activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity,
                    iconStr));
            // setCompoundDrawables draws the icon with the drawable's own bounds, so they are set
            // to its minimum size first.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            button.setCompoundDrawables(icon, null, null, null);
            int h = activity.getResources().getDimensionPixelSize(ResourceUtils
                    .getDimenId(activity, "dd__account_bt_height"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h);
            int top = activity.getResources().getDimensionPixelSize(ResourceUtils
                    .getDimenId(activity, "dd__account_main_button_margin_top"));
            layoutParams.setMargins(0, top, 0, 0);
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(ResourceUtils.getDrawableId(activity,
                    String.format("dd__account_%s_lg_bt", typeString)));
            int p = activity.getResources().getDimensionPixelSize(ResourceUtils
                    .getDimenId(activity, "dd__account_main_button_padding"));
            button.setPadding(p, 0, p, 0);
            button.setText(activity.getString(ResourceUtils.getStringId(activity,
                    String.format("dd__account_bind_%s", typeString))));
            // The tag serves both as the key for isInLayout and as the value the click handler
            // turns back into an account type.
            button.setTag(typeString);
            int color = activity.getResources().getColor(ResourceUtils
                    .getColorId(activity, "dd__black"));
            button.setTextColor(color);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = button.getTag().toString();
                    ObterexAccountType type = ObterexAccountType.fromString(tag);
                    // Starts binding the tapped type to the current account.
                    ObterexAccount.getInstance().bind(type);
                }
            });
            mLargeLy.addView(button);
        }
    }

    /**
     * Scans the children linearly and compares each tag string with the given one. Returns true on
     * the first match and false for an empty layout.
     */
    private boolean isInLayout(String tag, ViewGroup layout) {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = layout.getChildAt(i);
            if (tag.equals(childView.getTag().toString())) {
                return true;
            }
        }
        return false;
    }

    private void addSmallBt(Activity activity, ObterexAccountType type) {
        if (!isInLayout(type.name().toLowerCase(), mSmallLy)) {
            String typeString = type.name().toLowerCase();
            Log.e("suiyi","typeString:"+String.format("dd__account_%s_logo", typeString));
            final ImageView imageView = new ImageView(activity);
            String iconStr = String.format("dd__account_%s_logo", typeString);
            imageView.setImageResource(ResourceUtils.getDrawableId(activity, iconStr));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top-margin dimension is reused here as equal left and right spacing between
            // icons.
            int m = activity.getResources().getDimensionPixelSize(ResourceUtils
                    .getDimenId(activity, "dd__account_main_button_margin_top"));
            layoutParams.setMargins(m, 0, m, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(ResourceUtils.getDrawableId(activity,
                    String.format("dd__account_%s_lg_bt", typeString)));
            int p = activity.getResources().getDimensionPixelSize(ResourceUtils
                    .getDimenId(activity, "dd__account_main_small_buttons_button_padding"));
            imageView.setPadding(p, p, p, p);
            // Same tag scheme as the large buttons: it feeds both the duplicate check and the
            // click handler.
            imageView.setTag(typeString);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = imageView.getTag().toString();
                    ObterexAccountType type = ObterexAccountType.fromString(tag);
                    ObterexAccount.getInstance().bind(type);
                }
            });
            mSmallLy.addView(imageView);
        }
    }
}
