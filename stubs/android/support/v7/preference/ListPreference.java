// Stand-in for the support library's ListPreference, under the names the app calls: a
// row whose tap offers its entries in a single-choice android.app.AlertDialog and stores the
// chosen entry value in the default SharedPreferences under its key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, String key, CharSequence title, CharSequence summary,
            CharSequence[] entries, CharSequence[] entryValues) {
        super(context, key, title, summary);
        this.entries = entries;
        this.entryValues = entryValues;
    }

    /** The entry of the stored value, or null when no entry has it. */
    public CharSequence getEntry() {
        int index = indexOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
        return index >= 0 ? entries[index] : null;
    }

    private int indexOf(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    void onClick() {
        int checked = indexOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
