/*
 * Shows the settings screen: it inflates its layout, titles the toolbar with the uppercased
 * setting string and puts a new SettingsPrefFragment into content_setting. The activity's
 * framework fragment manager is used because SettingsPrefFragment extends the framework
 * PreferenceFragment, which the support manager can't host. Each onViewCreated replaces whatever
 * content was there.
 */
package com.dallavan.voicerecorder.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import go.audio.voicerecorder.R;

public class SettingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting).toUpperCase());
        getActivity().getFragmentManager().beginTransaction().replace(R.id.content_setting, new SettingsPrefFragment()).commit();
    }
}
