// Stand-in for the support library's PreferenceManager: the default
// SharedPreferences (through the framework's android.preference.PreferenceManager), the current
// screen, and the inflating of a screen from an XML resource.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    /** The attributes read from each tag, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title,
            android.R.attr.key, android.R.attr.summary, android.R.attr.defaultValue,
            android.R.attr.entryValues};
    private static final int ENTRIES = 0;
    private static final int TITLE = 1;
    private static final int KEY = 2;
    private static final int SUMMARY = 3;
    private static final int DEFAULT_VALUE = 4;
    private static final int ENTRY_VALUES = 5;

    /** The screen shown. */
    public PreferenceScreen preferenceScreen;

    /** The default SharedPreferences of the context's package. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preferences of an XML resource (tags PreferenceScreen and ListPreference) into
     * root, or into a new screen when root is null. A list preference's default value is stored
     * when its key has no value yet.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root;
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName().substring(parser.getName().lastIndexOf('.') + 1);
                TypedArray values = context.obtainStyledAttributes(parser, ATTRS);
                String key = values.getString(KEY);
                CharSequence title = values.getText(TITLE);
                CharSequence summary = values.getText(SUMMARY);
                if (tag.equals("PreferenceScreen")) {
                    if (screen == null) {
                        screen = new PreferenceScreen(context, key, title, summary);
                    }
                } else if (tag.equals("ListPreference")) {
                    screen.add(new ListPreference(context, key, title, summary,
                            values.getTextArray(ENTRIES), values.getTextArray(ENTRY_VALUES)));
                    String defaultValue = values.getString(DEFAULT_VALUE);
                    SharedPreferences preferences = getDefaultSharedPreferences(context);
                    if (key != null && defaultValue != null && !preferences.contains(key)) {
                        preferences.edit().putString(key, defaultValue).apply();
                    }
                } else {
                    throw new InflateException(parser.getPositionDescription()
                            + ": no preference of the kind " + parser.getName());
                }
                values.recycle();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
