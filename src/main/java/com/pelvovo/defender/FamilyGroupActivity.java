/*
 * Lists the signed-in user's families and routes to the screens that act on them. A row tap opens
 * FamilyDetailActivity with the row position as "family_index", and that screen uses it to index
 * the user's family list, so the order must match on both screens. The join icon opens a dialog
 * whose two choices start either the QR scanner, tagged with the "join_family" request type, or
 * the manual join screen. onResume asks the adapter to redraw so rows reflect changes made while
 * another screen was on top.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.defender.adapter.FamilyGroupAdapter;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.fragment.JoinFamilyDialog;

import java.util.ArrayList;

public class FamilyGroupActivity extends BaseActivity {

	private ImageView back;
	private TextView title;
	private ImageView joinFamily;
	private ListView lvFamilyGroup;
	private JoinFamilyDialog joinDialog;
	private ArrayList<Family>families;
	private User user;
	private FamilyGroupAdapter adapter;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_group);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		// Reads the user from App directly; initInfo runs before the views are found, so the
		// adapter and dialog already exist when setupWidgets wires them.
		user= ((App)getApplication()).getCurrentUser();
		families=user.getFamilies();
		adapter=new FamilyGroupAdapter(families,this);
		joinDialog=new JoinFamilyDialog();
	}

	@Override
	protected void initView() {
		back=(ImageView) findViewById(R.id.back);
		title=(TextView) findViewById(R.id.tv_title);
		joinFamily=(ImageView) findViewById(R.id.iv_join_family);
		lvFamilyGroup=(ListView) findViewById(R.id.lv_family_group);
	}

	@Override
	protected void setupWidgets() {
		title.setText("家庭");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvFamilyGroup.setAdapter(adapter);
		lvFamilyGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(FamilyGroupActivity.this,FamilyDetailActivity.class);
				intent.putExtra("family_index", position);
				startActivity(intent);
			}
		});
		joinFamily.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				joinDialog.show(getSupportFragmentManager(),"joinDialog");
			}
		});
		
		// setStyle takes effect only if it is called before the dialog is created, so it is set
		// here, before any click can show the dialog.
		joinDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		joinDialog.setOnItemClickListener(new JoinFamilyDialog.OnItemClickListener() {
			
			
			@Override
			public void onScanClick() {
				Intent toScanQRcode = new Intent(FamilyGroupActivity.this,
						MipcaActivityCapture.class);
				toScanQRcode.putExtra("camera_request_type", "join_family");
				startActivity(toScanQRcode);
			}
			
			@Override
			public void onInputClick() {
				Intent toJoinFamily=new Intent(FamilyGroupActivity.this,JoinFamilyActivity.class);
				startActivity(toJoinFamily);
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}
}
