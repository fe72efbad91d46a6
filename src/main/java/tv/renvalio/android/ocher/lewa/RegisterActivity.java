/*
 * Makes a new account with a name and password, the name filled in from the "nick" extra when a
 * third-party sign-in found no account. On success it hands "nick" and "password" back to
 * LoginActivity, which signs in with them.
 */
package tv.renvalio.android.ocher.lewa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tv.renvalio.android.api.RegisterApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Screen that registers an account. It listens to every finished API call from NetworkMgr and
 * reacts only to its own RegisterApi request. On success it returns the trimmed name and password
 * as a result rather than signing in itself.
 */
public class RegisterActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    /**
     * The result code that LoginActivity signs in on.
     */
    public static final int RESULT_CODE_REGISTER = 455;
    private static final String GA_PREFIX = "register";

    private EditText nameEdit;
    private EditText pwdEdit;
    private EditText pwdAgainEdit;
    /**
     * Holds the request in flight, so that onApiCallFinished can tell its answer from those of
     * other screens' calls; each press of the button replaces it.
     */
    private RegisterApi registerApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        nameEdit = (EditText) findViewById(R.id.name_edittext);
        pwdEdit = (EditText) findViewById(R.id.pwd_edittext);
        pwdAgainEdit = (EditText) findViewById(R.id.pwd_edittext_again);
        nameEdit.setText(getIntent().getStringExtra("nick"));
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.RegisterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        // Registered here and removed in onDestroy; until then every finished call in the app
        // reaches onApiCallFinished.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        trackPageView(GA_PREFIX);
    }

    private void register() {
        String name = nameEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // Both values are trimmed first, so a name or password of spaces only counts as empty.
        if (name.length() == 0 || pwd.length() == 0) {
            Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!pwd.equals(pwdAgainEdit.getText().toString().trim())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            registerApi = new RegisterApi(name, pwd);
            NetworkMgr.getInstance().startSync(registerApi);
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Compared by identity, so an answer to an earlier, replaced RegisterApi is ignored as
        // well.
        if (response.getApi() != registerApi) {
            return;
        }
        if (response.isSucceeded()) {
            Intent data = new Intent();
            // The fields are read again here rather than taken from the request, in the same
            // trimmed form that was sent.
            data.putExtra("nick", nameEdit.getText().toString().trim());
            data.putExtra("password", pwdEdit.getText().toString().trim());
            // LoginActivity signs in only on this result code; finishing without it, through the
            // back button, returns no credentials.
            setResult(RESULT_CODE_REGISTER, data);
            finish();
        } else {
            Toast.makeText(this, "注册失败：" + response.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }
}
