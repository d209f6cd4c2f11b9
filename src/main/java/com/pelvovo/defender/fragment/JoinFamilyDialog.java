/*
 * A dialog with two ways to join a family: entering a family ID or scanning a QR code. Each click
 * calls the matching method of the listener given through setOnItemClickListener, if one is set,
 * and then dismisses the dialog.
 */
package com.pelvovo.defender.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.defender.R;

public class JoinFamilyDialog extends DialogFragment {
	private TextView tvInputId;
	private TextView tvScanQRcode;
	private OnItemClickListener listener;
	
	/**
	 * Callbacks for the host, where each click fires exactly one of them before the dialog closes.
	 */
	public interface OnItemClickListener{
		public void onInputClick();
		public void onScanClick();
	}
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.join_family_dialog, null);
		initView(view);
		setupView();
		return view;
	}
	private void initView(View view) {
		tvInputId = (TextView) view.findViewById(R.id.tv_input_homeid);
		tvScanQRcode = (TextView) view.findViewById(R.id.tv_scan_qrcode);
	}

	private void setupView() {
		tvInputId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onInputClick();
				}
				// Dismissal happens whether or not a listener is set, so a dialog with no listener
				// just closes.
				dismiss();
			}
		});
		tvScanQRcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onScanClick();
				}
				dismiss();
			}
		});
	}
}
