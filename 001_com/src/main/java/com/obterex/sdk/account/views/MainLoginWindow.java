/*
 * Builds the main sign-in screen on a layout inflated once per class. The constructor finds the
 * express button, the email area and two text links. It shows or hides the express button and the
 * email area from the account singleton's showGuest and showEmail flags, and routes the links to
 * the Register and EmailLogin windows. It then calls setButtonsVisibility, which sends each type
 * in the SDK's social type list to addSmallBt when there are three or more, and to addLargeBt
 * otherwise; the added views log in with their type when tapped. canBeClosedByUser notifies the
 * account singleton that the user backed out of this screen and reports false.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.List;

public class MainLoginWindow extends BaseWindow{

    /**
     * Shared by every instance, so buttons added by an earlier instance are still in the rows when
     * a new one is built.
     */
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd__account_main_login" ), null);
    }

    private LinearLayout mLargeLy, mSmallLy;
    private LinearLayout emailLy;
    private Button expressLoginBtn;

    public MainLoginWindow() {
        super(view,WindowId.MainLogin);

        final Activity activity = ContextUtils.getCurrentActivity();
        mLargeLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity,"fp__account_login_large_ly"));
        mSmallLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity,"fp__account_login_small_ly"));
        emailLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity,"email_layout"));
        expressLoginBtn = (Button)view.findViewById(ResourceUtils.getId(activity,"dd__account_express_login_button"));

        TextView registerClickable = (TextView)view.findViewById(ResourceUtils.getId(activity,"fp__account_register_clickable"));
        TextView emailLoginClickable = (TextView)view.findViewById(ResourceUtils.getId(activity,"fp__account_email_login_clickable"));

        // Clearing the transformation method shows the label as written instead of in the button's
        // default all-caps form.
        expressLoginBtn.setTransformationMethod(null);

        expressLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Express login needs no input and signs in directly.
                ObterexAccount.getInstance().login(ObterexAccountType.Express);
            }
        });

        // Visibility is set both ways because the shared view may still carry the state left by an
        // earlier instance.
        if(!ObterexAccount.getInstance().showGuest){
            expressLoginBtn.setVisibility(View.GONE);
        }else{
            expressLoginBtn.setVisibility(View.VISIBLE);
        }

        if(!ObterexAccount.getInstance().showEmail){
            emailLy.setVisibility(View.GONE);
        }else{
            emailLy.setVisibility(View.VISIBLE);
        }

        registerClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.Register);
            }
        });

        emailLoginClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.EmailLogin);
            }
        });

        // The progress dialog wraps the synchronous button build and is dismissed as soon as
        // setButtonsVisibility returns.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        setButtonsVisibility();
        if( progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }
    }

    private void setButtonsVisibility() {
        Activity activity = ContextUtils.getCurrentActivity();
        List<String> typeList = ObterexSdk.getSocialTypeList();

        // The play-with label starts hidden and is shown only when the icon row is used.
        TextView playWithSocial = (TextView) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__account_social_play_with"));
        playWithSocial.setVisibility(View.GONE);

        // Unlike the bind screen, every listed type is offered, with no filtering by the session's
        // type. Example: three types give three icons plus the label, two give two large buttons
        // and no label, and an empty list adds nothing and leaves the label hidden.
        if (typeList.size() >= 3) {
            playWithSocial.setVisibility(View.VISIBLE);
            for (String type : typeList) {
                ObterexAccountType accountType = ObterexAccountType.fromString(type);
                addSmallBt(activity, accountType);
            }
        } else if (typeList.size() < 3) {
            for (String type : typeList) {
                ObterexAccountType accountType = ObterexAccountType.fromString(type);
                addLargeBt(activity, accountType);
            }

        }
    }
    private void addLargeBt(Activity activity, ObterexAccountType type) {
        // Nothing here clears the rows and the view is shared, so this check is what keeps a
        // second MainLoginWindow from adding the same buttons again.
        if (!isInLayout(type.name().toLowerCase(), mLargeLy)) {
            String typeString = type.name().toLowerCase();
            final Button button = new Button(activity);

            // For Express the names become dd__account_express_logo, dd__account_express_lg_bt and
            // dd__account_large_lable_express.
            String iconStr = String.format("dd__account_%s_logo", typeString);
            Drawable icon = activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity,
                    iconStr));
            // The bounds must be set before setCompoundDrawables, which draws the icon with the
            // drawable's own bounds.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            button.setCompoundDrawables(icon, null, null, null);
            int h = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId
                    (activity, "dd__account_bt_height"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h);
            int top = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId
                    (activity, "dd__account_main_button_margin_top"));
            layoutParams.setMargins(0, top, 0, 0);
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(ResourceUtils.getDrawableId(activity,
                    String.format("dd__account_%s_lg_bt", typeString)));
            int p = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId
                    (activity, "dd__account_main_button_padding"));
            button.setPadding(p, 0, p, 0);
            button.setText(activity.getString(ResourceUtils.getStringId(activity,
                    String.format("dd__account_large_lable_%s", typeString))));
            // The lowercase type name is the duplicate-check key and is turned back into the login
            // type on tap.
            button.setTag(typeString);
            int color = activity.getResources().getColor(ResourceUtils.getColorId(activity,
                    "dd__black"));
            button.setTextColor(color);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = button.getTag().toString();
                    ObterexAccountType type = ObterexAccountType.fromString(tag);
                    ObterexAccount.getInstance().login(type);
                }
            });
            mLargeLy.addView(button);
        }
    }

    private void addSmallBt(Activity activity, ObterexAccountType type) {
        if (!isInLayout(type.name().toLowerCase(), mSmallLy)) {
            String typeString = type.name().toLowerCase();
            final ImageView imageView = new ImageView(activity);
            String iconStr = String.format("dd__account_%s_logo", typeString);
            imageView.setImageResource(ResourceUtils.getDrawableId(activity, iconStr));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top-margin dimension is reused as equal left and right spacing between icons.
            int m = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId
                    (activity, "dd__account_main_button_margin_top"));
            layoutParams.setMargins(m, 0, m, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(ResourceUtils.getDrawableId(activity,
                    String.format("dd__account_%s_lg_bt", typeString)));
            int p = activity.getResources().getDimensionPixelSize(ResourceUtils.getDimenId
                    (activity, "dd__account_main_small_buttons_button_padding"));
            imageView.setPadding(p, p, p, p);
            imageView.setTag(typeString);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = imageView.getTag().toString();
                    ObterexAccountType type = ObterexAccountType.fromString(tag);
                    // Logs in with the type stored in the icon's tag.
                    ObterexAccount.getInstance().login(type);
                }
            });
            mSmallLy.addView(imageView);
        }
    }


    /**
     * Asked whether the user may close this window. Each time it notifies the account singleton
     * through backOnmainLoginUI and reports false.
     */
    @Override
    protected boolean canBeClosedByUser() {
        ObterexAccount.getInstance().backOnmainLoginUI();
        return false;
    }

    /**
     * Returns true as soon as a child's tag string equals the given tag, and false when no child
     * matches or the layout is empty.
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
}
