/*
 * Shows the saved account records from the DBInterface as a list. Tapping a row asks the role
 * server for that record's username and password, sending its open id and the login type held by
 * OwnerSdkHelper. The returned credentials go into Cocos2dx key-value storage, then
 * UnionCommon.init runs and the activity closes. If the server returns an empty account, a
 * "name_su_password" value stored earlier under the open id is used instead. The close button also
 * calls UnionCommon.init, with the same arguments, before finishing.
 */
package com.zalrilin.fytx.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalrilin.fytx.UnionCommon;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRolesActivity extends Activity {

	private DBInterface db = new DBImpl();
	private UserInfo userInfo;
	
	private ListView listView;
	private List<UserInfo> list;
	private SelectRoleAdapter mAdapter;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and view ids are looked up by name at runtime, so resources with these exact
		// names must exist in the package.
		setContentView(getResources().getIdentifier("zalrilin_select_roles",
				"layout", getPackageName()));
		Window win = SelectRolesActivity.this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        Display d = getWindowManager().getDefaultDisplay();
        // 90% of display width and 80% of height; e.g. a 1920x1080 display gives 1728x864.
        lp.width = (int) (d.getWidth() * 0.9);
        lp.height = (int) (d.getHeight() * 0.8);
        init();
        
        Button bt = findViewById(getResources().getIdentifier("btn_close",
                "id", getPackageName()));
        
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	UnionCommon.init(true, false, false);
                SelectRolesActivity.this.finish();
            }
        });
	}
	
	private void init(){
		preferences = getSharedPreferences("bindsucid", MODE_PRIVATE);
		editor = preferences.edit();
		listView = findViewById(getResources().getIdentifier("enter_role_listview",
                "id", getPackageName()));
		 // The list is loaded once here, and the click handler indexes it by row position, so it
		 // must stay in the same order as the adapter's items.
		 list=db.getUserInfo(SelectRolesActivity.this);
		 mAdapter= new SelectRoleAdapter(SelectRolesActivity.this, list);
		 listView.setAdapter(mAdapter);
		 mAdapter.notifyDataSetChanged();
		 // With no records the list is simply empty; a toast tells the user to contact support.
		 if(list.size()<1){
			 Toast.makeText(SelectRolesActivity.this, "没有帐号记录，请联系客服",
					 2).show();
		 }
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					final UserInfo mInfo = new UserInfo();
					mInfo.setOpenId(list.get(position).getOpenId());
					mInfo.setUserType(list.get(position).getUserType());
					AsyncHttpClient client = new AsyncHttpClient();
					String uid = list.get(position).getOpenId();
					// The base comes from the "role_server" preference with a built-in default; ut
					// carries the login type and lk the row's open id.
					String url = getSharedPreferences("zalrilin_sdk", MODE_PRIVATE).getString("role_server",
							"https://service.game-portal.example") + "/client/get_zalrilin_user?ut=" + OwnerSdkHelper.login_type + "&lk=" + uid;
					client.get(url, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							JSONObject jObject = null;
							Log.e("owner", "get_zalrilin_user " + statusCode);
							try {
								jObject = new JSONObject(content);
								// Code 0 means the credentials are present. Any other code shows a
								// toast, and missing keys throw JSONException; in both cases the
								// handler falls through to finish.
								if (jObject.getInt("code") == 0) {
									String account = jObject.getString("u");
									String password = jObject.getString("p");

									String key = list.get(position).getOpenId();
									// The chosen open id is saved under the temp key before the
									// credentials, whichever branch supplies them.
									Cocos2dxHelper.setStringForKey("mangosanguo_temp_key", key);


									if (account.equals("")) {
										// The fallback reads the value stored under the open id,
										// defaulting to "none". E.g. "bob_su_pw1" splits into name
										// "bob" and password "pw1", while "none" splits into one
										// element, so nothing is written.
										String[] str = Cocos2dxHelper.getStringForKey(list.get(position).getOpenId(), "none").split("_su_");
										if (str.length > 1) {
											Cocos2dxHelper.setStringForKey("mangosanguo_user_name", str[0]);
											Cocos2dxHelper.setStringForKey("mangosanguo_user_pwd", str[1]);
										}
									} else {
										Cocos2dxHelper.setStringForKey("mangosanguo_user_name", account);
										Cocos2dxHelper.setStringForKey("mangosanguo_user_pwd", password);

									}

									UnionCommon.init(true, false, false);
								} else {
									Toast.makeText(SelectRolesActivity.this, "没有帐号信息", Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs after success, an error code or a JSON error; on an HTTP
							// failure the activity stays open.
							SelectRolesActivity.this.finish();
						}

						@Override
						public void onFailure(Throwable error, String content) {
							Log.e("owner--->失败", content + "");
						}
					});

				}
			});
	}

	private boolean toCheckBindUser(String _json){
		try{
			JSONObject jObject = new JSONObject(_json);
			int code=jObject.getInt("code");
			if(code==1){
				return true;
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return false;
	}
}
