/*
 * Lets the user pick one entry from a string-array resource and stores the chosen index under the
 * preference key given to newInstance. The entry saved there before is preselected, or the first
 * one if nothing is stored. The dialog title also acts as a switch. When it equals the format menu
 * string, the stored bitrate index and value are reset to 0. When it equals the bitrate menu
 * string, the number leading the chosen label is also saved as the bitrate value. Any choice
 * closes the dialog at once.
 */
package com.dallavan.voicerecorder.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.ToastHelper;

import go.audio.voicerecorder.R;

/**
 * Dialog to choice options like Bit depth, Format
 */

public class OptionChoiceDialog extends DialogFragment
{
    private int arrayResId;
    private String title;
    private String[] options;
    private SharedPreferences prefs;
    private String prefKey;

    public interface OptionListener
    {
        void onOptionSelected(int value);
    }

    public static OptionChoiceDialog newInstance(String title, int arrayResId, String prefKey)
    {
        OptionChoiceDialog dialog = new OptionChoiceDialog();
        Bundle args = new Bundle();
        args.putString("com.dallavan.keys.TITLE", title);
        args.putInt("com.dallavan.keys.ARRAY_ID", arrayResId);
        args.putString("com.dallavan.keys.PREF", prefKey);
        dialog.setArguments(args);
        return dialog;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        arrayResId = getArguments().getInt("com.dallavan.keys.ARRAY_ID", 0);
        title = getArguments().getString("com.dallavan.keys.TITLE", "");
        prefKey = getArguments().getString("com.dallavan.keys.PREF", "");
        prefs = AppUtils.getPreferences(getActivity());
        // These labels are used only for toasts and bitrate parsing; the list itself is built from
        // arrayResId in onCreateDialog.
        options = getResources().getStringArray(arrayResId);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_bar, null);
        ((TextView) view.findViewById(R.id.text_title)).setText(title);
        int position = prefs.getInt(prefKey, 0);
        // One editor is shared by every click, and each apply() commits everything put on it so
        // far.
        final SharedPreferences.Editor editor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCustomTitle(view);
        builder.setSingleChoiceItems(arrayResId, position, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                editor.putInt(prefKey, which).apply();
                // Branches match the title text exactly, so a title passed to newInstance that
                // differs from both strings saves only the index.
                if (title.equals(getString(R.string.menu_format)))
                {
                    editor.putInt("com.dallavan.keys.PREF_BITRATE", 0);
                    editor.putInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_set_file_type_success, options[which]), Toast.LENGTH_SHORT);
                }
                else if (title.equals(getString(R.string.menu_bitrate)))
                {
                    // Takes the text before the first space, so an entry such as "128 kbps" yields
                    // 128. A label without a leading integer throws NumberFormatException.
                    int value = Integer.parseInt(options[which].split(" ")[0]);
                    editor.putInt("com.dallavan.keys.PREF_BITRATE_VALUE", value).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_set_bitrate_success, value), Toast.LENGTH_SHORT);
                }
                dismiss();
            }
        });
        return builder.create();
    }
}
