/*
 * Shows a dialog of four actions for one recorded file. Its title and path arrive through the
 * fragment arguments set by newInstance and are read back in onCreate. Open-with and share hand
 * the file to other apps through chooser intents built from the stored path. Rename and delete are
 * only reported to the target fragment, which does the work, so callers must set a target fragment
 * before showing the dialog because getTargetFragment() is used without a null check. Every click
 * dismisses the dialog, so each action happens once.
 */
package com.dallavan.voicerecorder.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.ToastHelper;

import go.audio.voicerecorder.R;

import java.io.File;

/**
 * Dialog to show action when choose file from list
 */

public class FileActionDialog extends DialogFragment implements View.OnClickListener
{

    private String title;
    private String filePath;

    /**
     * Keeps the values in the arguments Bundle rather than in fields, so they survive the fragment
     * being recreated after a configuration change.
     */
    public static FileActionDialog newInstance(String title, String filePath)
    {
        FileActionDialog fileActionDialog = new FileActionDialog();
        Bundle args = new Bundle();
        args.putString("com.dallavan.keys.TITLE", title);
        args.putString("com.dallavan.keys.FILE_PATH", filePath);
        fileActionDialog.setArguments(args);
        return fileActionDialog;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing key falls back to an empty string, which gives a blank title or an empty path.
        title = getArguments().getString("com.dallavan.keys.TITLE", "");
        filePath = getArguments().getString("com.dallavan.keys.FILE_PATH", "");
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateDialog, so getDialog() already returns the built dialog whose
        // window can take the animation style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_open_with).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.text_title)).setText(title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        return builder.create();
    }

    @Override public void onClick(View v)
    {
        // Results go back to the target fragment with request code 10: 1 = rename, 2 = delete
        switch (v.getId())
        {
            case R.id.action_open_with:
                // Opening is refused while a recording is running; the toast branch still reaches
                // the dismiss() call below.
                if (RecordService.isRecording)
                {
                    ToastHelper.show(getActivity(), R.string.msg_cannot_play_audio_while_recording, Toast.LENGTH_SHORT);
                }
                else
                {
                    openWith();
                }
                break;
            case R.id.action_rename:
                getTargetFragment().onActivityResult(10, 1, null);
                break;
            case R.id.action_share:
                shareFile();
                break;
            case R.id.action_delete:
                getTargetFragment().onActivityResult(10, 2, null);
                break;
        }
        dismiss();
    }

    /**
     * Share an audio file
     */
    private void shareFile()
    {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        // Wrapping the intent in createChooser shows the app picker every time, even when a
        // default handler exists.
        startActivity(Intent.createChooser(share, getString(R.string.share_to)));
    }

    /**
     * Open audio file with other application
     */
    private void openWith()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "audio/*");
        startActivity(Intent.createChooser(intent, getString(R.string.open_file_with)));
    }
}
