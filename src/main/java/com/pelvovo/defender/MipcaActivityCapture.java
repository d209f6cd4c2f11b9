/*
 * Opens the camera in onResume, passes each preview frame to a zxing QRCodeReader and acts once on
 * the first text it decodes. Preview starts through startPreview only when both a camera and a
 * surface exist. onResume covers a surface that already exists, and surfaceCreated covers one that
 * appears later. Preview callbacks arrive on the thread that opened the camera, here the main
 * thread, so isHandled is read and written on a single thread. onPause releases the camera, and
 * isHandled keeps a finished scan from decoding or restarting preview.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫：相机预览并识别二维码，按camera_request_type处理结果
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "MipcaActivityCapture";
	/**
	 * Request type compared against the "camera_request_type" extra; MainActivity supplies the
	 * add-device types.
	 */
	private static final String JOIN_FAMILY = "join_family";
	// 回传给ScanActivity的图片最大宽度，避免超出Intent的大小限制
	private static final int MAX_BITMAP_WIDTH = 480;

	private ImageView back;
	private TextView title;
	private SurfaceView previewView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed, so onResume knows whether it can
	 * start preview at once.
	 */
	private boolean hasSurface = false;
	// 只处理第一次识别结果
	private boolean isHandled = false;
	/**
	 * A missing extra leaves this null, and handleResult then takes its last branch and returns
	 * the result to the caller.
	 */
	private String requestType;
	private QRCodeReader reader;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		requestType = getIntent().getStringExtra("camera_request_type");
		reader = new QRCodeReader();
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void setupWidgets() {
		title.setText("扫一扫");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none; it throws a RuntimeException when the camera is busy or access is denied.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera failed", e);
		}
		// Covers both failures: a null return, and an exception that left camera null.
		if (camera == null) {
			toast("无法打开相机");
			return;
		}
		// 界面恢复时surface可能已经存在，不会再回调surfaceCreated
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void startPreview() {
		// After a successful scan isHandled is true, so a later onResume reopens the camera but
		// does not preview or decode again.
		if (camera == null || isHandled) {
			return;
		}
		try {
			// The surface must be attached before startPreview, otherwise no frames are shown.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			Log.e(TAG, "set preview display failed", e);
			return;
		}
		// 竖屏显示预览
		camera.setDisplayOrientation(90);
		// Registering the callback is what feeds frames to onPreviewFrame; releaseCamera and a
		// successful decode both remove it.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is removed before stop and release, so no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Nulling the field lets onResume open the camera again and makes startPreview return
			// early until it does.
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarding on hasSurface keeps a second surfaceCreated call from setting up preview twice.
		if (!hasSurface) {
			hasSurface = true;
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that onResume waits for the next surfaceCreated instead of previewing onto a
		// surface that is gone.
		hasSurface = false;
	}

	/**
	 * 预览帧为NV21格式，只取亮度部分识别二维码；识别不出则等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isHandled) {
			return;
		}
		// The preview size is read from the camera for each frame, so the source dimensions always
		// match the buffer.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		// The whole frame is used, with no crop and no mirroring. Only the first width*height
		// bytes are read, which in NV21 is the luminance plane; setDisplayOrientation does not
		// rotate this buffer.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A ReaderException means this frame held no readable code, so the method returns and
			// the next frame is tried.
			return;
		} finally {
			// reset runs in finally, so the reader starts clean on the next frame whether decoding
			// worked or not.
			reader.reset();
		}
		// The flag is set and the callback removed before handling, so a frame already queued is
		// ignored and the result is acted on once.
		isHandled = true;
		camera.setPreviewCallback(null);
		handleResult(result.getText(), source);
	}

	/**
	 * 按请求类型处理识别结果：添加设备/配件、加入家庭，其余把结果和图片返回给调用者
	 */
	private void handleResult(String text, PlanarYUVLuminanceSource source) {
		Log.e("result", text);
		if (MainActivity.ADD_DEVICE.equals(requestType) || MainActivity.ADD_ACCESSARY.equals(requestType)) {
			// Both add-device request types open DeviceDetailActivity with the decoded text.
			Intent toDeviceDetail = new Intent(MipcaActivityCapture.this, DeviceDetailActivity.class);
			toDeviceDetail.putExtra("result", text);
			// The literal "carmera_intent_type" is passed as it stands; DeviceDetailActivity reads
			// its INTENT_TYPE extra.
			toDeviceDetail.putExtra(DeviceDetailActivity.INTENT_TYPE, "carmera_intent_type");
			startActivity(toDeviceDetail);
		} else if (JOIN_FAMILY.equals(requestType)) {
			Intent toJoinFamily = new Intent(MipcaActivityCapture.this, JoinFamilyActivity.class);
			// For joining, the decoded text is passed on whole as the "familyid" extra.
			toJoinFamily.putExtra("familyid", text);
			startActivity(toJoinFamily);
		} else {
			// The last branch also covers a null or unknown request type: the text and a frame
			// image go back through setResult.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", text);
			resultIntent.putExtra("bitmap", getFrameBitmap(source));
			setResult(RESULT_OK, resultIntent);
		}
		// Every branch finishes, so the scan screen never stays open after a result.
		finish();
	}

	/**
	 * 由预览帧的缩略图(ARGB灰度像素)生成图片，过宽时等比缩小
	 */
	private Bitmap getFrameBitmap(PlanarYUVLuminanceSource source) {
		// zxing's thumbnail is half the frame in each dimension, rendered as grey ARGB pixels.
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), width, height, Bitmap.Config.ARGB_8888);
		if (width > MAX_BITMAP_WIDTH) {
			// With a 1920x1080 preview the thumbnail is 960x540. That is wider than 480, so it
			// becomes 480 x (540*480/960) = 480x270. Multiplying before dividing keeps the integer
			// result exact; false means no filtering.
			bitmap = Bitmap.createScaledBitmap(bitmap, MAX_BITMAP_WIDTH, height * MAX_BITMAP_WIDTH / width, false);
		}
		return bitmap;
	}
}
