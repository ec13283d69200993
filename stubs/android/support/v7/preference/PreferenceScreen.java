// Stand-in for the support library's PreferenceScreen, with the members the app calls:
// the preferences of a screen, and the framework list adapter that shows them as rows.
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    private final List<Preference> preferences = new ArrayList<>();
    BaseAdapter adapter;

    PreferenceScreen(Context context, String key, CharSequence title, CharSequence summary) {
        super(context, key, title, summary);
    }

    void add(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
    }

    /** The preference with the key, or null. */
    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen from the list it was shown in. */
    public void onDetached() {
        adapter = null;
    }

    /** The adapter showing each preference as a row of title and summary. */
    BaseAdapter rows() {
        if (adapter == null) {
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return preferences.size();
                }

                @Override
                public Preference getItem(int position) {
                    return preferences.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = convertView != null ? convertView : LayoutInflater.from(
                            parent.getContext()).inflate(android.R.layout.simple_list_item_2,
                            parent, false);
                    Preference preference = getItem(position);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                    ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                    return row;
                }
            };
        }
        return adapter;
    }
}
