/*
 * Checks the permissions passed in its launch intent and reports the outcome as an activity
 * result. It must be launched through the static startActivityForResult, which packs the list into
 * the intent; onCreate throws otherwise. While isRequireCheck is set, each onResume either
 * finishes with PERMISSIONS_GRANTED when nothing is missing or shows a prompt whose setup button
 * issues the system request. The request callback finishes as granted, or clears the flag and
 * shows a second dialog that offers the app settings or an exit with PERMISSIONS_DENIED.
 */
package com.zalvavik.youlu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;

public class PermissionsActivity extends Activity {
	// 系统权限管理页面的参数
	private static final String PACKAGE_URL_SCHEME = "package:";
	// 请求码
	private static final int PERMISSION_REQUEST_CODE = 0;
	//权限检查器
	private PermissionsChecker mChecker;
	// 判断是否需要验证
	private boolean isRequireCheck;
	// 启动参数中权限列表的键
	private static final String EXTRA_PERMISSIONS = "com.permission.extra_permission";
	// 已拥有权限
	public static final int PERMISSIONS_GRANTED = 0;
	// 拒绝权限
	public static final int PERMISSIONS_DENIED = 1;

	/**
	 *
	 * 启动当前权限页面的公开接口
	 * @param activity 上下文对象
	 * @param requestCode 请求码
	 * @param permission 需要验证的权限
	 */
	public static void startActivityForResult(Activity activity,
											  int requestCode, String... permission) {
		// The permissions travel as a String array extra. The caller's requestCode comes back to
		// its onActivityResult together with the result code set here.
		Intent intent = new Intent(activity, PermissionsActivity.class);
		Log.e(U8SDK.TAG,"PermissionsActivity->startActivityForResult");
		intent.putExtra(EXTRA_PERMISSIONS, permission);
		ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//隐藏状态栏
		Window window = PermissionsActivity.this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.e(U8SDK.TAG,"PermissionsActivity->onCreate");
		//当启动intent且含有extra.permission固定值，则进行初始化
		if(getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
			// Without the extra there is no list to check, so any launch made another way fails
			// immediately.
			throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
		}

		// Window features must be requested before content is set, so this call follows
		// requestWindowFeature. The empty LinearLayout leaves the dialogs as the only visible
		// content.
		setContentView(new LinearLayout(PermissionsActivity.this));

		//获得权限检查器
		mChecker = new PermissionsChecker(PermissionsActivity.this);
		// 标示必须进行权限检查
		isRequireCheck = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(U8SDK.TAG,"PermissionsActivity->onResume");
		// The flag is false only right after a denial, as handled in the else branch below.
		if(isRequireCheck) {
			// 获取权限列表
			final String[] permissions = getPermissions();
			for (int i=0;i<permissions.length;i++){
				Log.e(U8SDK.TAG,"PermissionsActivity->permissions " + permissions[i]);
			}

			//如果没有所需要的权限
			if(mChecker.lacksPermissions(permissions)) {
				// 开启请求权限操作
				Log.e(U8SDK.TAG,"PermissionsActivity->showMissingPermissionDialog");

				// First prompt. Exit finishes the U8SDK context activity when one is set,
				// otherwise this screen, without setting a result. Setup issues the system
				// request.
				AlertDialog.Builder builder = new AlertDialog.Builder(PermissionsActivity.this);
				builder.setTitle(getString(GameUtil.getStringId(PermissionsActivity.this,"Prompt")));
				builder.setMessage(getString(GameUtil.getStringId(PermissionsActivity.this,"PermissionTitle")));
				builder.setNegativeButton(getString(GameUtil.getStringId(PermissionsActivity.this,"exit")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (null != U8SDK.getInstance().getContext()) {
									U8SDK.getInstance().getContext().finish();
								}else {
									finish();
								}
							}
						});
				builder.setPositiveButton(getString(GameUtil.getStringId(PermissionsActivity.this,"setup")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(permissions);
							}
						});
				// Not cancelable, so back or a touch outside cannot dismiss it; the user must pick
				// one of the two buttons.
				builder.setCancelable(false);
				builder.show();

			}else {// 全部权限都已获取 进入游戏流程
				Log.d(U8SDK.TAG,"PermissionsActivity->全部权限都已获取");
				allPermissionsGranted();
			}
		}else{ // 验证过了 第二次回来 isRequireCheck 这时的值为 ：false
			Log.d(U8SDK.TAG,"PermissionsActivity->true");
			// This is the resume that follows a denial, which is skipped so the first prompt does
			// not stack over the settings dialog. Re-arming the flag means the next resume, such
			// as returning from settings, checks the list again.
			isRequireCheck = true;
		}

	}

	/**
	 * 获取权限集中需要申请权限的列表
	 *
	 * @return 启动参数中的权限数组
	 */
	private String[] getPermissions() {
		Log.d(U8SDK.TAG,"PermissionsActivity->getPermissions");
		// Returns the array stored by startActivityForResult; onCreate has already ensured the
		// extra is present.
		return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
	}

	/**
	 * 向系统请求权限
	 */
	private void requestPermissions(String... permissions) {
		// Request code 0 is the value onRequestPermissionsResult tests for.
		ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
	}

	// 全部权限均已获取
	private void allPermissionsGranted() {
		// The result goes to the launching activity's onActivityResult once this screen finishes.
		setResult(PERMISSIONS_GRANTED);
		finish();
	}


	//请求权限之后的回调
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Prints each permission with its platform result, 0 for granted and -1 for denied.
		for (int i=0;i<permissions.length;i++){
			System.out.println("权限：");
			System.out.println(permissions[i] + "  " +grantResults[i] );
		}

		// A different request code, an empty result array (an interrupted request) or any denied
		// entry takes the denial path.
		if(requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && hasAllPermissionsGranted(grantResults)) {
			// Re-arms the check before finishing as granted.
			isRequireCheck = true;
			allPermissionsGranted();
		} else {
			// Clearing the flag makes the next onResume skip its check, so only the dialog below
			// is shown.
			isRequireCheck = false;
			showMissingPermissionDialog();
		}
	}

	/**
	 * 含有全部的权限
	 *
	 * @param grantResults 授权结果
	 * @return 没有被拒绝的权限时为 true
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		// Only an explicit PERMISSION_DENIED fails the check. An empty array returns true; the
		// caller treats it as not granted.
		for(int grantResult : grantResults) {
			if(grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	// 显示缺失权限提示
	private void showMissingPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PermissionsActivity.this);
		builder.setTitle(getString(GameUtil.getStringId(PermissionsActivity.this,"Prompt")));
		builder.setMessage(getString(GameUtil.getStringId(PermissionsActivity.this,"PermissionTitle")));
		// 拒绝, 退出应用
		builder.setNegativeButton(getString(GameUtil.getStringId(PermissionsActivity.this,"exit")),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is the only place the screen returns PERMISSIONS_DENIED.
						setResult(PERMISSIONS_DENIED);
						finish();
					}
				});
		builder.setPositiveButton(getString(GameUtil.getStringId(PermissionsActivity.this,"setup")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's settings page while this screen stays open. On return,
						// onResume checks the permissions again.
						startAppSettings();
					}
				});

		builder.setCancelable(false);
		builder.show();
	}


	// 启动应用的设置
	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds the "package:" URI from this app's own package name, which the settings action
		// uses to pick the app.
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		startActivity(intent);
	}

}
