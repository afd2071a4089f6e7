/*
 * Shows the login-choice screen and hands the chosen provider to YouLuSDK. The layout and button
 * ids are looked up by name at runtime. Each button closes the screen and then calls login with
 * "facebook", "google" or "naver".
 */
package com.zalvavik.youlu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;

public class ChooseLoginTypeActivity extends Activity {

	private Button btnFacebook;
	private Button btGoogle;
	private Button btn_naver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation follows the activity beneath, except on API 26, where it is left unset.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		} // 配置横竖屏

		Log.d(U8SDK.TAG,"->>>>ChooseLoginTypeActivity");
		super.onCreate(savedInstanceState);
		// 加载布局
		setContentView(getResources().getIdentifier("login_activity","layout",getPackageName()));

		// 根据id添加点击事件
		btnFacebook = findViewById(getResources().getIdentifier("btn_facebook","id",getPackageName()));
		btGoogle = findViewById(getResources().getIdentifier("btn_google","id",getPackageName()));
		btn_naver = findViewById(getResources().getIdentifier("btn_naver","id",getPackageName()));

		// Any value other than "1" hides the naver button. When it is shown, it gets a 10dp top
		// margin converted to pixels.
		if ("1".equals(getString(GameUtil.getStringId(this, "naverLogin")))) {
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn_naver.getLayoutParams();
			layout.setMargins(0, dip2px(10, this), 0, 0);
			btn_naver.setLayoutParams(layout);
		}else {
			btn_naver.setVisibility(View.GONE);
			btn_naver.setHeight(0);
		}

		//设置监听 Facebook 登录按钮
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			//由用户发起的登陆
			@Override
			public void onClick(View v) {
				// finish comes before login, so this chooser closes as the chosen login starts. No
				// result is returned to whoever opened it.
				finish();
				YouLuSDK.getInstance().login("facebook");
			}
		});
		//设置监听 Google 登录按钮
		btGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				YouLuSDK.getInstance().login("google");
			}
		});

		//设置监听 naver 登录按钮
		btn_naver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				YouLuSDK.getInstance().login("naver");
			}
		});

	}

	/**
	 * Results delivered to this screen are ignored and not passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static int dip2px(int dpValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0,
		// which truncates to 28.
		return (int) (dpValue * scale + 0.5);
	}

}
