/*
 * Drives a modal dialog for recording and replaying one voice clip of up to 60 seconds, stored in
 * a file the caller supplies. The dialog is built lazily by showDialog or setOnDismissListener and
 * then reused; its buttons call startRecording, stopRecording, startPlaying and stopPlaying, which
 * own the recorder and player fields and call recording or playing to swap button states and run
 * the chronometer. setFile must be called before showDialog, because both show paths and every
 * media call read file. When the close button is pressed, an optional AudioCloseDialogInterface
 * receives that file.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Audio {
    private final Logger log = LoggerFactory.getLogger(Audio.class);

    /**
     * Non-null only while a take is in progress; every stop or failure path releases it and sets
     * it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Holds the playback player between startPlaying and stopPlaying; getAudioLenght also uses
     * this field briefly and leaves it null.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Output of recording and source of playback and duration; a null file makes showDialog throw
     * on file.exists().
     */
    private File file;

    /**
     * Built once and reused across shows, so listeners attached in createAudioDialog or
     * setOnDismissListener stay in place.
     */
    private Dialog dialog;

    private final Activity activity;
    /**
     * Always this instance; the lambdas reach the media methods through it.
     */
    private final Audio audio;
    /**
     * Optional; when null, closing the dialog notifies nobody.
     */
    private AudioCloseDialogInterface parentClose;

    public Audio(Activity act) {
        activity = act;
        audio = this;
        log.info("Audio initialized!");
    }

    public void setAudioCloseDialogInterface(AudioCloseDialogInterface parentInterface) {
        parentClose = parentInterface;
    }

    public void setFile(File f) {
        file = f;
    }

    public File getFile() {
        return file;
    }

    // Show Audio Dialog Box - without text-number field
    public void showDialog(String text) {
        // The first call builds the dialog; later calls only refresh its views before showing it
        // again.
        if (dialog == null)
            dialog = createAudioDialog();

        Chronometer chrono = dialog.findViewById(R.id.chrono);
        TextView txtTime = dialog.findViewById(R.id.txt_duration);
        ImageButton play = dialog.findViewById(R.id.btn_play);
        ((TextView)dialog.findViewById(R.id.txt_object_name)).setText(text);
        // The dialog is shared with the two-argument overload, which shows this row, so it must be
        // hidden again here.
        dialog.findViewById(R.id.line_text_number).setVisibility(View.GONE);

        if (file.exists()) {
            // Length is in milliseconds and integer division truncates, so a 4700 ms clip shows "4
            // s".
            txtTime.setText(audio.getAudioLenght()/1000 + " s");
            Util.enableButton(play,true);
        }
        else {
            txtTime.setText("");
            chrono.setBase(SystemClock.elapsedRealtime());
            Util.enableButton(play,false);
        }
        dialog.show();
    }

    // Show Audio Dialog Box - with text-number field
    public void showDialog(String text, String number) {
        if (dialog == null)
            dialog = createAudioDialog();

        Chronometer chrono = dialog.findViewById(R.id.chrono);
        TextView txtTime = dialog.findViewById(R.id.txt_duration);
        ImageButton play = dialog.findViewById(R.id.btn_play);
        TextView tvText = dialog.findViewById(R.id.txt_object_name);
        TextView tvNumber = dialog.findViewById(R.id.txt_test_number);
        tvText.setText(text);
        tvNumber.setText(number);
        // Shown explicitly because createAudioDialog and the one-argument overload hide this row.
        dialog.findViewById(R.id.line_text_number).setVisibility(View.VISIBLE);

        if (file.exists()) {
            txtTime.setText(audio.getAudioLenght()/1000 + " s");
            Util.enableButton(play,true);
        }
        else {
            txtTime.setText("");
            chrono.setBase(SystemClock.elapsedRealtime());
            Util.enableButton(play,false);
        }
        dialog.show();
    }

    /**
     * Wires every button once; each handler goes through audio to reach the shared recorder,
     * player and file.
     */
    private Dialog createAudioDialog() {
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps cannot dismiss the dialog, so the close button is the intended way out and
        // the one that notifies parentClose.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_audio);
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView)dlg.findViewById(R.id.dlg_title)).setText(R.string.voice_annotation);
        ((ImageView)dlg.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_audio);
        Chronometer chrono = dlg.findViewById(R.id.chrono);
        dlg.findViewById(R.id.line_text_number).setVisibility(View.GONE);

        // Close Dialog
        View.OnClickListener onCloseDlg = v -> {
            dlg.dismiss();
            // The file is passed whether or not anything was recorded, so the receiver may get a
            // path that does not exist on disk.
            if (parentClose != null) {
                // Notify parent that the dialog was closed
                parentClose.audioDialogClosed(audio.file);
            }
        };
        ImageButton btnClose = dlg.findViewById(R.id.btn_close_dlg);
        btnClose.setOnClickListener(onCloseDlg);

        // Start Record
        View.OnClickListener onRecord = v -> {
            // The chronometer becomes visible on the first record press; nothing in this class
            // hides it again.
            chrono.setVisibility(View.VISIBLE);
            audio.startRecording();
        };
        ImageButton btnRecord = dlg.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(onRecord);

        // Stop Record
        View.OnClickListener onStopRecord = v -> audio.stopRecording();
        ImageButton btnSRecord = dlg.findViewById(R.id.btn_stop_recording);
        btnSRecord.setOnClickListener(onStopRecord);

        // Start Playing
        View.OnClickListener onPlay = v -> {
            audio.startPlaying();
        };
        ImageButton btnPlay = dlg.findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(onPlay);

        // Stop Playing
        View.OnClickListener onStop = v -> {
            audio.stopPlaying();
        };
        ImageButton btnStop = dlg.findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(onStop);

        // InitialChrono
        dlg.setOnShowListener(dialog -> {
            // Label shown before any tick, in the same seconds-out-of-limit format onChronoTick
            // writes.
            String f = "00/60s";
            chrono.setText(f);
        });

        return dlg;
    }

    /**
     * A fresh recorder is created for each take; the setters run in the order MediaRecorder
     * expects: source, then format, then output file and encoder, before prepare.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(file.getAbsolutePath());
        // The 60000 ms cap matches the 60 s limit shown in the chronometer label.
        mRecorder.setMaxDuration(60000);
        // Any info event, including reaching the maximum duration, stops and releases the recorder
        // and restores the idle buttons.
        mRecorder.setOnInfoListener((mr, what, extra) -> audio.stopRecording());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
            // The UI switches to recording state before start so Stop Record is available; when
            // prepare fails, recording(false) restores the idle buttons.
            audio.recording(true);
            mRecorder.start();
        } catch (IOException e) {
            mRecorder.release();
            mRecorder = null;
            audio.recording(false);
            log.error("startRecording", e);
        }
    }

    private void stopRecording() {
        if (mRecorder != null) {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start at once; it is logged and the recorder is still
            // released.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                log.error("stopRecording", e);
            }
            mRecorder.release();
            mRecorder = null;
            // recording(false) also re-reads the file's duration into txt_duration.
            audio.recording(false);
        }
    }

    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.prepare();
            // Completion releases mPlayer and restores the buttons through stopPlaying.
            mPlayer.setOnCompletionListener(mp -> audio.stopPlaying());
            audio.playing(true);
            mPlayer.start();
        } catch (IOException e) {
            // Failure happens before playing(true), so the buttons are left as they were.
            mPlayer.release();
            mPlayer = null;
            log.error("startPlaying", e);
        }
    }

    /**
     * Opens the file in a temporary player only to read its duration in milliseconds; returns 0
     * when the file cannot be opened or prepared.
     */
    public int getAudioLenght() {
        int lenght = 0;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.prepare();
            lenght = mPlayer.getDuration();
            mPlayer.release();
            mPlayer = null;
        } catch (IOException e) {
            // mPlayer is already assigned here, because the constructor runs before any call that
            // can throw IOException.
            mPlayer.release();
            mPlayer = null;
            log.error("getAudioLenght", e);
        }
        return lenght;
    }

    /**
     * Does nothing when no player is held, so a Stop press after completion has no effect.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            audio.playing(false);
        }
    }

    /**
     * Swaps the dialog between recording and idle: while recording it disables Close and Play,
     * turns Record off and Stop Record on; idle reverses each of these.
     */
    private void recording(boolean bool) {
        TextView txtTime = dialog.findViewById(R.id.txt_duration);
        Chronometer chrono = dialog.findViewById(R.id.chrono);
        ImageButton btnClose = dialog.findViewById(R.id.btn_close_dlg);
        ImageButton btnRec = dialog.findViewById(R.id.btn_record);
        ImageButton btnStopRec = dialog.findViewById(R.id.btn_stop_recording);
        ImageButton btnPlay = dialog.findViewById(R.id.btn_play);

        if (bool) {
            Util.enableButton(btnClose,false);
            Util.enableButton(btnPlay,false);
            Util.enableButton(btnRec,false,false);
            Util.enableButton(btnStopRec,true,true);

            // Resetting the base to now makes the chronometer count this take from zero.
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(onChronoTick());
            chrono.start();
        }
        else {
            Util.enableButton(btnClose,true);
            Util.enableButton(btnPlay,true);
            Util.enableButton(btnRec,true,true);
            Util.enableButton(btnStopRec,false,false);

            chrono.stop();
            String f = "00/60s";
            chrono.setText(f);

            // Measures the file just written; if it cannot be opened, getAudioLenght returns 0 and
            // "0 s" is shown.
            txtTime.setText(audio.getAudioLenght()/1000 + " s");
        }
    }

    private void playing(boolean bool) {
        Chronometer chrono = dialog.findViewById(R.id.chrono);
        ImageButton btnClose = dialog.findViewById(R.id.btn_close_dlg);
        ImageButton btnRec = dialog.findViewById(R.id.btn_record);
        ImageButton btnPlay = dialog.findViewById(R.id.btn_play);
        ImageButton btnStop = dialog.findViewById(R.id.btn_stop);

        if (bool) {
            Util.enableButton(btnClose,false);
            Util.enableButton(btnRec,false);
            Util.enableButton(btnPlay,false,false);
            Util.enableButton(btnStop,true,true);

            // Playback time is counted from zero with the same tick formatting as recording.
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(onChronoTick());
            chrono.start();
        }
        else {
            Util.enableButton(btnClose,true);
            Util.enableButton(btnRec,true);
            Util.enableButton(btnPlay,true,true);
            Util.enableButton(btnStop,false,false);

            chrono.stop();
            String fmt = "00/60s";
            chrono.setText(fmt);
        }
    }

    private Chronometer.OnChronometerTickListener onChronoTick() {
        return chronometer -> {
            // Chronometer text is mm:ss; show the seconds out of the 60 s limit
            CharSequence min  = chronometer.getText().subSequence(0,2);
            // Assumes the text is in mm:ss form, which holds below one hour, so characters 0–1 are
            // minutes and 3–4 are seconds.
            CharSequence sec  = chronometer.getText().subSequence(3,5);

            String fmt = "";

            // At 01:00 the seconds part wraps to 00, so this case shows 60/60s instead of 00/60s;
            // otherwise, for example, 00:37 becomes 37/60s.
            if (min.equals("01") && sec.equals("00")) {
                fmt = "60/60s";
            }
            else {
                fmt = sec + "/60s";
            }

            chronometer.setText(fmt);
        };
    }

    /**
     * Builds the dialog if needed, so a listener can be attached before the first showDialog;
     * because the dialog is reused, it stays attached across shows.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        if (dialog == null) {
            this.dialog = createAudioDialog();
        }

        dialog.setOnDismissListener(onDismissListener);
    }
}
