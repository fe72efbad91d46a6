/*
 * Signs a user in either with a typed name and password or with a social platform account obtained
 * through the Umeng social SDK, and on success sets RESULT_CODE_LOGIN for the caller and finishes.
 * Both paths send an API request through the shared NetworkMgr, and onApiCallFinished tells the
 * responses apart by comparing the response's API object with the loginApi and
 * loginByThirdPartyApi fields. When a platform login yields no user, the platform profile is
 * passed to RegisterActivity; its result triggers a password login, after which the platform
 * account held in currentAccount is bound to the new user.
 */
package tv.renvalio.android.ocher.lewa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.renvalio.android.api.BindThirdPartyApi;
import tv.renvalio.android.api.LoginApi;
import tv.renvalio.android.api.LoginByThirdPartyApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.User;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public class LoginActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

	private static final String GA_PREFIX = "login";
	/**
	 * Request code for RegisterActivity; onActivityResult acts only when this code returns
	 * together with RegisterActivity.RESULT_CODE_REGISTER.
	 */
	private static final int REQUEST_REGISTER = 23;
	
	public static final int RESULT_CODE_LOGIN = 83;

	private ProgressDialog progress;

	private EditText nameEdit;
	private EditText pwdEdit;
	/**
	 * Replaced on every password attempt, so a response to an older request no longer matches in
	 * onApiCallFinished and is ignored.
	 */
	private LoginApi loginApi;

	private LoginByThirdPartyApi loginByThirdPartyApi;

	private List<SnsAccount> accounts;

	/**
	 * Set by checkAccount and kept through the registration round trip so the later password login
	 * can bind it; doRegister clears it so that a plain registration binds nothing.
	 */
	private SnsAccount currentAccount;
	
	/**
	 * Platform code used for the bind request: 1 for SINA, 2 for QZONE, 3 for TENCENT, the same
	 * codes the "keyword" extra uses in initCmp.
	 */
	private int snsType;

	/**
	 * Handles one platform button: runs OAuth, fetches the user's linked accounts, then starts the
	 * third-party login request.
	 */
	private class SnsClickListener implements View.OnClickListener {

		private SHARE_MEDIA media;

		public SnsClickListener(SHARE_MEDIA aMedia) {
			media = aMedia;
		}
		
		/**
		 * Takes the first account whose platform string matches media, e.g. "sina" for SINA;
		 * accounts with no platform are skipped, and any other media leaves currentAccount null.
		 */
		private void checkAccount(List<SnsAccount> accounts) {
			// an account of an earlier attempt is not taken for this platform's
			currentAccount = null;
			switch (media) {
			case SINA:
				for (SnsAccount item : accounts) {
					if(item.getPlatform() != null && item.getPlatform().equals("sina")) {
						currentAccount = item;
						break;
					}
				}
				break;

			case TENCENT:
				for (SnsAccount item : accounts) {
					if(item.getPlatform() != null && item.getPlatform().equals("tencent")) {
						currentAccount = item;
						break;
					}
				}
				break;
			case QZONE:
				for (SnsAccount item : accounts) {
					if(item.getPlatform() != null && item.getPlatform().equals("qzone")) {
						currentAccount = item;
						break;
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onClick(View v) {
			final UMSocialService controller = UMServiceFactory.getUMSocialService(getClass().getName(), RequestType.SOCIAL);
			controller.doOauthVerify(LoginActivity.this,
					media, new SocializeListeners.UMAuthListener() {

						@Override
						public void onCancel(SHARE_MEDIA arg0) {

						}

						@Override
						public void onComplete(Bundle arg0,
								SHARE_MEDIA arg1) {
							// Accounts are fetched only after authorisation completes; the cancel
							// and error callbacks do nothing, so no message is shown in those
							// cases.
							controller.getUserInfo(LoginActivity.this, new SocializeListeners.FetchUserListener() {

								@Override
								public void onComplete(int arg0, SocializeUser arg1) {
									hideProgress();
									LoginActivity.this.accounts = arg1.accounts;
									checkAccount(accounts);
									// No linked account for the chosen platform means there is no
									// usid to log in with.
									if (currentAccount == null) {
										showToast("登录失败");
										return;
									}
									
									if(media == SHARE_MEDIA.QZONE) {
										loginByThirdPartyApi =new LoginByThirdPartyApi(2, currentAccount.getUsid());
										snsType = 2;
										trackEvent(GA_PREFIX, GA_PREFIX+"login_qq");
									} else if(media == SHARE_MEDIA.SINA) {
										loginByThirdPartyApi =new LoginByThirdPartyApi(1, currentAccount.getUsid());
										snsType = 1;
										trackEvent(GA_PREFIX, GA_PREFIX+"weibo");
									} else if(media == SHARE_MEDIA.TENCENT) {
										loginByThirdPartyApi =new LoginByThirdPartyApi(3, currentAccount.getUsid());
										snsType = 3;
										trackEvent(GA_PREFIX, GA_PREFIX+"login_tencent");
									}
									// A media value outside the three branches assigns no request,
									// so nothing is sent.
									if (loginByThirdPartyApi != null) {
										NetworkMgr.getInstance().startSync(loginByThirdPartyApi);
									}
								}

								@Override
								public void onStart() {
									hideProgress();
									progress = ProgressDialog.show(LoginActivity.this, "请稍候",
											"正在读取应用平台信息...", false, true);
								}
							});
						}

						@Override
						public void onError(SocializeException arg0, SHARE_MEDIA arg1) {

						}

						@Override
						public void onStart(SHARE_MEDIA arg0) {

						}

					});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After registration the new name and password fill the fields and are used to log in at
		// once; if currentAccount is still set from a platform attempt, that login's success also
		// binds the account.
		if (requestCode == REQUEST_REGISTER && resultCode == RegisterActivity.RESULT_CODE_REGISTER) {
			String name = data.getStringExtra("nick");
			String pwd = data.getStringExtra("password");

			nameEdit.setText(name);
			pwdEdit.setText(pwd);

			hideProgress();
			progress = ProgressDialog.show(this, "请稍候", "正在登录中...", false, true);

			loginApi = new LoginApi(name, pwd);
			NetworkMgr.getInstance().startSync(loginApi);
		}
	}

	private void doLogin() {
		// Sends the trimmed name and password as typed; empty input is not checked here.
		loginApi = new LoginApi(nameEdit.getText().toString().trim(), pwdEdit
				.getText().toString().trim());
		NetworkMgr.getInstance().startSync(loginApi);

		// Dismissing first keeps an earlier dialog from being left on screen when progress is
		// overwritten.
		hideProgress();
		progress = ProgressDialog.show(this, "请稍候", "正在登录中...", false, true);
	}

	private void doRegister() {
		accounts = null;
		currentAccount = null;
		
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, REQUEST_REGISTER);
	}

	private void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void initCmp() {
		trackPageView(GA_PREFIX + "/login");

		nameEdit = (EditText) findViewById(R.id.name_edittext);
		pwdEdit = (EditText) findViewById(R.id.pwd_edittext);

		findViewById(R.id.BtnBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.RegisterBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRegister();
			}
		});

		findViewById(R.id.LoginBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		
		findViewById(R.id.sinaLoginBtn).setOnClickListener(new SnsClickListener(SHARE_MEDIA.SINA));
		findViewById(R.id.txLoginBtn).setOnClickListener(new SnsClickListener(SHARE_MEDIA.TENCENT));
		findViewById(R.id.qqLoginBtn).setOnClickListener(new SnsClickListener(SHARE_MEDIA.QZONE));

		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		
		if(getIntent().getIntExtra("keyword", -1) != -1) {
			int keyword = getIntent().getIntExtra("keyword", -1);
			if (keyword == 2) {
				findViewById(R.id.qqLoginBtn).performClick();
			} else if(keyword == 1){
				findViewById(R.id.sinaLoginBtn).performClick();
			} else if(keyword == 3) {
				findViewById(R.id.txLoginBtn).performClick();
			}
		}
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		// Identity comparison: only the response to the request object currently held in each
		// field is handled.
		if (response.getApi() == loginApi) {
			hideProgress();

			if (response.isSucceeded()) {
				User user = (User) response.getData();
				if (user == null) {
					showToast("登录失败");
				} else {
					AccountManager.getInstance().login(user);
					showToast("登录成功");

					setResult(RESULT_CODE_LOGIN);
					
					// Set only when a platform login led to registration; the bind is sent without
					// waiting for its response, and the activity finishes right after.
					if (currentAccount != null) {
						BindThirdPartyApi bindApi = new BindThirdPartyApi(snsType, currentAccount.getUsid());
						bindApi.setNick(AccountManager.getInstance().getNick());
						JSONObject extraInfo = new JSONObject();
						try {
							extraInfo.putOpt("SnsAccount", currentAccount);
							bindApi.setExtraInfo(extraInfo.toString());
							
							NetworkMgr.getInstance().startSync(bindApi);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					finish();
				}
			} else {
				showToast("登录失败");
			}
		} else if (response.getApi() == loginByThirdPartyApi) {
			hideProgress();

			// A failed request and a missing user both lead to registration with the platform
			// profile rather than to a failure message.
			if (response.isSucceeded()) {
				User user = (User) response.getData();
				if (user == null) {
					snsRegister();
				} else {
					AccountManager.getInstance().login(user);
					showToast("登录成功");
					
					setResult(RESULT_CODE_LOGIN);

					finish();
				}
			} else {
				snsRegister();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		initCmp();
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		// Without removing the listener, later responses would still reach this destroyed
		// activity.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);

		super.onDestroy();
	}

	private void showToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Prefills RegisterActivity with the platform profile; the outcome returns through
	 * onActivityResult under REQUEST_REGISTER.
	 */
	private void snsRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("nick", currentAccount.getUserName());
		intent.putExtra("avatar", currentAccount.getAccount_icon_url());
		intent.putExtra("gender", currentAccount.getGender());
		startActivityForResult(intent, REQUEST_REGISTER);
	}

}
