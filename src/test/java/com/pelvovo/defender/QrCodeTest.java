/*
 * Robolectric tests drive the app's QR screens end to end: adding a device from the main screen,
 * joining a family, the plain scan screen, the create-way chooser and the personal center's family
 * code. showToCamera uses ZXing's QRCodeWriter to draw a code into a synthetic NV21 preview frame,
 * and feed hands that frame to the scanner's camera preview callback through ShadowCamera. decode
 * reads back a bitmap the app shows, using QRCodeReader. Each scanner must be set up and have its
 * surface created before its camera is read or fed, which is why openScanner calls createSurface.
 */
package com.pelvovo.defender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Issue B: scanning QR codes with the camera and showing the family's own code. */
public class QrCodeTest extends AppTestBase {

	@Test
	public void scanningADeviceCodeFromMainAddsTheDevice() throws Exception {
		String home = registerWithFamily("alice", "secret1", "Home");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, login("alice", "secret1")).setup().get();
		click(main, R.id.tv_no_device);
		Intent scan = waitForStarted(MipcaActivityCapture.class);
		// The main screen tells the scanner, through this extra, that the scan is for adding a
		// device.
		assertEquals(MainActivity.ADD_DEVICE, scan.getStringExtra("camera_request_type"));

		MipcaActivityCapture scanner = openScanner(scan);
		// The scanner passes the full text on as "result", but the device is expected to be stored
		// as id "LOCK42" with devicetype 1, so the leading "01" is read as the type.
		showToCamera(scanner, "01LOCK42");
		Intent detail = waitForStarted(DeviceDetailActivity.class);
		assertEquals("01LOCK42", detail.getStringExtra("result"));
		assertEquals("carmera_intent_type", detail.getStringExtra(DeviceDetailActivity.INTENT_TYPE));
		// After handing the code on, the scanner finishes itself rather than staying in the back
		// stack.
		assertTrue(scanner.isFinishing());

