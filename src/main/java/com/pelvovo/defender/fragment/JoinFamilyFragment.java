/*
 * Offers two ways to join a family. One button opens JoinFamilyActivity, and the other opens
 * MipcaActivityCapture with a camera_request_type extra of join_family. Both are started with
 * startActivity, so neither returns a result here.
 */
package com.pelvovo.defender.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvovo.defender.JoinFamilyActivity;
import com.pelvovo.defender.MipcaActivityCapture;
import com.pelvovo.defender.R;

public class JoinFamilyFragment extends Fragment{
	private Button btnInputID;
	private Button btnScanQRcode;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.join_family_fragment, null);
		// initView must run before setupWidgets, which attaches listeners to the buttons that
		// initView finds.
		initView(view);
		setupWidgets();
		return view;
	}
	private void setupWidgets() {
		btnInputID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toJoin = new Intent(getActivity(), JoinFamilyActivity.class);
				startActivity(toJoin);
			}
		});
		btnScanQRcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toScanQRcode = new Intent(getActivity(), MipcaActivityCapture.class);
				// This extra marks the scan as a join_family request for the capture screen.
				toScanQRcode.putExtra("camera_request_type", "join_family");
				startActivity(toScanQRcode);
			}
		});
	}
	private void initView(View view) {
		btnInputID = (Button) view.findViewById(R.id.btn_input_familyid);
		btnScanQRcode = (Button) view.findViewById(R.id.btn_scan_qrcode);
	}

}
