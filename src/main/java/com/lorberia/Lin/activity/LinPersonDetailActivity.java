/*
 * Shows the signed-in user's profile from the LinUserInfo singleton and lets the user edit the
 * avatar, nickname, gender, birthdate, constellation and signature. The nickname is edited in
 * place, while the other fields use a shared popup window or, for the signature, a separate
 * screen. Pending edits live in the index and date fields and in the views, and bInfoChanged
 * records whether any of them moved, which also colours the modify button. Network work runs on
 * plain threads that post a status string to one Handler, which picks the next step from that
 * string. Avatar changes go pick or capture, crop, token, upload, URL update, then local rename
 * and store; profile changes go copy into the singleton, update, then store.
 */
package com.lorberia.Lin.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.custom.LinConstellationAdapter;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.info.LinUserStateInfo;
import com.lorberia.Lin.media.LinMediaManager;
import com.lorberia.Lin.tool.LinActivityManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.crop.bettycc.cropimage.library.Crop;
import com.lorberia.image.AsynImageLoader;
import com.lorberia.walnutlabs.android.ProgressHUDManager;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LinPersonDetailActivity extends LinActivity{

    /**
     * Passed to setActivityName in onCreate before the layout is set.
     */
    private final String activity_name = "lin_person_detail_activity";

    private Button modifyPersonDetailButton;
    private Button loginOutButton;
    private LinearLayout avatarLayout;
    private LinearLayout nicknameLayout;
    private LinearLayout genderLayout;
    private LinearLayout birthdateLayout;
    private LinearLayout constellationLayout;
    private LinearLayout signatureLayout;
    
    private ImageView avatarImageView;
    private EditText nicknameEditText;
    private TextView genderTextView;
    private TextView birthdateTextView;
    private TextView constellationTextView;
    private TextView signatureTextView;

    /**
     * One popup instance serves every picker; openDialog swaps in a new content view each time it
     * is opened.
     */
    private PopupWindow popupWindow;

    /**
     * The pending birthdate that finishModifyPersonDetail copies into LinUserInfo; -1 means unset
     * as loaded by setUIInfo. The month is 1-based, one more than the DatePicker month.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    // The birthdate popup's wheel; setBirthdateButton takes it into year, month and day.
    private int pickYear, pickMonth, pickDay;
    
    /**
     * Indexes into LinUserStateInfo.genders and LinUserStateInfo.constellations, or -1 when none
     * is set; the gender popup only ever writes 1 or 2.
     */
    private int genderIndex = -1;
    private int constellationIndex = -1;

    /**
     * Starts as the stored URL and is overwritten by upCompletionHandler with the new server URL,
     * which renameFile and storeAvatarUrl then read.
     */
    private String avatarUrl = "";
    
    /**
     * Selectors that openDialog compares to pick which content to build.
     */
    private int TYPE_AVATAR = 0;
    private int TYPE_GENDER = 1;
    private int TYPE_BIRTHDATE = 2;
    private int TYPE_CONSTELLATION = 3;
    private int TYPE_SIGNATURE = 4;

    /**
     * Set by every setter when a shown value really changes and by the nickname watcher, and
     * cleared only on UPDATE_USER_INFO_OK; it gates saving and drives setModifyButtonColor.
     */
    private boolean bInfoChanged = false;
    /**
     * The nickname text just before an edit, captured in beforeTextChanged and compared in
     * afterTextChanged.
     */
    private String tempNickName = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityName(activity_name);
        setContentView(R.layout.activity_person_detail);
        // init looks up views, so it must follow setContentView.
        init();
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    	// Balances the registerReceiver call made in initBroadCastReceiver during onCreate.
    	unregisterReceiver(mReceiver); 
    }

    private void init() {
        initControls();
        initPopupWindow();
        initBroadCastReceiver();
        // setUIInfo runs last because it writes into the views found by initControls.
        setUIInfo();
    }   
    
    private void initControls() {
        modifyPersonDetailButton = findViewById(R.id.modifyPersonDetailButton);
        loginOutButton = findViewById(R.id.loginOutButton);
        
        avatarLayout = findViewById(R.id.avatarLayout);
        nicknameLayout = findViewById(R.id.nicknameLayout);
        genderLayout = findViewById(R.id.genderLayout);
        birthdateLayout = findViewById(R.id.birthdateLayout);
        constellationLayout = findViewById(R.id.constellationLayout);
        signatureLayout = findViewById(R.id.signatureLayout);

        avatarImageView = findViewById(R.id.avatarImageView);
        nicknameEditText = findViewById(R.id.nicknameEditText);
        genderTextView = findViewById(R.id.genderTextView);
        birthdateTextView = findViewById(R.id.birthdateTextView);
        constellationTextView = findViewById(R.id.constellationTextView);
        signatureTextView = findViewById(R.id.signatureTextView);
        
        // The cursor stays hidden until the field is tapped (clickListener) or its row is tapped
        // (changeNickname); taps elsewhere hide it again.
        nicknameEditText.setCursorVisible(false);
        nicknameEditText.setOnClickListener(clickListener);

        nicknameLayout.setOnClickListener(mainControlClickListener);
        modifyPersonDetailButton.setOnClickListener(mainControlClickListener);
        loginOutButton.setOnClickListener(mainControlClickListener);
        avatarLayout.setOnClickListener(mainControlClickListener);
        genderLayout.setOnClickListener(mainControlClickListener);
        birthdateLayout.setOnClickListener(mainControlClickListener);
        constellationLayout.setOnClickListener(mainControlClickListener);
        signatureLayout.setOnClickListener(mainControlClickListener);
    }
    
    /**
     * A focusable popup with a background and outside touches enabled closes when the user touches
     * outside it.
     */
    private void initPopupWindow() {
        popupWindow = new PopupWindow();
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pixel));
        popupWindow.setOutsideTouchable(true);
    }
    
    /**
     * Loads every view and pending field from LinUserInfo. The text watcher is added only after
     * setText, so loading the saved nickname does not mark the form changed. A birthdate of 1990,
     * 7, 3 shows as "1990.7.3", with no zero padding, which matches the format setBirthdateButton
     * compares against.
     */
    private void setUIInfo() {
        setAvatar();
        
        avatarUrl = LinUserInfo.getInstance().getAvatarurl();
        
        nicknameEditText.setText(LinUserInfo.getInstance().getNickname());
        nicknameEditText.addTextChangedListener(textWatcher); 

        // A gender of -1 leaves the label as laid out, since -1 cannot index the genders array.
        if (-1 != LinUserInfo.getInstance().getGender()) {
            genderTextView.setText(LinUserStateInfo.genders[LinUserInfo.getInstance().getGender()]);
        }
        // Seeded even when -1, so saving without touching gender sends -1 back unchanged.
        genderIndex = LinUserInfo.getInstance().getGender();
        
        // Only the year is tested for -1; month and day are shown alongside it whatever they hold.
        if (-1 != LinUserInfo.getInstance().getBirthYear()) {
            StringBuffer birthdate = new StringBuffer();
            birthdate.append(LinUserInfo.getInstance().getBirthYear());
            birthdate.append(".");
            birthdate.append(LinUserInfo.getInstance().getBirthMonth());
            birthdate.append(".");
            birthdate.append(LinUserInfo.getInstance().getBirthDay());
            birthdateTextView.setText(birthdate);
        }
        year = LinUserInfo.getInstance().getBirthYear();
        month = LinUserInfo.getInstance().getBirthMonth();
        day = LinUserInfo.getInstance().getBirthDay();
        
        if (-1 != LinUserInfo.getInstance().getConstellation()) {
            constellationTextView.setText(LinUserStateInfo.constellations[LinUserInfo.getInstance().getConstellation()]);
        }
        constellationIndex = LinUserInfo.getInstance().getConstellation();
        
        signatureTextView.setText(LinUserInfo.getInstance().getSignature());
    }
    
    /**
     * With nothing changed this only shows a toast. Otherwise every pending value is written into
     * the singleton before the request goes out, so the in-memory profile changes even if the
     * server later rejects it; it is saved to storage only on UPDATE_USER_INFO_OK.
     */
    private void finishModifyPersonDetail() {
        if (!bInfoChanged) {
            LinToast.getInstance().show("亲，你还没做任何修改哦！");
        }
        else {
            LinUserInfo.getInstance().setNickname(nicknameEditText.getText().toString());
            LinUserInfo.getInstance().setGender(genderIndex);
            LinUserInfo.getInstance().setBirthYear(year);
            LinUserInfo.getInstance().setBirthMonth(month);
            LinUserInfo.getInstance().setBirthDay(day);
            LinUserInfo.getInstance().setConstellation(constellationIndex);
            LinUserInfo.getInstance().setSignature(signatureTextView.getText().toString());
            uploadUserInfo();
        }
    }
    
    private void uploadUserInfo() {
        // The request runs off the main thread, and its status string comes back through handler,
        // so the UI reacts on the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject updateInfoJSON = new JSONObject();
                // A JSONException is only logged, and the request is still sent with whatever keys
                // were already put.
                try {
                    updateInfoJSON.put("nickname", LinUserInfo.getInstance().getNickname());
                    updateInfoJSON.put("gender", LinUserInfo.getInstance().getGender());
                    updateInfoJSON.put("birth_year", LinUserInfo.getInstance().getBirthYear());
                    updateInfoJSON.put("birth_month", LinUserInfo.getInstance().getBirthMonth());
                    updateInfoJSON.put("birth_day", LinUserInfo.getInstance().getBirthDay());
                    updateInfoJSON.put("constellation", LinUserInfo.getInstance().getConstellation());
                    updateInfoJSON.put("signature", LinUserInfo.getInstance().getSignature());
                }
                catch (JSONException e) {
                    LinLog.log("activity", "LinPersonDetailActivity generate updateInfoJSON err: " + e.getMessage());
                }
                // The returned status string is what handleMessage matches, for example
                // UPDATE_USER_INFO_OK.
                String res = LinHttpManager.getInstance().updateUserInfo(updateInfoJSON, LinUserInfo.getInstance().getAccessToken());
                Message msg = handler.obtainMessage();
                msg.obj = res;
                handler.sendMessage(msg);
            }
        });
        t.start();
    }
    
    /**
     * Persists the singleton; called only after the server accepted the update.
     */
    private void storeUserInfo() {
        LinLog.log("activity", "LinPersonDetailActivity storeUserInfo()");
        LinUserInfo.getInstance().store();
    }
    
    /**
     * Handles taps on the activity's own rows and buttons, dispatching by view id.
     */
    private View.OnClickListener mainControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.modifyPersonDetailButton:{
                    finishModifyPersonDetail();
                    break;
                }
                case R.id.avatarLayout:{
                    changeAvatar();
                    break;
                }
                case R.id.nicknameLayout:{
                    changeNickname();
                    break;
                }
                case R.id.genderLayout:{
                    changeGender();
                    break;
                }
                case R.id.birthdateLayout:{
                    changeBirthdate();
                    break;
                }
                case R.id.constellationLayout:{
                    changeConstellation();
                    break;
                }
                case R.id.signatureLayout:{
                    changeSignature();
                    break;
                }
                case R.id.loginOutButton:{
                    loginOut();
                    break;
                }
                default:
                    break;
            }
            
            // Any tap except on the nickname row ends nickname editing by hiding the cursor and
            // the soft keyboard.
            if (v.getId() != R.id.nicknameLayout) {
                nicknameEditText.setCursorVisible(false);
                hideInputBoard();
            }
        }
    };
    
    /**
     * Attached only to the nickname EditText, so tapping the field itself shows the cursor.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            nicknameEditText.setCursorVisible(true);
        }
    };
    
    private void changeAvatar() {
        openDialog(TYPE_AVATAR);
    }
    
    private void changeNickname() {
        // Moves the caret to the end of the current nickname before showing the keyboard.
        nicknameEditText.setSelection(nicknameEditText.getText().length());
        nicknameEditText.setCursorVisible(true);
        showInputBoard(nicknameEditText);
    }
    
    private void changeGender() {
        openDialog(TYPE_GENDER);
    }
    
    private void changeBirthdate() {
        openDialog(TYPE_BIRTHDATE);
    }
    
    private void changeConstellation() {
        openDialog(TYPE_CONSTELLATION);
    }
    
    private void changeSignature() {
        openDialog(TYPE_SIGNATURE);
    }
    
    /**
     * Builds the content for the given type, then shows the shared popup. The avatar sheet fills
     * the width at the bottom; the other pickers wrap their content and sit in the centre. The
     * signature type instead starts LinSignatureActivity with the current text, and its result
     * arrives in onActivityResult.
     */
    private void openDialog(int type) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = null;
        if (TYPE_AVATAR == type) {
            contentView = inflater.inflate(R.layout.popup_avatar, null);
            TextView captureTextView = contentView.findViewById(R.id.captureTextView);
            TextView photoTextView = contentView.findViewById(R.id.photoTextView);
            captureTextView.setOnClickListener(popupClickListener);
            photoTextView.setOnClickListener(popupClickListener);
        }
        else if (TYPE_GENDER == type) {
            contentView = inflater.inflate(R.layout.popup_gender, null);
            TextView maleTextView = contentView.findViewById(R.id.maleTextView);
            TextView femaleTextView = contentView.findViewById(R.id.femaleTextView);
            maleTextView.setOnClickListener(popupClickListener);
            femaleTextView.setOnClickListener(popupClickListener);
        }
        else if (TYPE_BIRTHDATE == type) {
            contentView = inflater.inflate(R.layout.popup_birthdate, null);
            DatePicker birthdateDataPicker = contentView.findViewById(R.id.birthdateDatePicker);
            Button selectBirthdateButton = contentView.findViewById(R.id.selectBirthdateButton);
            // The wheel starts at the saved birthdate, or at 1985-1-1 when any part is -1.
            pickYear = LinUserInfo.getInstance().getBirthYear();
            pickMonth = LinUserInfo.getInstance().getBirthMonth();
            pickDay = LinUserInfo.getInstance().getBirthDay();
            if (-1 == pickYear || -1 == pickMonth || -1 == pickDay) {
                pickYear = 1985;
                pickMonth = 1;
                pickDay = 1;
            }
            // DatePicker months are 0-based, so a stored month 7 goes in as 6, and a wheel month 6
            // comes back as pickMonth 7.
            birthdateDataPicker.init(pickYear, pickMonth - 1, pickDay, new DatePicker.OnDateChangedListener(){
                @Override
                public void onDateChanged(DatePicker datepicker, int _year, int _month, int _day) {
                    // The pick fields follow the wheel on every change. The saved fields, the
                    // displayed text and bInfoChanged only change when the select button runs
                    // setBirthdateButton.
                    pickYear = _year;
                    pickMonth = _month + 1;
                    pickDay = _day;
                }
            });
            selectBirthdateButton.setOnClickListener(popupClickListener);
        }
        else if (TYPE_CONSTELLATION == type) {
            contentView = inflater.inflate(R.layout.popup_constellation, null);
            ListView constellationListView = contentView.findViewById(R.id.constellationListView);
            LinConstellationAdapter constellationAdapter = new LinConstellationAdapter(this);
            // The adapter gets the same names array that setConstellation indexes, so a list
            // position is directly a constellation index.
            constellationAdapter.constellations = LinUserStateInfo.constellations;
            constellationListView.setAdapter(constellationAdapter);
            constellationListView.setOnItemClickListener(onConstellationClick);
        }
        else if (TYPE_SIGNATURE == type) {
            Intent intent = new Intent(this, LinSignatureActivity.class);
            intent.putExtra("signature", signatureTextView.getText().toString());
            startActivityForResult(intent, LinStatus.REQUEST_MODIFY_SIGNATURE);
        }

        popupWindow.setContentView(contentView);
        
        View view = LayoutInflater.from(this).inflate(R.layout.activity_person_detail, null);

        // Only the avatar sheet is full width and anchored to the bottom centre.
        if (TYPE_AVATAR == type) {
            popupWindow.setWidth(ActionBar.LayoutParams.FILL_PARENT);
            popupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else {
            popupWindow.setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
    
    /**
     * Handles taps inside the avatar, gender and birthdate popups. The popup is dismissed after
     * any tap, including capture and pick, which open other activities.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.captureTextView:{
                    startCapture();
                    break;
                }
                case R.id.photoTextView:{
                    getPhoto();
                    break;
                }
                case R.id.selectBirthdateButton:{
                    setBirthdateButton();
                    break;
                }
                case R.id.maleTextView:{
                    // Male maps to gender index 1 and female to 2 in LinUserStateInfo.genders;
                    // genderIndex is updated even when setGender finds no visible change.
                    genderIndex = 1;
                    setGender(genderIndex);
                    break;
                }
                case R.id.femaleTextView:{
                    genderIndex = 2;
                    setGender(genderIndex);
                    break;
                }
                default:
                    break;
            }
            popupWindow.dismiss();
        }
    };
    
    /**
     * The camera writes its full-size image to LinMediaManager.captureFileName, and the
     * REQUEST_CAPTURE result then crops that same path. A failure to start is only logged.
     */
    private void startCapture() {
        try{
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri uri = Uri.fromFile(new File(LinMediaManager.captureFileName)); //保存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, LinStatus.REQUEST_CAPTURE);
        }catch(Exception e){
            LinLog.log("activity", "LinPersonDetailActivity capture error: " + e.getMessage());
        }
    }
    
    private void getPhoto() {
        // The media manager is initialised before the gallery is opened; the pick is limited to
        // images on external storage.
        LinMediaManager.getInstance().init();
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  "image/*");
            startActivityForResult(intent, LinStatus.REQUEST_PICK);
        } catch (Exception e) {
            LinLog.log("activity", "LinPersonDetailActivity pick image error: " + e.getMessage());
        }
    }
    
    /**
     * Request code 6709 links this launch to the branch in onActivityResult that calls handleCrop;
     * the source path travels as the "file_path" extra.
     */
    private void beginCrop(String file_path) { 
        Intent intent = new Intent(this, LinImageCropActivity.class);
        intent.putExtra("file_path", file_path);
        startActivityForResult(intent, 6709);
    }
    
    /**
     * A successful crop starts the token fetch, which leads on to uploadAvatar.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            getQiniuToken();
        } 
        else if (resultCode == 404) {
            LinLog.log("activity", "LinPersonDetailActivity crop error: " + Crop.getError(result).getMessage());
        }
    }
    
    /**
     * Fetches an upload token off the main thread; GET_QINIU_TOKEN_OK in handleMessage triggers
     * uploadAvatar, which reads the token from LinUserInfo rather than from this message.
     */
    private void getQiniuToken() {
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String res = LinHttpManager.getInstance().getQiniuToken(LinUserInfo.getInstance().getAccessToken());
                Message msg = handler.obtainMessage();
                msg.obj = res;
                handler.sendMessage(msg);
            }
        });
        t.start();
        
    }
    
    /**
     * Uploads LinMediaManager.tempFileName and does nothing if that file does not exist. With a
     * null key the server names the object after its content hash, which upCompletionHandler reads
     * back as "hash".
     */
    private void uploadAvatar() {
        File file = new File(LinMediaManager.tempFileName);
        if (file.exists()) {
            String key = null;
            String token = LinUserInfo.getInstance().getQiniuToken();
            // The system property lin.qiniu.url (host:port), when set, is the upload host, over http.
            String host = System.getProperty("lin.qiniu.url");
            UploadManager uploadManager = host == null ? new UploadManager() : new UploadManager(
                    new Configuration.Builder().zone(new FixedZone(new String[] {host})).useHttps(false).build());
            uploadManager.put(file, key, token, upCompletionHandler, null);
        }
    }
    
    /**
     * Sends the new avatar URL to the app server; the parameter shadows the field of the same
     * name. The UPLOAD_AVATAR_URL_* statuses it posts are handled in handleMessage.
     */
    private void updateAvatarUrl(final String avatarUrl) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject updateInfoJSON = new JSONObject();
                try {
                    updateInfoJSON.put("avatarurl", avatarUrl);
                }
                catch (JSONException e) {
                    LinLog.log("activity", "LinPersonDetailActivity generate updateInfoJSON JSONException: " + e.getMessage());
                }
                String res = LinHttpManager.getInstance().uploadAvatarUrl(updateInfoJSON, LinUserInfo.getInstance().getAccessToken());
                Message msg = handler.obtainMessage();
                msg.obj = res;
                handler.sendMessage(msg);
            }
        });
        t.start();
    }
    
    /**
     * Persists the new URL only after the app server has accepted it.
     */
    private void storeAvatarUrl() {
        LinLog.log("activity", "LinPersonDetailActivity storeAvatarUrl");
        LinUserInfo.getInstance().setAvatarurl(avatarUrl);
        LinUserInfo.getInstance().store();
    }
    
    /**
     * Loads the stored avatar URL asynchronously, with default_avatar shown as the placeholder.
     */
    private void setAvatar() {
        LinLog.log("activity", "lin person detail: url = " + LinUserInfo.getInstance().getAvatarurl());
        AsynImageLoader.getInstance().showImageAsyn(avatarImageView, LinUserInfo.getInstance().getAvatarurl(), R.drawable.default_avatar);
    }
    
    private void renameFile() {
        File file = new File(LinMediaManager.tempFileName);
        String url = avatarUrl.replaceAll("[/:?&]", "");
        file.renameTo(new File(LinMediaManager.genFullPath(url)));
    }
    
    /**
     * Called when the storage upload finishes. On success it builds the avatar URL as qiniuUrl
     * plus the returned hash and sends it to the app server; any failure shows a toast and cancels
     * the HUD that handleMessage started.
     */
    private UpCompletionHandler upCompletionHandler = new UpCompletionHandler(){
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            if(info.isOK()){
                try {
                    avatarUrl = LinMediaManager.qiniuUrl + response.getString("hash"); //new avatarurl on qiniu server
                    updateAvatarUrl(avatarUrl);
                } catch (JSONException e) {
                    LinLog.log("activity", "LinPersonDetailActivity getQiniuAvatarUrl JSONException: " + e.getMessage());
                    LinToast.getInstance().show("上传头像失败");
                    ProgressHUDManager.getInstance().cancelProgressHUD();
                }
            } else {
                LinLog.log("activity", "LinPersonDetailActivity getQiniuAvatarUrl failed: " + LinStatus.UPLOAD_AVATAR_FAILED);
                LinToast.getInstance().show("上传头像失败");
                ProgressHUDManager.getInstance().cancelProgressHUD();
            }
        }
    };
    
    /**
     * Compares the label with the array entry, so picking the gender already shown neither flags a
     * change nor recolours the button.
     */
    private void setGender(int genderIndex) {
        if (!genderTextView.getText().toString().equals(LinUserStateInfo.genders[genderIndex])) {
            genderTextView.setText(LinUserStateInfo.genders[genderIndex]);
            bInfoChanged = true;
            setModifyButtonColor();
        }
    }
    
    private void setConstellation(int position) {
        // The index is stored even when the label already matches.
        constellationIndex = position;
        if (!constellationTextView.getText().toString().equals(LinUserStateInfo.constellations[position])) {
            constellationTextView.setText(LinUserStateInfo.constellations[position]);
            bInfoChanged = true;
            setModifyButtonColor();
        }
    }
    
    /**
     * Commits the wheel values as the pending birthdate. A wheel at 1985, 1, 1 gives "1985.1.1",
     * and only a label that differs from this string flags a change.
     */
    private void setBirthdateButton() {
        year = pickYear;
        month = pickMonth;
        day = pickDay;
        StringBuffer birthdate = new StringBuffer();
        birthdate.append(year);
        birthdate.append(".");
        birthdate.append(month);
        birthdate.append(".");
        birthdate.append(day);
        if (!birthdateTextView.getText().toString().equals(birthdate.toString())) {
            birthdateTextView.setText(birthdate.toString());
            bInfoChanged = true;
            setModifyButtonColor();
        }
    }
    
    /**
     * Receives the text returned by the signature screen; an identical text leaves bInfoChanged as
     * it was.
     */
    private void setSignature(String text) {
        if (!signatureTextView.getText().toString().equals(text)) {
            signatureTextView.setText(text);
            bInfoChanged = true;
            setModifyButtonColor();
        }
    }
    
    /**
     * The tapped position goes straight into setConstellation as an index into the constellations
     * array.
     */
    private AdapterView.OnItemClickListener onConstellationClick = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?>l, View v, int position, long id) {
            setConstellation(position);
            popupWindow.dismiss();
            }
    };
    
    /**
     * Hides the keyboard using the window token of the view that currently has focus.
     */
    private void hideInputBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Toggles the soft keyboard instead of requesting it for a given view.
     */
    private void showInputBoard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(  
                Context.INPUT_METHOD_SERVICE);  
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        // Only RESULT_OK results are handled; a cancelled capture, pick, crop or signature edit
        // changes nothing.
        if (RESULT_OK == resultCode){
            if (LinStatus.REQUEST_CAPTURE == requestCode) {
                beginCrop(LinMediaManager.captureFileName);
            }
            else if (LinStatus.REQUEST_PICK == requestCode) {
                // Resolves the picked content URI to a file path by reading the DATA column of the
                // first row; managedQuery ties the cursor to this activity's lifecycle.
                Uri originalUri = intent.getData(); 
                String[] proj = {MediaStore.Images.Media.DATA};  
                Cursor cursor = managedQuery(originalUri, proj, null, null, null);  
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                cursor.moveToFirst();  
                String file_path = cursor.getString(column_index);
                beginCrop(file_path);
            }
            else if (6709 == requestCode) {
                handleCrop(resultCode, intent);
            }
            else if (LinStatus.REQUEST_MODIFY_SIGNATURE == requestCode) {
                // The signature screen returns its text under the "signature" extra.
                setSignature(intent.getCharSequenceExtra("signature").toString());
            }
        }    
    }
    
    /**
     * Receives the status strings from the three worker threads; created as a field of the
     * activity, it runs on the main thread. gotoLoginActivity is checked before any status, and
     * when it returns true the HUD is cancelled and the activity finishes. String.valueOf turns a
     * null result into "null", so the comparisons never throw.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (gotoLoginActivity()) {
                ProgressHUDManager.getInstance().cancelProgressHUD();
                finishThis();
            }
            else if (String.valueOf(msg.obj).equals(LinStatus.GET_QINIU_TOKEN_OK)) {
                // The HUD started here is cancelled by a failure status below, a failed upload or
                // the SET_AVATAR_OK broadcast.
                uploadAvatar();
                ProgressHUDManager.getInstance().showProgressHUD(LinPersonDetailActivity.this,
                        LinStatus.UPLOADING_AVATAR);
            }
            else if (String.valueOf(msg.obj).equals(LinStatus.GET_QINIU_TOKEN_FAILED) ||
                    String.valueOf(msg.obj).equals(LinStatus.GET_QINIU_TOKEN_EXCEPTION) ||
                    String.valueOf(msg.obj).equals(LinStatus.UPLOAD_AVATAR_URL_FAILED) ||
                    String.valueOf(msg.obj).equals(LinStatus.UPLOAD_AVATAR_URL_EXCEPTION)){
                LinToast.getInstance().show("上传头像失败");
                ProgressHUDManager.getInstance().cancelProgressHUD();
            }
            else if (String.valueOf(msg.obj).equals(LinStatus.UPLOAD_AVATAR_URL_OK)) {
                // The file is renamed before storeAvatarUrl saves the new URL into LinUserInfo.
                renameFile();
                setAvatar();
                storeAvatarUrl();
            }
            else if (String.valueOf(msg.obj).equals(LinStatus.UPDATE_USER_INFO_OK)) {
                LinToast.getInstance().show("修改个人信息成功");
                // Clearing the flag after success returns the modify button to transparent, so a
                // second save without edits only shows a toast.
                bInfoChanged = false;
                setModifyButtonColor();
                storeUserInfo();
            }
            else if (String.valueOf(msg.obj).equals(LinStatus.UPDATE_USER_INFO_EXCEPTION) ||
                    String.valueOf(msg.obj).equals(LinStatus.UPDATE_USER_INFO_FAILED)) {
                // On failure bInfoChanged stays true, so the user can retry; the singleton already
                // holds the edited values.
                LinToast.getInstance().show("修改个人信息失败");
            }
        }
    };
    
    /**
     * Flags a change whenever an edit leaves the nickname different from its text just before that
     * edit. Typing a letter and then deleting it still flags, because the second edit is compared
     * with the first edit's result rather than with the loaded name.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (!tempNickName.equals(s.toString())) {
                bInfoChanged = true;
                setModifyButtonColor();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            tempNickName = s.toString();
            nicknameEditText.setCursorVisible(true);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };
    
    /**
     * Yellow marks unsaved edits; transparent means nothing is pending.
     */
    private void setModifyButtonColor() {
        if (bInfoChanged) {
            modifyPersonDetailButton.setBackgroundColor(getResources().getColor(R.color.lin_yellow));
        }
        else {
            modifyPersonDetailButton.setBackgroundColor(getResources().getColor(R.color.transparency));
        }
    }
    
    /**
     * Takes a View so it can serve as a click handler; it finishes without saving pending edits.
     */
    public void back(View view) {
        finish();
    }
    
    /**
     * Back also closes the screen without saving pending edits.
     */
    public void onBackPressed() 
    {
        finish();
    }
    
    /**
     * Opens the login screen, finishes this activity, then asks LinActivityManager to clear its
     * activities.
     */
    private void loginOut() {
        Intent intent = new Intent(LinPersonDetailActivity.this, LinLoginActivity.class);  
        startActivity(intent);
        finish();
        LinActivityManager.getInstance().clearActivity();
    }
    
    /**
     * Reacts only to SET_AVATAR_OK. The success toast appears only while the progress HUD is still
     * running, so a broadcast with no upload in progress has no visible effect.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){ 

        @Override 
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction(); 
            
            if(LinStatus.SET_AVATAR_OK.equals(action)){
                if (ProgressHUDManager.getInstance().isProgressing) {
                    ProgressHUDManager.getInstance().cancelProgressHUD();
                    LinToast.getInstance().show("上传头像成功");
                }
            }
        }
    };
    
    /**
     * Registered during init and unregistered in onDestroy.
     */
    private void initBroadCastReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(LinStatus.SET_AVATAR_OK);
        registerReceiver(mReceiver, mFilter); 
    }
}
