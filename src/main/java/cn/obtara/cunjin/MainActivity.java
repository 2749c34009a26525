/*
 * Builds a single check button over one UpdateManager and forwards each lifecycle callback and
 * activity result to it, so the manager's work follows this activity's life: a silent check on a
 * fresh start, a loud one on each tap.
 */
package cn.obtara.cunjin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

/**
 * The app's start: one UpdateManager joined to this activity's life, a silent check on first
 * launch and a button to check by hand.
 */
public final class MainActivity extends Activity {
    private UpdateManager updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updates = new UpdateManager(this);
        Button check = new Button(this);
        check.setText("检查更新");
        check.setOnClickListener(v -> updates.check(true));
        setContentView(check);
        // savedInstanceState is null only on a fresh start, so a recreated activity does not run
        // the silent launch check again.
        if (savedInstanceState == null) updates.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onPause() {
        updates.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded; resultCode and data are not passed on.
        updates.onActivityResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        updates.close();
        super.onDestroy();
    }
}
