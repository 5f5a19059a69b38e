/*
 * Covers the profile screens: editing and saving personal details, logging out, the signature
 * editor, avatar capture through crop and upload, and the crop screen on its own. Pickers opened
 * by the detail screen are popup windows, reached through popup as the latest one the app shadow
 * recorded. Choices are made there, then the save button sends the changes. Results are checked in
 * the views, in the JSON kept by LinStoreInfo, and on the stub server, read over HTTP by
 * serverUser with the user's bearer token. Image files come from jpeg, which writes a solid red
 * JPEG of a given size to a path.
 */
package com.lorberia.Lin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.Lin.activity.LinImageCropActivity;
import com.lorberia.Lin.activity.LinLoginActivity;
import com.lorberia.Lin.activity.LinPersonDetailActivity;
import com.lorberia.Lin.activity.LinPersonHomePageActivity;
import com.lorberia.Lin.activity.LinSignatureActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinStoreInfo;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.media.LinMediaManager;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.image.ImageFileUtil;
import com.lorberia.walnutlabs.android.ProgressHUDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import lin.stub.LinStubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinProfileTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	// Edits saved on the server and stored, a second save without edits refused, a birthdate
	// left unconfirmed not saved; log out closes the screens
	@Test
	public void editProfileSavesToServerAndStoreThenLogOut() throws Exception {
		LinTestApp.signIn("profile");
		// Fills LinUserInfo from the server before the screen opens, so the nickname field shows
		// "profile".
		LinHttpManager.getInstance().getUserInfo(LinUserInfo.getInstance().getAccessToken());
		LinPersonDetailActivity detail = detail();
		EditText nickname = detail.findViewById(R.id.nicknameEditText);
		assertEquals("profile", nickname.getText().toString());
		detail.findViewById(R.id.modifyPersonDetailButton).performClick();
		// Saving with nothing changed is refused with a toast, without a request.
		assertEquals("亲，你还没做任何修改哦！", ShadowToast.getTextOfLatestToast());

		nickname.setText("profile2");
		detail.findViewById(R.id.genderLayout).performClick();
		popup().findViewById(R.id.femaleTextView).performClick();
		detail.findViewById(R.id.birthdateLayout).performClick();
		((DatePicker) popup().findViewById(R.id.birthdateDatePicker)).updateDate(1990, 2, 7);
		popup().findViewById(R.id.selectBirthdateButton).performClick();
		detail.findViewById(R.id.constellationLayout).performClick();
		((ListView) popup()).performItemClick(null, 3, 3);
		assertEquals("♀ 女", text(detail, R.id.genderTextView));
		assertEquals("1990.3.7", text(detail, R.id.birthdateTextView));
		assertEquals("白羊 ♈", text(detail, R.id.constellationTextView));
		detail.findViewById(R.id.modifyPersonDetailButton).performClick();
		LinTestApp.waitFor(() -> "修改个人信息成功".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject user = serverUser();
		assertEquals("profile2", user.getString("nickname"));
		// Female is saved as gender 2.
		assertEquals(2, user.getInt("gender"));
		assertEquals(3, user.getInt("constellation"));
		// The server's birthday month is 1-based: 3 for the picker's 2.
		assertEquals("1990.3.7", user.getJSONObject("birthday").getInt("year") + "."
				+ user.getJSONObject("birthday").getInt("month") + "." + user.getJSONObject("birthday").getInt("day"));
		LinTestApp.waitFor(() -> "profile2".equals(LinStoreInfo.getInstance().getUserInfo().optString("nickname")));
		JSONObject stored = LinStoreInfo.getInstance().getUserInfo();
		// Joined into one string, so one assertion checks all five stored fields.
		assertEquals("2 3 1990 3 7", stored.getInt("gender") + " " + stored.getInt("constellation") + " "
				+ stored.getInt("birth_year") + " " + stored.getInt("birth_month") + " " + stored.getInt("birth_day"));
		// Once saved, the same values count as unchanged again.
		detail.findViewById(R.id.modifyPersonDetailButton).performClick();
		assertEquals("亲，你还没做任何修改哦！", ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.birthdateLayout).performClick();
		((DatePicker) popup().findViewById(R.id.birthdateDatePicker)).updateDate(2000, 0, 1);
		// Dismissing the popup without the select button leaves the birthdate unconfirmed. Only
		// the nickname change goes out, and 1990 stays both stored and on the server.
		shadowOf(LinTestApp.app()).getLatestPopupWindow().dismiss();
		nickname.setText("profile3");
		detail.findViewById(R.id.modifyPersonDetailButton).performClick();
		LinTestApp.waitFor(() -> "profile3".equals(LinStoreInfo.getInstance().getUserInfo().optString("nickname")));
		assertEquals(1990, LinStoreInfo.getInstance().getUserInfo().getInt("birth_year"));
		assertEquals(1990, serverUser().getJSONObject("birthday").getInt("year"));

		// The home page is opened before logging out, so the test can check that it is finished
		// too.
		LinPersonHomePageActivity home = Robolectric.buildActivity(LinPersonHomePageActivity.class).setup().get();
		detail.findViewById(R.id.loginOutButton).performClick();
		LinTestApp.started(LinLoginActivity.class);
		// Logging out finishes both the detail and the home screen, as well as starting login.
		assertTrue(detail.isFinishing());
		assertTrue(home.isFinishing());
	}

	// Characters left while typing; OK returns the text to the detail screen
	@Test
	public void signatureCountsCharactersLeftAndReturnsText() throws Exception {
		LinTestApp.signIn("signature");
		// A 2-character signature, so the counter starts at max minus 2.
		LinUserInfo.getInstance().setSignature("hi");
		LinPersonDetailActivity detail = detail();
		detail.findViewById(R.id.signatureLayout).performClick();
		IntentForResult next = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(LinSignatureActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("hi", next.intent.getStringExtra("signature"));

		LinSignatureActivity signature = Robolectric.buildActivity(LinSignatureActivity.class, next.intent).setup().get();
		int max = Integer.parseInt(signature.getString(R.string.signature_max_length));
		assertEquals(String.valueOf(max - 2), text(signature, R.id.signatureLengthTextView));
		((EditText) signature.findViewById(R.id.signatureEditText)).append("，你好");
		assertEquals(String.valueOf(max - 5), text(signature, R.id.signatureLengthTextView));
		signature.findViewById(R.id.modifySignatureButton).performClick();
		assertTrue(signature.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
		// Hands the signature screen's result to the detail screen as the framework would.
		shadowOf(detail).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
		assertEquals("hi，你好", text(detail, R.id.signatureTextView));
	}

	// Camera -> crop -> token -> Qiniu upload -> avatar url on the server, file cached, shown,
	// stored; an upload the host refuses toasts and ends the HUD
	@Test
	public void capturedAvatarIsCroppedUploadedShownAndStored() throws Exception {
		LinTestApp.signIn("avatar");
		LinMediaManager.getInstance().init();
		LinPersonDetailActivity detail = detail();
		detail.findViewById(R.id.avatarLayout).performClick();
		popup().findViewById(R.id.captureTextView).performClick();
		IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		assertEquals(LinStatus.REQUEST_CAPTURE, camera.requestCode);
		// Writes the 600x400 photo the camera would have saved at the capture path.
		jpeg(LinMediaManager.captureFileName, 600, 400);
		shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		// 6709 is the request code the crop screen is started with.
		assertEquals(6709, crop.requestCode);
		LinImageCropActivity cropScreen = Robolectric.buildActivity(LinImageCropActivity.class, crop.intent).setup().get();
		cropScreen.findViewById(R.id.cropOKTextView).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
		// The crop result starts the chain of token, upload to the media host, and update of the
		// user's avatar url on the server.
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
		LinTestApp.waitFor(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));

		String url = LinUserInfo.getInstance().getAvatarurl();
		// The url is the failure message, so a wrong prefix shows the value.
		assertTrue(url, url.startsWith(LinMediaManager.qiniuUrl));
		assertEquals(url, serverUser().getString("avatarurl"));
		// The avatar is cached under dirPath, named from its url.
		File cached = new File(LinMediaManager.dirPath, ImageFileUtil.getFileName(url));
		assertTrue(cached.exists());
		HttpURLConnection media = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, media.getResponseCode());
		// The cached bytes must equal what the media host serves at that url.
		assertArrayEquals(Files.readAllBytes(cached.toPath()), media.getInputStream().readAllBytes());
		// The temporary crop file is gone after the upload.
		assertFalse(new File(LinMediaManager.tempFileName).exists());
		// The avatar view shows the 200-pixel-wide crop.
		assertEquals(200, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.avatarImageView)).getDrawable())
				.getBitmap().getWidth());
		assertFalse(ProgressHUDManager.getInstance().isProgressing);
		LinTestApp.waitFor(() -> url.equals(LinStoreInfo.getInstance().getUserInfo().optString("avatarurl")));

		LinStubServer other = LinStubServer.start(0); // a host that did not sign the token
		// Uploads go to the other stub while this property points at it; finally restores the main
		// server's port for later uploads.
		System.setProperty("lin.qiniu.url", "127.0.0.1:" + other.port());
		try {
			jpeg(LinMediaManager.tempFileName, 200, 200);
			// With null data, the upload must come from the temp file just written at
			// tempFileName.
			shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, null);
			LinTestApp.waitFor(() -> "上传头像失败".equals(ShadowToast.getTextOfLatestToast()));
			// A failed upload still turns the HUD off.
			assertFalse(ProgressHUDManager.getInstance().isProgressing);
		} finally {
			System.setProperty("lin.qiniu.url", "127.0.0.1:" + LinTestApp.server.port());
			other.stop();
		}
	}

	// A big image is scaled to 2048 and cropped to a 200x200 JPEG; EXIF rotation; a missing
	// file; a crop that can't be written is no result
	@Test
	public void cropScalesRotatesAndRefusesMissingFile() throws Exception {
		LinMediaManager.getInstance().init();
		LinImageCropActivity crop = crop(jpeg(LinMediaManager.dirPath + "/big.jpg", 3000, 1500));
		// 3000x1500 is scaled so its longest side is 2048: that is 2048 wide and 1024 high.
		assertEquals(2048, ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.crop)).getDrawable()).getIntrinsicWidth());
		// Deleted so the file read below can only have been written by this crop.
		new File(LinMediaManager.tempFileName).delete();
		crop.findViewById(R.id.cropOKTextView).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
		byte[] jpeg = Files.readAllBytes(new File(LinMediaManager.tempFileName).toPath());
		// JPEG files start with the bytes FF D8; %02x on a byte prints its two's complement, so
		// 0xFF shows as ff.
		assertEquals("ffd8", String.format("%02x%02x", jpeg[0], jpeg[1]));
		Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals("200x200", cropped.getWidth() + "x" + cropped.getHeight());

		String rotated = jpeg(LinMediaManager.dirPath + "/rotated.jpg", 600, 400);
		ExifInterface exif = new ExifInterface(rotated);
		// ROTATE_90 means the image must be turned a quarter turn, so the 600x400 file shows as
		// 400x600.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) crop(rotated).findViewById(R.id.crop)).getDrawable();
		assertEquals("400x600", shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight());

		// No file exists at this path: a toast shows and the screen finishes.
		LinImageCropActivity missing = crop(LinMediaManager.dirPath + "/missing.jpg");
		assertEquals("获取图片失败，请重新选择", ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());

		LinImageCropActivity unwritable = crop(rotated);
		// Removing the media files and then dirPath after the screen opened leaves nowhere to
		// write the crop, so OK returns RESULT_CANCELED.
		LinMediaManager.getInstance().deleteFiles();
		new File(LinMediaManager.dirPath).delete();
		unwritable.findViewById(R.id.cropOKTextView).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unwritable).getResultCode());
	}

	// the device focuses the nickname field at launch (targetSdk 22); Robolectric's getCurrentFocus() needs telling
	private static LinPersonDetailActivity detail() {
		LinPersonDetailActivity detail = Robolectric.buildActivity(LinPersonDetailActivity.class).setup().get();
		shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.nicknameEditText));
		return detail;
	}

	private static LinImageCropActivity crop(String path) {
		// The file_path extra names the image to crop.
		Intent intent = new Intent(LinTestApp.app(), LinImageCropActivity.class).putExtra("file_path", path);
		return Robolectric.buildActivity(LinImageCropActivity.class, intent).setup().get();
	}

	private static String jpeg(String path, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The stream is closed before the path is returned, so the file is complete when a screen
		// reads it.
		out.close();
		return path;
	}

	private static View popup() {
		return shadowOf(LinTestApp.app()).getLatestPopupWindow().getContentView();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static JSONObject serverUser() throws Exception {
		// Reads the current user from /v1/users with the access token, and parses the body as
		// UTF-8 JSON.
		HttpURLConnection connection = (HttpURLConnection) new URL(LinTestApp.server.url() + "/v1/users").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + LinUserInfo.getInstance().getAccessToken());
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}
}
