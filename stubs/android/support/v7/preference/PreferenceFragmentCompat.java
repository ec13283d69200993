// Stand-in for the support library's PreferenceFragmentCompat, under the obfuscated names the app
// calls: a framework android.app.Fragment that shows its screen's preferences in a ListView.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, set in onCreate. */
    protected PreferenceManager preferenceManager;
    /** The context preferences are inflated with, set in onCreate. */
    protected Context styledContext;
    /** Whether a screen has been set. */
    protected boolean havePrefs;
    /** Whether the view is ready to show the screen. */
    protected boolean initDone;
    /** Message 1 binds the screen to the view. */
    protected Handler handler;
    private ListView list;

    /** Sets up the preferences; called at the end of onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    bindPreferences();
                }
            }
        };
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Preference) parent.getItemAtPosition(position)).onClick();
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    /** The screen shown. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with the key, or null. */
    public Preference findPreference(String key) {
        return preferenceManager.preferenceScreen != null ? preferenceManager.preferenceScreen.findPreference(key) : null;
    }

    private void bindPreferences() {
        if (list != null && preferenceManager.preferenceScreen != null) {
            list.setAdapter(preferenceManager.preferenceScreen.rows());
        }
    }
}
