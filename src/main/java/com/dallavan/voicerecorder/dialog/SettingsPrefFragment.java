/*
 * Runs the settings list. It loads preferences from XML, removes the buy-pro entry, attaches
 * itself as click handler to each top-level entry and fills the language list with display names.
 * Clicking the store entry opens a folder chooser, and clicking about shows the app version.
 * Changes to language and notify-icon settings reach onSharedPreferenceChanged only between
 * onResume and onPause. The storage folder can't be changed while RecordService.isRecording is
 * true.
 */
package com.dallavan.voicerecorder.dialog;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.Logger;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.dallavan.voicerecorder.service.RecordService;

import go.audio.voicerecorder.R;

import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Preference screen built from setting_layout. It copies the language and notify-icon choices into
 * the matching com.dallavan.keys entries in prefs.
 */
public class SettingsPrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Preferences from AppUtils; the com.dallavan.keys entries are read from and written to this
     * object, while the change listener is registered on the screen's own shared preferences.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_layout);
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removal comes before setClickListeners, so the removed entry gets no listener. Only
        // direct children of the screen receive one, not entries nested inside categories.
        removeBuyProPreference();
        setClickListeners(this);
        populateLanguageList();
    }

    private void removeBuyProPreference() {
        Preference buyProPref = findPreference(getString(R.string.key_pref_buy_pro));
        getPreferenceScreen().removePreference(buyProPref);
    }

    private void setClickListeners(Preference.OnPreferenceClickListener listener) {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(listener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause to match the registration in onResume, so preference changes are
        // handled only while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Preference storePref = findPreference(getString(R.string.key_pref_store));
        // The summary is refreshed on every resume from AppUtils.getStorePath.
        storePref.setSummary(AppUtils.getStorePath(getActivity()));
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        String key = preference.getKey();
        // A store click during a recording only shows a toast, so the output folder can't change
        // mid-recording.
        if (key.equals(getString(R.string.key_pref_store))) {
            if (RecordService.isRecording) {
                ToastHelper.show(getActivity(), R.string.msg_cannot_setting_menu, Toast.LENGTH_SHORT);
            } else {
                chooseStoreDirectory(preference);
            }
        } else if (key.equals(getString(R.string.key_pref_about))) {
            showAboutDialog();
        } else if (key.equals(getString(R.string.key_pref_buy_pro))) {
            AppUtils.openMarket(getActivity(), "com.dallavan.voicerecorder.pro");
        }
        // Returning false lets the preference's own click handling continue, such as a list
        // preference opening its dialog.
        return false;
    }

    private void showAboutDialog() {
        try {
            // The message is msg_about followed by ": " and the installed versionName.
            String about = getString(R.string.msg_about) + ": " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            AppUtils.showMessageDialog(getActivity(), R.string.app_name, about);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("NameNotFoundException", e.toString());
            ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_LONG);
        }
    }

    private void chooseStoreDirectory(final Preference preference) {
        // The chooser proposes a new folder named VoiceRecorder, and the user may edit that name.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("VoiceRecorder").allowNewDirectoryNameModification(true).build();
        final DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(config);
        chooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
            @Override
            public void onSelectDirectory(@NonNull String path) {
                // The chosen path is saved under PREF_STORE_PATH and shown as the summary at once.
                AppUtils.getPreferences(getActivity()).edit().putString("com.dallavan.keys.PREF_STORE_PATH", path).apply();
                preference.setSummary(path);
                chooser.dismiss();
            }

            @Override
            public void onCancelChooser() {
                chooser.dismiss();
            }
        });
        chooser.show(getFragmentManager(), null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.key_pref_language))) {
            // A null value is ignored. Otherwise the summary shows the language's display name,
            // the code is copied to LANG and a toast asks for a restart.
            String lang = sharedPreferences.getString(key, null);
            if (lang != null) {
                ListPreference langPref = (ListPreference) findPreference(key);
                langPref.setSummary(new Locale(lang).getDisplayLanguage());

                prefs.edit().putString("com.dallavan.keys.LANG", lang).apply();
                ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
            }
        } else if (key.equals(getString(R.string.key_pref_notify))) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
            // Stores the checkbox's current state; the toast only warns when a recording is
            // running.
            prefs.edit().putBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", checkBoxPreference.isChecked()).apply();
            if (RecordService.isRecording) {
                ToastHelper.show(getActivity(), R.string.msg_setting_while_record, Toast.LENGTH_SHORT);
            }
        }
    }

    private void populateLanguageList() {
        try {
            // Null when no language has been saved yet.
            String savedLang = prefs.getString("com.dallavan.keys.LANG", null);

            String[] values = getResources().getStringArray(R.array.entries_list_language);
            String[] entries = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                // Entries show each code's display name in the current locale, while the values
                // keep the codes themselves.
                entries[i] = new Locale(values[i]).getDisplayLanguage();
            }
            ListPreference languagePref = (ListPreference) findPreference(getString(R.string.key_pref_language));
            languagePref.setEntries(entries);
            languagePref.setEntryValues(values);

            // The fallback order is the saved LANG, then the device's default language, then the
            // first list item when the code isn't listed. For example, a device language missing
            // from the list selects index 0.
            if (savedLang == null) {
                savedLang = Locale.getDefault().getLanguage();
            }
            int index = languagePref.findIndexOfValue(savedLang);
            if (index == -1) {
                index = 0;
            }
            Locale locale = new Locale(values[index]);
            // This runs before onResume registers the change listener, so persisting the value
            // here doesn't trigger onSharedPreferenceChanged.
            languagePref.setValueIndex(index);
            languagePref.setSummary(locale.getDisplayLanguage());
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}
