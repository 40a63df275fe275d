/*
 * Collects a feedback report and posts it as JSON to the feedback endpoint. The report has a type
 * picked from a drop-down menu, an email, a message and an optional image. The three text fields
 * share this activity as their TextWatcher, and afterTextChanged recolours the submit button
 * whenever all three are filled. A submit click checks the fields and the email pattern, then
 * updateInfo builds the request and shows the loading overlay; enableSubBtn blocks repeat submits
 * until a check fails or the request ends. A picked image reaches bitmapBase64 through
 * onActivityResult, and updateInfo sends it when it is set.
 */
package com.fenledex.vpn.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fenledex.vpn.App;
import com.fenledex.vpn.R;
import com.fenledex.vpn.utils.AppAPI;
import com.fenledex.vpn.utils.GetSomeUniqueKeys;
import com.fenledex.vpn.utils.SingleVolleyRequestQueue;
import com.fenledex.vpn.utils.Utils;
import com.fenledex.vpn.utils.XJsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements TextWatcher {

    private ImageView ivBack;

    private Button btnSubmit;
    private FrameLayout flLoading;

    private LinearLayout llSelect;
    private TextView menuText0;
    private TextView menuText1;
    private TextView menuText2;
    private TextView menuText3;
    private TextView menuText4;
    private TextView menuText5;

    private ImageView imageView;

    private EditText etFeedbackType;
    private EditText etFeedbackEmail;
    private LinearLayout llSelectMenu;
    private EditText etFeedbackContent;
    private ImageView ivImageClose;

    /**
     * Request code that links the gallery result in onActivityResult back to getImage.
     */
    private static final int RESULT_LOAD_IMAGE = 0x101;
    /**
     * Base64 text of the picked image; null when no image is chosen or after the close icon clears
     * it.
     */
    private String bitmapBase64;

    /**
     * Set to false when a submit starts, and back to true after a failed check, a request error,
     * or the request finishing.
     */
    private boolean enableSubBtn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        initClick();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);

        btnSubmit = findViewById(R.id.iv_submit);
        flLoading = findViewById(R.id.fl_loading);

        llSelect = findViewById(R.id.ll_select);
        menuText0 = findViewById(R.id.tv0);
        menuText1 = findViewById(R.id.tv1);
        menuText2 = findViewById(R.id.tv2);
        menuText3 = findViewById(R.id.tv3);
        menuText4 = findViewById(R.id.tv4);
        menuText5 = findViewById(R.id.tv5);

        imageView = findViewById(R.id.iv_image);

        etFeedbackType = findViewById(R.id.et_feedback_type);
        etFeedbackEmail = findViewById(R.id.et_feedback_email);
        llSelectMenu = findViewById(R.id.ll_select_menu);
        etFeedbackContent = findViewById(R.id.et_feedback_content);
        ivImageClose = findViewById(R.id.iv_image_cancel);
    }

    private void initClick() {

        etFeedbackType.addTextChangedListener(this);
        etFeedbackEmail.addTextChangedListener(this);
        etFeedbackContent.addTextChangedListener(this);

        ivBack.setOnClickListener(view -> {
            finish();
        });
        llSelect.setOnClickListener(view -> {
            // Tapping the selector toggles the menu; both GONE and INVISIBLE count as hidden.
            if (llSelectMenu.getVisibility() == View.GONE || llSelectMenu.getVisibility() == View.INVISIBLE) {
                llSelectMenu.setVisibility(View.VISIBLE);
            } else {
                llSelectMenu.setVisibility(View.GONE);
            }
        });
        // Each of the six menu entries writes its own type string into the type field and closes
        // the menu; the setText also runs afterTextChanged, which recolours the button.
        menuText0.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type1));
            llSelectMenu.setVisibility(View.GONE);
        });
        menuText1.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type2));
            llSelectMenu.setVisibility(View.GONE);
        });
        menuText2.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type3));
            llSelectMenu.setVisibility(View.GONE);
        });
        menuText3.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type4));
            llSelectMenu.setVisibility(View.GONE);
        });
        menuText4.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type5));
            llSelectMenu.setVisibility(View.GONE);
        });
        menuText5.setOnClickListener(view -> {
            etFeedbackType.setText(getString(R.string.string_feedback_type6));
            llSelectMenu.setVisibility(View.GONE);
        });
        btnSubmit.setOnClickListener(view -> {
            // While the flag is false, clicks are ignored, so a second tap during a request does
            // nothing.
            if (enableSubBtn) {
                enableSubBtn = false;
                String content = etFeedbackContent.getText().toString().trim();
                String email = etFeedbackEmail.getText().toString().trim();
                String title = etFeedbackType.getText().toString().trim();

                boolean isEmail = isEmail(email);
                // Empty fields are checked before the email format, so an empty email gets the
                // general failure toast, not the email one.
                if (TextUtils.isEmpty(content) || TextUtils.isEmpty(email) || TextUtils.isEmpty(title)) {
                    Toast.makeText(App.applicationContext, getString(R.string.string_feedback_toast_failed), Toast.LENGTH_LONG).show();
                    enableSubBtn = true;
                } else {
                    if (isEmail) {
                        updateInfo(title, content, email);
                    } else {
                        Toast.makeText(App.applicationContext, getString(R.string.string_feedback_toast_failed_email), Toast.LENGTH_LONG).show();
                        enableSubBtn = true;
                    }
                }
            }
        });

        // Exceptions from starting the picker are printed instead of crashing, for example when no
        // app handles the pick intent.
        imageView.setOnClickListener(view -> {
            try {
                getImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ivImageClose.setOnClickListener(v -> {
            // Clearing resets both the preview and the data, so the next submit sends no
            // imageData.
            imageView.setImageURI(Uri.EMPTY);
            bitmapBase64 = null;
            ivImageClose.setVisibility(View.GONE);
        });

    }

    private void updateInfo(String title, String content, String email) {
        enableSubBtn = false;
        flLoading.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", "10081");
        map.put("email", email);
        map.put("title", title);
        map.put("content", content);
        map.put("deviceId", GetSomeUniqueKeys.getUniqueId(FeedBackActivity.this));
        // The version field joins the app_name_for_data string and a fixed version text with a
        // slash.
        map.put("versionName", getString(R.string.app_name_for_data) + "/1.1.6");

        // IMAGE
        if (bitmapBase64 != null) {
            // imageData is left out entirely when no image is picked, not sent as null.
            map.put("imageData", bitmapBase64);
        }
        JSONObject sendParameters = new JSONObject(map);
        final XJsonObjectRequest jsonRequestPOST = new XJsonObjectRequest(
                Request.Method.POST,
                AppAPI.API + "app/v2/feedback/add", sendParameters,
                response -> {
                    // On success a toast is shown and the screen closes.
                    Toast.makeText(App.applicationContext, getString(R.string.string_feedback_toast_success), Toast.LENGTH_LONG).show();
                    finish();
                },
                error -> {
                    // On error no message is shown; the flag is set back so the user can submit
                    // again, and the finished listener below hides the overlay.
                    enableSubBtn = true;
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the headers built by GetSomeUniqueKeys.getHead.
                return GetSomeUniqueKeys.getHead();
            }
        };

        // A 5000 ms timeout with zero retries, so a slow request fails once after five seconds
        // instead of being sent again.
        jsonRequestPOST.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                1.0f));

        SingleVolleyRequestQueue.getInstance(this).addToRequestQueue(jsonRequestPOST);

        // A new listener is added to the shared queue on every submit. The identity check makes it
        // react only to this request and ignore other requests on that queue. It removes itself
        // in a later step, as Volley is still looping over its listeners when it calls one.
        SingleVolleyRequestQueue.getInstance(this).getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>() {
            @Override
            public void onRequestFinished(Request<JSONObject> request) {
                if (jsonRequestPOST == request) {
                    // Runs for success and error alike, so the overlay is hidden however the
                    // request ends.
                    enableSubBtn = true;
                    flLoading.setVisibility(View.GONE);
                    new Handler(Looper.getMainLooper()).post(() -> SingleVolleyRequestQueue.getInstance(FeedBackActivity.this).getRequestQueue().removeRequestFinishedListener(this));
                }
            }
        });
    }


    public static boolean isEmail(String strEmail) {
        String strPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after a change to any of the three fields and rereads all three, so it does not
        // matter which field changed.
        String content = etFeedbackContent.getText().toString().trim();
        String email = etFeedbackEmail.getText().toString().trim();
        String title = etFeedbackType.getText().toString().trim();

        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(title)) {
            // Only the look changes between filled and unfilled: the text stays white and the
            // button stays clickable, and the click handler does the checks.
            btnSubmit.setBackgroundResource(R.drawable.button_submit_blue);
            btnSubmit.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            btnSubmit.setBackgroundResource(R.drawable.button_submit_gray);
            btnSubmit.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }


    public void getImage() {
        Log.d("Upload", "inside gallery upload");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chosen image comes back in onActivityResult under RESULT_LOAD_IMAGE.
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must match and data must be non-null; a cancelled pick leaves the previous
        // image and bitmapBase64 unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK)
            //data.getData returns the content URI for the selected Image
            if (data != null) {
                try {
                    // The preview is shown only once the image is encoded. If reading or encoding
                    // throws, the exception is printed and the preview and bitmapBase64 both keep
                    // the previous image.
                    bitmapBase64 = Utils.bitmapToBase64(Utils.getBitmapFormUri(FeedBackActivity.this, data.getData()));
                    handlePickImage(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    private void handlePickImage(Intent dataGet) {
        if (dataGet == null) {
            return;
        }
        Uri selectedImage = dataGet.getData();
        // The preview loads from the same URI that was encoded, and the close icon appears only
        // once there is an image to clear.
        imageView.setImageURI(selectedImage);
        ivImageClose.setVisibility(View.VISIBLE);
    }
}