		Robolectric.buildActivity(DeviceDetailActivity.class, detail).setup();
		// Polled with waitFor because the device appears only after the detail screen's request
		// completes, not when setup returns.
		waitFor("lock added", () -> devicesOf(home).contains("\"deviceid\":\"LOCK42\""));
		assertTrue(devicesOf(home).contains("\"devicetype\":1"));
	}

	@Test
	public void scanningAFamilyCodeFillsTheJoinRequest() throws Exception {
		String home = registerWithFamily("alice", "secret1", "Home");
		register("bob", "secret2");
		Activity createOrJoin = Robolectric.buildActivity(CreateOrJoinFamilyActivity.class, login("bob", "secret2"))
				.setup().get();
		click(createOrJoin, R.id.btn_scan_qrcode);
		Intent scan = waitForStarted(MipcaActivityCapture.class);

		MipcaActivityCapture scanner = openScanner(scan);
		// A family's QR code holds just its family id.
		showToCamera(scanner, home);
		Intent join = waitForStarted(JoinFamilyActivity.class);
		assertEquals(home, join.getStringExtra("familyid"));
		assertTrue(scanner.isFinishing());

		Activity form = Robolectric.buildActivity(JoinFamilyActivity.class, join).setup().get();
		// The join form is prefilled from the "familyid" extra.
		assertEquals(home, text(form, R.id.et_family_id));
		setText(form, R.id.et_verify_info, "bob from next door");
		click(form, R.id.btn_confirm);
		waitForToast("请求发送成功，请耐心等待管理员处理");
		// The join request is expected in the home's auth logs, recorded under bob's username.
		assertTrue(api("homes/" + home + "/authlogs?").toString().contains("\"username\":\"bob\""));
	}

	@Test
	public void plainScanHandsTextAndFrameBackToScanActivity() throws Exception {
		ScanActivity scanScreen = Robolectric.buildActivity(ScanActivity.class,
				new Intent(app, ScanActivity.class)).setup().get();
		click(scanScreen, R.id.to_scan);
		// ScanActivity starts the scanner for a result, so its intent is read from the
		// started-for-result queue instead of through waitForStarted.
		Intent started = shadowOf(scanScreen).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());

		MipcaActivityCapture scanner = openScanner(started);
		showToCamera(scanner, "defender:hello 42");
		assertTrue(scanner.isFinishing());
		// In this plain mode the scanner returns RESULT_OK with a result intent rather than
		// starting another screen.
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();

		// This delivers the result to ScanActivity the way onActivityResult would.
		shadowOf(scanScreen).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals("defender:hello 42", text(scanScreen, R.id.scan_content));
		Bitmap frame = ((BitmapDrawable) ((ImageView) scanScreen.findViewById(R.id.scan_image)).getDrawable()).getBitmap();
		// Decoding the returned frame shows that the image passed back is the camera frame that
		// held the code.
		assertEquals("defender:hello 42", decode(frame));
	}

	@Test
	public void personalCenterShowsTheFamilyCode() throws Exception {
		String home = registerWithFamily("alice", "secret1", "Home");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, login("alice", "secret1")).setup().get();
		click(main, R.id.rl_personal_center);
		Activity center = Robolectric.buildActivity(PersonalCenterActivity.class,
				waitForStarted(PersonalCenterActivity.class)).setup().get();
		click(center, R.id.tv_my_qrcode);
		Intent qr = waitForStarted(QRcodeActivity.class);
		// The key here is "familyId", while the join flow uses "familyid".
		assertEquals(home, qr.getStringExtra("familyId"));

		Activity code = Robolectric.buildActivity(QRcodeActivity.class, qr).setup().get();
		assertEquals(home, text(code, R.id.tv_family_id));
		// The shown image must itself decode back to the family id.
		assertEquals(home, decode(((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap()));
	}

	@Test
	public void chooseCreateWayOpensTheScanner() throws Exception {
		Activity choose = Robolectric.buildActivity(ChooseCreateWayActivity.class,
				new Intent(app, ChooseCreateWayActivity.class)).setup().get();
		click(choose, R.id.btn_qrcode_connect);
		MipcaActivityCapture scanner = openScanner(waitForStarted(MipcaActivityCapture.class));
		assertEquals("扫一扫", text(scanner, R.id.tv_title));
		assertTrue(shadowOf(camera(scanner)).isPreviewing());
		// The scanner is expected to start the preview in portrait, with display orientation 90.
		assertEquals(90, shadowOf(camera(scanner)).getDisplayOrientation());
	}

	@Test
	public void scannerWaitsForACodeAndReopensTheCameraAfterAPause() throws Exception {
		Intent accessory = new Intent(app, MipcaActivityCapture.class).putExtra("camera_request_type", "add_accessary");
		// The controller is kept so the test can pause and resume the same activity later.
		ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, accessory).setup();
		MipcaActivityCapture scanner = controller.get();
		createSurface(scanner);
		Camera first = camera(scanner);

		// a frame without a code: the scanner keeps looking
		byte[] blank = new byte[frameSize(first)];
		// A luma value of 255 is white, so this frame contains no code.
		Arrays.fill(blank, (byte) 255);
		feed(scanner, blank);
		// Runs anything the preview callback posted to the main looper before the checks below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(scanner.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// paused: the camera is given back; resumed with the surface still there: preview again
		controller.pause();
		// Pausing must release the camera.
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		Camera second = camera(scanner);
		// No second createSurface is needed: resuming with the surface still present must open a
		// new Camera and start previewing on it.
		assertTrue(second != first && shadowOf(second).isPreviewing());

		showToCamera(scanner, "02PEEP7");
		Intent detail = waitForStarted(DeviceDetailActivity.class);
		assertEquals("02PEEP7", detail.getStringExtra("result"));
		// An accessory scan leads to the same device detail screen as adding a device.
		assertEquals("carmera_intent_type", detail.getStringExtra(DeviceDetailActivity.INTENT_TYPE));
	}

	// ---- helpers ----

	private String devicesOf(String home) {
		try {
			return api("devices/home/" + home + "?").toString();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that devicesOf can be called inside the waitFor
			// condition.
			throw new AssertionError(e);
		}
	}

	/** Opens the scanner with the app's intent, and the system creates its preview surface. */
	private MipcaActivityCapture openScanner(Intent intent) {
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
		// setup does not create the SurfaceView's surface under Robolectric, so it is created by
		// hand here, and the scanner opens its camera in response.
		createSurface(scanner);
		return scanner;
	}

	private static void createSurface(MipcaActivityCapture scanner) {
		SurfaceView preview = scanner.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Every callback registered on the fake holder is told the surface exists, as the
			// system would do.
			callback.surfaceCreated(holder);
		}
	}

	private static Camera camera(MipcaActivityCapture scanner) throws Exception {
		// The scanner keeps its camera in a private field, which is read reflectively.
		return (Camera) field(scanner, "camera");
	}

	private static int frameSize(Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One luma byte per pixel, so a 640x480 preview gives a 307200-byte Y plane.
		return size.width * size.height;
	}

	/** A preview frame (NV21) showing a QR code of the text, black on white. */
	private static void showToCamera(MipcaActivityCapture scanner, String text) throws Exception {
		Camera camera = camera(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code takes three quarters of the shorter edge, so a 640x480 preview gives side 360.
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] yPlane = new byte[w * h];
		// The background starts white so that only the code's dark modules show.
		Arrays.fill(yPlane, (byte) 255);
		// The code is centered using the matrix's real size; with 640x480 and side 360 this gives
		// left 140 and top 60.
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Dark modules become black luma, stored row-major with stride w.
					yPlane[(top + y) * w + left + x] = 0;
				}
			}
		}
		feed(scanner, yPlane);
	}

	/** Fills the UV part after the Y plane and hands the frame to the camera's preview callback. */
	private static void feed(MipcaActivityCapture scanner, byte[] yPlane) throws Exception {
		// An NV21 frame is 1.5 times the Y plane, so 307200 luma bytes give 460800 bytes, with the
		// chroma after the luma.
		byte[] nv21 = Arrays.copyOf(yPlane, yPlane.length * 3 / 2);
		// A chroma value of 128 means no color, so the frame stays pure grayscale.
		Arrays.fill(nv21, yPlane.length, nv21.length, (byte) 128);
		((ShadowCamera) shadowOf(camera(scanner))).invokePreviewCallback(nv21);
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// ARGB pixels are turned into luminance, thresholded by HybridBinarizer and then decoded;
		// if no code is found, the reader throws and the test fails.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
				.getText();
	}
}
