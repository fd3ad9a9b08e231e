/*
 * Keeps the app's interface language. The constructor loads the supported codes from a string
 * array and opens the IniConfig store. getSystemLanguage maps the device language onto that list.
 * setLanguage saves a code, resolves an empty code to the system language and applies the result
 * as the default Locale and to the Activity's resources.
 */
package app.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Administra el cambio de idioma
 */
public class LanguageManager {
    private IniConfig prefs;
    private final String langKey = "app.lang";

    // Siempre todos los idiomas a minúsculas
    private final List<String> supportedLanguages = new ArrayList<>();

    public LanguageManager(Context context, int stringArrayId) {
        List<String> supportedLang = AppUtils.getStringArrayList(context,stringArrayId);
        init(context, supportedLang);
    }

    /**
     * With supported codes es,en, a device language of fr becomes es. When the list is empty, any
     * lowercased code passes through unchanged.
     */
    private String normalize(String lang) {
        lang = lang.toLowerCase();
        try {
            if ((supportedLanguages.size() > 0) && !supportedLanguages.contains(lang))
                lang = supportedLanguages.get(0);
        }catch(Exception e) {}
        return lang;
    }
    private void init(Context context,List<String> supportedLang) {
        prefs = new IniConfig();
        prefs.open(context);
        // A null or empty list leaves supportedLanguages empty. Null and blank entries are
        // skipped.
        if ((supportedLang!=null) && (supportedLang.size()>0)) {
            supportedLanguages.clear();
            for (String lang :supportedLang) {
                if ((lang!=null) && !lang.trim().isEmpty())
                    supportedLanguages.add(lang.trim().toLowerCase());
            }
        }
    }

    public String getSystemLanguage(Context context) {
        try {
            return normalize(Locale.getDefault().getLanguage());
        }catch(Exception e) {
            return "";
        }
    }

    public String getSavedLanguage() {
        return prefs.getPref(langKey, "");
    }

    public void saveLanguage(String lang) {
        prefs.putPref(langKey, lang);
    }

    public Locale setLanguage(Context context, String langCode) {
        Locale locale;
        try {
            // The code is saved exactly as given, so a saved empty code keeps following the system
            // language. A non-Activity context or a null code ends in the catch and returns null.
            saveLanguage(langCode);
            if (langCode.isEmpty()) {
                langCode = getSystemLanguage(context);
            }
            locale = new Locale(langCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            ((Activity) context).getBaseContext().getResources().updateConfiguration(
                    config, ((Activity) context).getBaseContext().getResources().getDisplayMetrics());
        }catch(Exception e) {
            return null;
        }
        return locale;
    }
}
