/*
 * Lets the user choose which server address the app uses and stores the choice in
 * AppSharedPreferences. A fixed list of bundles pairs each stored value with its spinner label.
 * The last entry has an empty value and stands for a typed address, and picking it shows the text
 * field. On start, the saved address and its others flag pick the matching entry. Apply writes the
 * address and flag back and closes the screen.
 */
package com.brilatia.iotcam;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;

import java.util.ArrayList;
import java.util.List;

public class LoginInfoActivity extends AppCompatActivity {
    private final String LOG_TAG = getClass().getSimpleName();

    private AppSharedPreferences mAppSharedPreferences;

    private Toast mToast;

    private void initUiModule() {
        mToast = new Toast(this);
    }

    private void setupAppBar() {
        Toolbar toolbar_Wg = findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.login_info);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because the restore step at the end of onCreate and the Apply handler both
        // go through it.
        mAppSharedPreferences = new AppSharedPreferences(LoginInfoActivity.this);

        setContentView(R.layout.activity_login_info);
        setupAppBar();
        initUiModule();

        Spinner serverUri_Sp = findViewById(R.id.sp_server_uri);
        final EditText serverUri_Et = findViewById(R.id.et_server_uri);
        Button apply_Btn = findViewById(R.id.btn_apply);

        // Each bundle holds "value", the address that gets saved, and "text", the label shown.
        // List order is the spinner's position order, and the empty-value entry must stay last
        // because the restore code treats the last index as the typed-address choice.
        final List<Bundle> serverUriList = new ArrayList<Bundle>() {
            {
                Bundle server_tw = new Bundle();
                server_tw.putString("value","tw.server.example");
                server_tw.putString("text",getString(R.string.opt_server1));

                Bundle server_us = new Bundle();
                server_us.putString("value","us.server.example");
                server_us.putString("text","us.server.example");

                Bundle server_cn = new Bundle();
                server_cn.putString("value","cn.server.example");
                server_cn.putString("text","cn.server.example");

                Bundle server_ip = new Bundle();
                server_ip.putString("value","203.0.113.10");
                server_ip.putString("text","203.0.113.10");

                Bundle server_r1 = new Bundle();
                server_r1.putString("value","r1.server.example");
                server_r1.putString("text",getString(R.string.opt_server2));

                Bundle others = new Bundle();
                others.putString("value","");
                others.putString("text", getString(R.string.opt_others));

                // server_us, server_cn and server_ip are built but not offered.
                add(server_tw);
                add(server_r1);
                add(others);
            }
        };
        // Labels are copied in the same order, so one spinner position indexes both lists alike.
        final List<String> serverUriOptionList = new ArrayList<>();
        for(Bundle bundle : serverUriList) {
            serverUriOptionList.add(bundle.getString("text"));
        }

        serverUri_Sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = serverUriList.get(position).getString("value");

                // Only the entry with an empty value reveals the text field; any fixed server
                // hides it.
                serverUri_Et.setVisibility(TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        serverUri_Sp.setAdapter(new ArrayAdapter<String>(
                LoginInfoActivity.this,
                android.R.layout.simple_spinner_dropdown_item,
                serverUriOptionList
        ) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Restyles only the closed spinner's displayed item; dropdown rows keep the
                // default look.
                tv.setTextSize(16f);
                tv.setTextColor(ContextCompat.getColor(LoginInfoActivity.this, R.color.md_light_blue_600));
                tv.setPadding(0, 0, 0, 0);
                return view;
            }
        });

        apply_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedItemPosition = serverUri_Sp.getSelectedItemPosition();

                // A fixed entry saves its value as it is. An empty value means the typed text is
                // used, trimmed and passed through Common.trimSlash. A blank field makes Apply
                // return early and leaves the screen open.
                String serverUri = serverUriList.get(selectedItemPosition).getString("value");
                boolean serverUriIsOthers = false;
                if(TextUtils.isEmpty(serverUri)) {
                    serverUriIsOthers = true;

                    serverUri = serverUri_Et.getText().toString().trim();
                    if(TextUtils.isEmpty(serverUri)) { return; }

                    serverUri = Common.trimSlash(serverUri);
                }

                mAppSharedPreferences.saveServerUriToSharedPreferences(serverUri);
                // The flag lets the next start select the typed-address entry directly instead of
                // searching the list.
                mAppSharedPreferences.saveServerUriOthersFlagToSharedPreferences(serverUriIsOthers);

                finish();
            }
        });

        String serverUri = mAppSharedPreferences.getServerUriFromSharedPreferences();
        boolean serverUriIsOthers = mAppSharedPreferences.getServerUriOthersFlagFromSharedPreferences();
        // Without the flag, the loop walks the entries in order. A match selects that entry and
        // stops, and reaching the last entry without a match selects it and puts the saved address
        // in the field. For example, saved "r1.server.example" matches index 1, while an unknown
        // address falls through to index 2.
        if(serverUriIsOthers == false) {

            for(Bundle bundle : serverUriList) {

                String value = bundle.getString("value");
                if(value.equals(serverUri)) {
                    serverUri_Sp.setSelection(serverUriList.indexOf(bundle));
                    break;
                }

                int index = serverUriList.indexOf(bundle);
                if(index == serverUriList.size() - 1) {
                    serverUri_Sp.setSelection(index);
                    serverUri_Et.setText(serverUri);
                }
            }
        }
        else {
            serverUri_Sp.setSelection(serverUriList.size() - 1);
            serverUri_Et.setText(serverUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no menu inflated, leaving only the up arrow in the bar.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: { // Overrides the specified shortcut keys on menu of action bar.
                onBackPressed();
                result = true;
            } break;
            default: {
                result = super.onOptionsItemSelected(item);
            } break;
        }
        return result;
    }
}
