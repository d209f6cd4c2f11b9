/*
 * Shows the details of one unlock log entry that arrives as the serializable extra
 * "OpenLockLogEntity". initInfo copies the opener, mode, lock name and time into strings, turning
 * the mode type into text. setupWidgets sets the title, wires the back button and fills each text
 * view.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.entity.OpenlockLogEntity;

public class OpenLockLogDetailActivity extends BaseActivity {
	private Intent intent;
	private TextView title;
	private ImageView back;
	private TextView tvOpenLockName;
	private TextView tvOpenMode;
	private TextView tvLockName;
	private TextView tvOpenTime;
	private String openLockName;
	private String openMode;
	private String lockName;
	private String openTime;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openlock_log_detail);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		intent = getIntent();
		if (intent != null) {
			// The extra is cast to OpenlockLogEntity and four of its values are copied into fields
			// for setupWidgets, which runs later.
			OpenlockLogEntity entity = (OpenlockLogEntity) intent.getSerializableExtra("OpenLockLogEntity");
			openLockName = entity.getLockOpener();
			// The stored mode type is turned into display text through
			// OpenlockLogEntity.getOpenLockStringByType.
			openMode = OpenlockLogEntity.getOpenLockStringByType(entity.getOpenlockMode());
			lockName = entity.getDeviceName();
			openTime = entity.getTime();
		}
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		tvOpenLockName = (TextView) findViewById(R.id.tv_open_name);
		tvOpenMode = (TextView) findViewById(R.id.tv_open_mode);
		tvLockName = (TextView) findViewById(R.id.tv_lock_name);
		tvOpenTime = (TextView) findViewById(R.id.tv_open_time);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("开锁日志详细");

		// Each view is set only when its value is non-empty; otherwise it keeps the text from the
		// layout.
		if (!TextUtils.isEmpty(openLockName)) {
			tvOpenLockName.setText(openLockName);
		}
		if (!TextUtils.isEmpty(openMode)) {
			tvOpenMode.setText(openMode);
		}
		if (!TextUtils.isEmpty(lockName)) {
			tvLockName.setText(lockName);
		}
		if (!TextUtils.isEmpty(openTime)) {
			tvOpenTime.setText(openTime);
		}
	}
}
