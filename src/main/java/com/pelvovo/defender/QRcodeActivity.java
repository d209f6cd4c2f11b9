/*
 * Turns the family ID from the "familyId" extra into a QR code bitmap and shows it next to the ID
 * text. The encoded text is the bare ID string. createQRcode asks zxing for a square BitMatrix and
 * copies each module into a black or white pixel array. A failure to encode leaves the image empty
 * and shows a toast.
 */
package com.pelvovo.defender;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的二维码：把家庭ID生成二维码，供其他用户扫码加入家庭
 */
public class QRcodeActivity extends BaseActivity {

	// 二维码边长(px)
	private static final int QRCODE_SIZE = 400;

	private ImageView back;
	private TextView title;
	private ImageView ivQRcode;
	private TextView tvFamilyId;
	private String familyId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		familyId = getIntent().getStringExtra("familyId");
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		ivQRcode = (ImageView) findViewById(R.id.iv_qrcode);
		tvFamilyId = (TextView) findViewById(R.id.tv_family_id);
	}

	@Override
	protected void setupWidgets() {
		title.setText("我的二维码");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvFamilyId.setText(familyId);
		try {
			// Any exception from encoding is caught below, so a missing ID shows a toast instead
			// of ending the screen.
			ivQRcode.setImageBitmap(createQRcode(familyId, QRCODE_SIZE));
		} catch (WriterException | IllegalArgumentException e) {
			// 没有家庭ID时也无法生成
			e.printStackTrace();
			toast("二维码生成失败");
		}
	}

	/**
	 * 生成黑白二维码图片
	 */
	private Bitmap createQRcode(String content, int size) throws WriterException {
		// QRCodeWriter scales the modules to the requested 400x400 and adds a quiet zone. The
		// matrix can come out larger than requested, so its real size is read back below.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row: with width 400, the module at x=3, y=2 lands at
				// index 2*400+3 = 803.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals width because the array holds exactly one row of pixels after another.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
