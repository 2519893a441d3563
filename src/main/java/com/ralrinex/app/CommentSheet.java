/*
 * Shows a photo's comments in a bottom sheet dialog. The first list row is the photo's AI caption,
 * with its people strip and regenerate button, and the rows after it are text or voice comments.
 * open builds the sheet, starts load and shows it; each server call runs through Bg.run, updates
 * the Adapter when it completes, then reports count or caption changes to the Host. Voice input is
 * press-and-hold on the mic: a SpeechRecognizer captures text and audio, AudioRecord records
 * directly as a fallback, and on release the take is uploaded as a WAV, posted as recognized text
 * alone, or dropped. Voice rows download and play through MediaPlayer, untranscribed clips are run
 * through the recognizer afterwards with their text saved back, and dismissing the sheet flushes
 * any pending take, tears down recording and playback, then calls onClosed.
 */
package com.ralrinex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Final with a private constructor, so instances come only from open; each instance serves one
 * dialog, and its fields hold all recording, playback and regeneration state for that dialog.
 */
public final class CommentSheet {

    /**
     * Callbacks to the opener: onCountChanged gets the comment row count without the caption row,
     * onCaptionChanged fires after a successful regeneration, and onClosed fires last in the
     * dismiss listener. The host may be null; every call site checks it.
     */
    public interface Host {
        void onCountChanged(int count);

        void onCaptionChanged(String caption);

        void onClosed();
    }

    /**
     * Returns silently when the activity or photo is null. The load request starts before show, so
     * its result can arrive while the sheet is still animating in.
     */
    public static void open(Activity act, PhotoItem photo, Host host) {
        if (act == null || photo == null) return;
        CommentSheet s = new CommentSheet(act, photo, host);
        s.load();
        s.mDialog.show();
    }

    private final Activity mAct;
    private final PhotoItem mPhoto;
    private final Host mHost;
    private final BottomSheetDialog mDialog;
    private final Adapter mAdapter = new Adapter();

    private final TextView mTitle;
    private final TextView mSend;
    private final EditText mInput;
    private final ImageView mMic;
    private final TextView mRecordHint;
    /**
     * Rebinds only the caption row (position 0) when people data changes, and ignores changes once
     * the dialog is no longer showing.
     */
    private final PhotoPeople.Watch mPeopleWatch = new PhotoPeople.Watch() {
        @Override
        public void onPeople() {
            if (mDialog == null || !mDialog.isShowing()) return;
            PhotoPeople.take(mPhoto);
            mAdapter.notifyItemChanged(0);
        }
    };

    /**
     * Latest caption text; seeded from the photo, then replaced by load and by a successful
     * regeneration.
     */
    private String mCaption = "";

    /**
     * Set once load finishes, whether or not it succeeded; bindCaption uses it to decide whether
     * the people strip may be painted.
     */
    private boolean mCommentsLoaded;

    private CommentSheet(Activity act, PhotoItem photo, Host host) {
        mAct = act;
        mPhoto = photo;
        mHost = host;
        mDialog = new BottomSheetDialog(act, R.style.SheetDialog);
        Window sheetWin = mDialog.getWindow();
        if (sheetWin != null) {
            // Resize mode lets the window shrink with the keyboard, and the hidden state keeps the
            // keyboard from popping up when the sheet opens.
            sheetWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Inflated with a null parent because the dialog supplies the container in setContentView.
        final View root = LayoutInflater.from(act).inflate(R.layout.sheet_comments, null);
        mDialog.setContentView(root);
        Ui.blurBehind(mDialog.getWindow(), 24);
        mTitle = root.findViewById(R.id.title);
        mSend = root.findViewById(R.id.send);
        mInput = root.findViewById(R.id.input);
        mMic = root.findViewById(R.id.mic);
        mRecordHint = root.findViewById(R.id.record_hint);
        RecyclerView list = root.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(act));
        list.setAdapter(mAdapter);

        // Seeding the adapter here lets the caption row show before the comment request returns.
        if (mPhoto != null && mPhoto.caption != null && !mPhoto.caption.isEmpty()) {
            mCaption = mPhoto.caption;
            mAdapter.setCaption(mCaption);
        }

        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mDialog.dismiss(); }
        });

        mInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, matching the trim in send; the send label
                // is opaque white when there is text and translucent white otherwise.
                boolean has = s != null && s.toString().trim().length() > 0;
                mSend.setTextColor(has ? 0xFFFFFFFF : 0x66FFFFFF);
            }
        });
        mInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                // The send label only shows while the input has focus, so clearing focus after a
                // post also hides it.
                mSend.setVisibility(has ? View.VISIBLE : View.GONE);
            }
        });
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action takes the same path as tapping the send label.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                    return true;
                }
                return false;
            }
        });
        mSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { send(); }
        });

        mMic.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Stops the parent views from taking over the gesture, so later moves and the
                    // final up or cancel still reach this listener.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    startRec();
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    // The offset is negative in the mic's own coordinates: sliding more than 48dp
                    // above the mic's top edge marks the take as cancelled, and sliding back below
                    // that line clears the mark again.
                    float over = -Ui.dp(mAct, 48f);
                    if (event.getY() < over) {
                        mRecCancel = true;
                        mRecordHint.setText(R.string.comment_voice_cancel);
                    } else {
                        mRecCancel = false;
                        mRecordHint.setText(R.string.comment_voice_send);
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    // Releasing sends the take unless mRecCancel was set during a move; a system
                    // cancel always discards it.
                    finishRec(true);
                    return true;
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    finishRec(false);
                    return true;
                }
                return false;
            }
        });

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                final View sheet = mDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                final Window win = mDialog.getWindow();
                if (sheet == null || win == null) return;
                // Clears the sheet container's own background so the inflated layout draws the
                // visible shape over the blur.
                sheet.setBackgroundColor(Color.TRANSPARENT);
                // Lets the window draw behind the system bars, so insets arrive through the
                // listener below instead of being padded automatically.
                WindowCompat.setDecorFitsSystemWindows(win, false);
                View anchor = win.getDecorView();
                // Prefers the Material container view as the insets anchor and falls back to the
                // decor view.
                View dimView = mDialog.findViewById(com.google.android.material.R.id.container);
                if (dimView != null) anchor = dimView;
                // Cached height, bottom inset and top inset from the last sizing, shared across
                // inset passes; the -1 values force the first pass to apply.
                final int[] last = new int[]{ -1, -1, -1 };
                ViewCompat.setOnApplyWindowInsetsListener(anchor, new OnApplyWindowInsetsListener() {
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        // The larger of keyboard and navigation bar height becomes the bottom
                        // inset, so an open keyboard lifts the sheet above it and a closed one
                        // still clears the nav bar.
                        int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                        int nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                        placeSheet(sheet, v, top, Math.max(ime, nav), last);
                        // Consumed so children do not apply the same insets again on top of the
                        // padding placeSheet sets.
                        return WindowInsetsCompat.CONSUMED;
                    }
                });
                // 主动请求一次 Inset 派发，完成首次定尺
                ViewCompat.requestApplyInsets(anchor);
            }
        });

        // Order matters: the people watch is dropped first so no callback rebinds a closing list,
        // a take still waiting on the recognizer is flushed so it still gets posted, then the
        // recognizer, recorder and player are stopped before the host hears onClosed.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                PhotoPeople.unwatch(mPeopleWatch);
                dropPendingVoice(true);
                stopSpeech();
                finishRec(false);
                stopPlay();
                if (mHost != null) mHost.onClosed();
            }
        });
        // Registered once all views exist; the matching unwatch is in the dismiss listener.
        PhotoPeople.watch(mPeopleWatch);
    }

    // 高度取 70% 与可用高度的较小值，只在高度或 Inset 真正变化时重新定尺
    private void placeSheet(final View sheet, final View anchor, int top, int bottom, final int[] last) {
        // Despite its name, dp holds the anchor's height in pixels.
        int dp = anchor.getHeight();
        // Before the first layout the anchor has no height, so sizing is retried on the next frame
        // with the same insets; the retry gives up if the dialog has closed or the height is still
        // zero.
        if (dp <= 0) {
            final int fTop = top;
            final int fBottom = bottom;
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDialog.isShowing() || anchor.getHeight() <= 0) return;
                    placeSheet(sheet, anchor, fTop, fBottom, last);
                }
            });
            return;
        }
        // Example: anchor 2000px, status bar 80, keyboard 900 gives half 1400 and usable 1020, so
        // the sheet is 1020px; with the keyboard closed and a 60px nav bar, usable is 1860 and the
        // sheet is 1400px.
        int half = (int) (dp * 0.7f);
        int usable = dp - top - bottom;
        int set = Math.min(half, usable);
        // A non-positive size happens when the insets fill the screen; the sheet is then left as
        // it was.
        if (set <= 0) return;
        // Insets are dispatched often; unchanged values skip the relayout.
        if (last[0] == set && last[1] == bottom && last[2] == top) return;
        last[0] = set;
        last[1] = bottom;
        last[2] = top;
        // Padding the anchor by the insets keeps the sheet below the status bar and above the
        // keyboard or nav bar.
        anchor.setPadding(anchor.getPaddingLeft(), top, anchor.getPaddingRight(), bottom);
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        if (lp.height != set) {
            lp.height = set;
            sheet.setLayoutParams(lp);
        }
        BottomSheetBehavior<View> bt = BottomSheetBehavior.from(sheet);
        // Skipping the collapsed state and setting the peek to the full height keep the sheet from
        // resting half open; it is forced to expanded on each resize.
        bt.setSkipCollapsed(true);
        bt.setPeekHeight(set, false);
        if (bt.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bt.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Applies people data only when the response carries one of the two people keys, so a response
     * without them leaves the photo's existing people untouched.
     */
    private void applyPeopleFrom(JSONObject info) {
        if (mPhoto == null || info == null) return;
        if (!info.has("persons") && !info.has("faces")) return;
        mPhoto.applyPeople(info);
    }

    /**
     * Fetches the photo's comments and caption on a background thread and fills the adapter when
     * the call completes.
     */
    private void load() {
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.call("comments", Api.form("pid", String.valueOf(mPhoto.id)));
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                // Results that arrive after the activity starts finishing are dropped.
                if (mAct.isFinishing()) return;
                if (res == null || !res.ok()) {
                    // Even on failure the flag is set and the caption row is rebound, so the
                    // people strip is no longer held back waiting for data.
                    mCommentsLoaded = true;
                    mAdapter.notifyItemChanged(0);
                    toast(res == null ? "连不上相册主机" : res.msg);
                    // A reset result sends the user back to login with the server's message.
                    if (res != null && res.reset()) Session.kickToLogin(mAct, res.msg);
                    return;
                }
                // People are applied before the flag flips and the caption is set, so the rebind
                // triggered by setCaption already sees them.
                applyPeopleFrom(res.info);
                mCommentsLoaded = true;
                mCaption = res.info.optString("caption", "");
                mAdapter.setCaption(mCaption);
                mAdapter.setRows(rowsOf(res.info.optJSONArray("comments")));
                // The title count includes the caption row when a caption exists: 3 comments plus
                // a caption show 4.
                paintTitle(mAdapter.sheetCount());
            }
        });
    }

    /**
     * Asks the server for a new caption. mRegenBusy blocks repeat taps and makes the caption row
     * dim its text and show the spinner.
     */
    private void regenFree() {
        if (mRegenBusy || mPhoto == null) return;
        mRegenBusy = true;
        mAdapter.notifyItemChanged(0);
        final int pid = mPhoto.id;
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.call("freeregen", Api.form("pid", String.valueOf(pid)), 120000);
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                // Cleared before the finishing check, so the flag never stays set after the
                // request ends.
                mRegenBusy = false;
                if (mAct.isFinishing()) return;
                String newCap = "";
                if (res != null && res.ok() && res.info != null) {
                    newCap = res.info.optString("caption", "").trim();
                }
                // An empty caption counts as failure even when the call succeeded. The message is
                // the offline text when there is no response, the regenerate-failed text when the
                // call succeeded with no caption, and the server's message otherwise.
                if (newCap.isEmpty()) {
                    mAdapter.notifyItemChanged(0);
                    toast(res == null ? mAct.getString(R.string.todo_offline)
                            : res.ok() ? mAct.getString(R.string.comment_regen_fail) : res.msg);
                    if (res != null && res.reset()) Session.kickToLogin(mAct, res.msg);
                    return;
                }
                mCaption = newCap;
                // Makes the next caption bind fade the new text in once.
                mRegenFresh = true;
                mAdapter.setCaption(newCap);
                if (mHost != null) mHost.onCaptionChanged(newCap);
            }
        });
    }

    /**
     * Posts the typed text as a comment; whitespace-only input does nothing. The text is captured
     * before the background call, so later typing does not change what is sent.
     */
    private void send() {
        final String text = mInput.getText() == null ? "" : mInput.getText().toString().trim();
        if (text.isEmpty()) return;
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.call("commentadd", Api.form("pid", String.valueOf(mPhoto.id), "text", text));
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                if (mAct.isFinishing()) return;
                if (res == null || !res.ok()) {
                    toast(res == null ? "连不上相册主机" : res.msg);
                    return;
                }
                // Only a successful post clears the box, so failed text stays for another try.
                // Clearing focus also hides the send label through the focus listener.
                mInput.setText("");
                Ui.hideKeyboard(mInput);
                mInput.clearFocus();
                onPosted(res.info);
            }
        });
    }

    private boolean hasMic() {
        return ContextCompat.checkSelfPermission(mAct, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True while the finger is down on the mic; cleared by finishRec and by failed starts.
     */
    private boolean mHolding;
    private boolean mRecCancel;
    /**
     * Elapsed-realtime start of the take, used to compute its length in finishRec.
     */
    private long mRecAt;
    private File mVoiceFile;
    private SpeechRecognizer mSpeech;
    /**
     * Volatile because the recording thread polls it to know when to stop reading.
     */
    private volatile boolean mRecOn;
    private Thread mRecThread;
    private ByteArrayOutputStream mPcm;
    /**
     * Set by onReadyForSpeech; the fallback timer checks it to decide whether the recognizer
     * started in time.
     */
    private boolean mSpeechReady;
    /**
     * Pending 800 ms check that swaps the recognizer for AudioRecord; removed once the recognizer
     * is ready or the take ends.
     */
    private Runnable mMicFallback;
    /**
     * Delayed emit posted by finishRec while the recognizer finishes; held so it can be run early
     * or removed.
     */
    private Runnable mFlushVoice;
    /**
     * Audio the recognizer hands back through onBufferReceived; used when the AudioRecord capture
     * is missing or silent.
     */
    private final ByteArrayOutputStream mSpeechPcm = new ByteArrayOutputStream();
    private android.media.AudioRecord mAr;
    /**
     * Latest recognized text; each result replaces it rather than appending.
     */
    private final StringBuilder mHeard = new StringBuilder();

    private void startRec() {
        // Without the permission, the system request is shown and this press is ignored; the user
        // has to press again after granting.
        if (!hasMic()) {
            ActivityCompat.requestPermissions(mAct,
                    new String[]{ Manifest.permission.RECORD_AUDIO }, 0x29);
            toast("允许录音后再按住说");
            return;
        }
        // A previous take still waiting for the recognizer is emitted now, before its fields are
        // reset for the new take.
        dropPendingVoice(true);
        stopPlay();
        Ui.hideKeyboard(mInput);
        mInput.clearFocus();
        // Named from elapsed realtime so each take gets its own cache file.
        mVoiceFile = new File(mAct.getCacheDir(),
                "comment_voice_" + SystemClock.elapsedRealtime() + ".wav");
        if (mVoiceFile.exists() && !mVoiceFile.delete()) {
            toast("");
            return;
        }
        mRecAt = SystemClock.elapsedRealtime();
        mRecCancel = false;
        mHolding = true;
        mSpeechReady = false;
        mHeard.setLength(0);
        mSpeechPcm.reset();
        mInput.setVisibility(View.GONE);
        mSend.setVisibility(View.GONE);
        mRecordHint.setVisibility(View.VISIBLE);
        mRecordHint.setText(R.string.comment_voice_send);
        mMic.setColorFilter(0xFFFF4D4F);
        // The recognizer is tried first because it yields text and audio together; if it is
        // unavailable or throws, AudioRecord records directly.
        if (startSpeech()) {
            // 识别器迟迟未就绪时改用 AudioRecord 直接录音
            mMicFallback = new Runnable() {
                public void run() {
                    mMicFallback = null;
                    // Does nothing if the finger is already up, recording has already switched
                    // over, or the recognizer became ready.
                    if (!mHolding || mAr != null || mSpeechReady) return;
                    stopSpeech();
                    if (!startAudioRecord()) {
                        toast("");
                        paintInputIdle();
                        mHolding = false;
                    }
                }
            };
            mInput.postDelayed(mMicFallback, 800);
        } else if (!startAudioRecord()) {
            paintInputIdle();
            mHolding = false;
            toast("");
        }
    }

    /**
     * Records 16 kHz mono 16-bit PCM into a fresh buffer on a background thread. Returns false
     * when the device reports no usable buffer size or the recorder cannot be built or started; a
     * recorder that failed is released.
     */
    private boolean startAudioRecord() {
        // Stops any earlier recorder first, so only one capture thread runs at a time.
        stopAudioRecord();
        final int sr = 16000;
        final int buf = android.media.AudioRecord.getMinBufferSize(sr,
                android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
        if (buf <= 0) return false;
        final android.media.AudioRecord ar;
        try {
            // Twice the minimum buffer gives the reader thread slack before samples are lost.
            ar = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, sr,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, buf * 2);
        } catch (Exception e) { return false; }
        if (ar.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
            ar.release();
            return false;
        }
        try { ar.startRecording(); } catch (Exception e) { ar.release(); return false; }
        mAr = ar;
        mPcm = new ByteArrayOutputStream();
        mRecOn = true;
        // The thread writes to this captured buffer, not to the field, so stopAudioRecord can null
        // the field and still read what was written; the lock pairs with the one in
        // stopAudioRecord.
        final ByteArrayOutputStream outRef = mPcm;
        mRecThread = new Thread(new Runnable() {
            public void run() {
                byte[] chunk = new byte[buf];
                while (mRecOn) {
                    int n = ar.read(chunk, 0, chunk.length);
                    if (n > 0) {
                        synchronized (outRef) {
                            outRef.write(chunk, 0, n);
                        }
                    }
                }
            }
        }, "voice-rec");
        mRecThread.start();
        return true;
    }

    /**
     * Stops capture and returns everything recorded so far, or an empty array when nothing was
     * running. Later calls find the fields already null.
     */
    private byte[] stopAudioRecord() {
        mRecOn = false;
        android.media.AudioRecord ar = mAr;
        mAr = null;
        if (ar != null) {
            try { ar.stop(); } catch (Exception e) { }
            try { ar.release(); } catch (Exception e) { }
        }
        Thread t = mRecThread;
        mRecThread = null;
        if (t != null) {
            // Waits up to 400 ms for the reader to leave its loop before the buffer is copied.
            try { t.join(400); } catch (Exception e) { }
        }
        ByteArrayOutputStream out = mPcm;
        mPcm = null;
        if (out == null) return new byte[0];
        synchronized (out) {
            return out.toByteArray();
        }
    }

    /**
     * Ends a take. The input UI returns to idle every time, but the rest runs only if something
     * was recording, so repeated calls from touch cancel and dismiss do nothing more.
     */
    private void finishRec(boolean send) {
        boolean active = mHolding || mRecOn || mAr != null || mSpeech != null;
        mHolding = false;
        if (mMicFallback != null) {
            mInput.removeCallbacks(mMicFallback);
            mMicFallback = null;
        }
        paintInputIdle();
        if (!active) return;
        final byte[] arPcm = stopAudioRecord();
        final long ms = SystemClock.elapsedRealtime() - mRecAt;
        try {
            // stopListening asks the recognizer for its final result instead of dropping it.
            if (mSpeech != null) mSpeech.stopListening();
        } catch (Exception e) { }
        // A cancelled or unsent take destroys the recognizer and deletes its file, so nothing is
        // posted.
        if (!send || mRecCancel) {
            stopSpeech();
            dropVoiceFile();
            return;
        }
        Runnable flush = new Runnable() {
            public void run() {
                mFlushVoice = null;
                emitVoice(arPcm, ms);
            }
        };
        // While a recognizer is still attached, the emit waits up to 1800 ms; onResults or onError
        // after release runs it sooner through flushHeardNow.
        if (mSpeech != null) {
            // 给识别器留时间交出最终结果
            mFlushVoice = flush;
            mInput.postDelayed(flush, 1800);
        } else {
            flush.run();
        }
    }

    /**
     * Decides what a finished take becomes: nothing, a text comment, or a voice upload carrying
     * any recognized text.
     */
    private void emitVoice(byte[] arPcm, long ms) {
        stopSpeech();
        String text = mHeard.toString().trim();
        // The direct recording wins when it contains sound; otherwise the recognizer's buffered
        // audio is used.
        byte[] pcm = hasVoice(arPcm) ? arPcm : mSpeechPcm.toByteArray();
        // Takes under 800 ms with no recognized text are rejected as too short; a short take with
        // text still goes on.
        if (ms < 800 && text.isEmpty()) {
            dropVoiceFile();
            toast(mAct.getString(R.string.comment_voice_short));
            return;
        }
        // Silent audio is never uploaded; recognized text, if any, is posted as a plain text
        // comment instead.
        if (!hasVoice(pcm)) {
            dropVoiceFile();
            if (!text.isEmpty()) postText(text);
            else toast("");
            return;
        }
        // Seconds are rounded and clamped to 1..60: 2400 ms gives 2, 500 ms gives 1, 75000 ms
        // gives 60.
        int secs = (int) Math.max(1, Math.min(60, Math.round(ms / 1000.0)));
        File upload = mVoiceFile;
        if (!writeWav(upload, pcm, 16000)) {
            dropVoiceFile();
            if (!text.isEmpty()) postText(text);
            else toast("");
            return;
        }
        // When no text was recognized, the last argument asks sendVoice to transcribe the uploaded
        // file afterwards.
        sendVoice(secs, text, upload, text.isEmpty());
    }

    /**
     * With flush true, a waiting take is emitted right away; with false, it is discarded along
     * with its file. Does nothing when no delayed emit is pending.
     */
    private void dropPendingVoice(boolean flush) {
        Runnable r = mFlushVoice;
        mFlushVoice = null;
        if (r == null) return;
        mInput.removeCallbacks(r);
        if (flush) r.run();
        else {
            stopSpeech();
            dropVoiceFile();
        }
    }

    /**
     * Restores the text input and the white mic tint; send visibility is left to the focus
     * listener.
     */
    private void paintInputIdle() {
        mInput.setVisibility(View.VISIBLE);
        mRecordHint.setVisibility(View.GONE);
        mMic.setColorFilter(0xFFFFFFFF);
    }

    private void dropVoiceFile() {
        if (mVoiceFile != null && mVoiceFile.exists()) mVoiceFile.delete();
    }

    /**
     * Starts live recognition for a held take and returns whether it started.
     */
    private boolean startSpeech() {
        if (!SpeechRecognizer.isRecognitionAvailable(mAct)) return false;
        // Any earlier recognizer is destroyed first, so mSpeech always refers to the one whose
        // callbacks matter.
        stopSpeech();
        try {
            mSpeech = SpeechRecognizer.createSpeechRecognizer(mAct);
            mSpeech.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) {
                    mSpeechReady = true;
                    // The recognizer is ready, so the AudioRecord fallback timer is cancelled.
                    if (mMicFallback != null) {
                        mInput.removeCallbacks(mMicFallback);
                        mMicFallback = null;
                    }
                }
                public void onBeginningOfSpeech() { }
                public void onRmsChanged(float rmsdB) { }
                public void onBufferReceived(byte[] buffer) {
                    if (buffer != null && buffer.length > 0) {
                        mSpeechPcm.write(buffer, 0, buffer.length);
                    }
                }
                public void onEndOfSpeech() { }
                public void onError(int error) {
                    // An error while the finger is still down, before any switch to AudioRecord,
                    // moves the take to AudioRecord; if that also fails, the hold ends with a
                    // toast.
                    if (mHolding && mAr == null) {
                        stopSpeech();
                        if (mMicFallback != null) {
                            mInput.removeCallbacks(mMicFallback);
                            mMicFallback = null;
                        }
                        if (!startAudioRecord()) {
                            toast("");
                            paintInputIdle();
                            mHolding = false;
                        }
                        return;
                    }
                    // After release, an error means no further result will come, so the pending
                    // emit runs now with whatever was heard.
                    if (!mHolding) flushHeardNow();
                }
                public void onResults(Bundle results) {
                    takeHeard(results);
                    // A final result after release lets the delayed emit run early instead of
                    // waiting the full 1800 ms.
                    if (!mHolding) flushHeardNow();
                }
                public void onPartialResults(Bundle partial) {
                    takeHeard(partial);
                }
                public void onEvent(int eventType, Bundle params) { }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Long silence and minimum lengths are requested so the recognizer keeps listening for
            // as long as the finger is held.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 60000);
            intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 60000);
            intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 60000);
            mSpeech.startListening(intent);
            return true;
        } catch (Exception e) {
            stopSpeech();
            return false;
        }
    }

    /**
     * Runs a pending delayed emit immediately; does nothing if none is pending.
     */
    private void flushHeardNow() {
        Runnable r = mFlushVoice;
        mFlushVoice = null;
        if (r == null) return;
        mInput.removeCallbacks(r);
        r.run();
    }

    /**
     * Keeps only the top result and ignores empty ones, so a blank partial cannot wipe text
     * already heard.
     */
    private void takeHeard(Bundle bundle) {
        if (bundle == null) return;
        ArrayList<String> a = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (a == null || a.isEmpty()) return;
        String s = a.get(0);
        if (s == null || s.isEmpty()) return;
        mHeard.setLength(0);
        mHeard.append(s);
    }

    /**
     * The field is cleared before destroy, so code that checks mSpeech sees the recognizer as
     * gone; both calls swallow exceptions.
     */
    private void stopSpeech() {
        SpeechRecognizer s = mSpeech;
        mSpeech = null;
        if (s == null) return;
        try { s.stopListening(); } catch (Exception e) { }
        try { s.destroy(); } catch (Exception e) { }
    }

    private interface Heard { void run(String text); }

    /**
     * Runs a recorded WAV file through a new recognizer as its audio source and calls done with
     * the text. It calls done with an empty string when recognition is unavailable, the file is
     * missing or the conversion fails. Because it replaces any live recognizer, it first flushes a
     * pending take.
     */
    private void transcribeFile(File f, final Heard done) {
        if (f == null || !f.exists() || !SpeechRecognizer.isRecognitionAvailable(mAct)) {
            done.run("");
            return;
        }
        dropPendingVoice(true);
        stopSpeech();
        mHeard.setLength(0);
        final File raw = wavToRaw(f);
        if (raw == null) {
            done.run("");
            return;
        }
        try {
            final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(raw, ParcelFileDescriptor.MODE_READ_ONLY);
            final SpeechRecognizer sr = SpeechRecognizer.createSpeechRecognizer(mAct);
            mSpeech = sr;
            // 结果、出错与超时三路只回调一次
            final boolean[] once = new boolean[]{ false };
            // Closes the descriptor, deletes the temporary raw file, and passes text on only if
            // this recognizer is still the current one.
            final Heard finish = new Heard() {
                public void run(String text) {
                    if (once[0]) return;
                    once[0] = true;
                    try { pfd.close(); } catch (Exception e) { }
                    if (raw.exists()) raw.delete();
                    // 识别器已被换下（如按住录音）时这一路已停，听到的不是这条语音
                    boolean mine = mSpeech == sr;
                    if (mine) stopSpeech();
                    done.run(text == null || !mine ? "" : text);
                }
            };
            mSpeech.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) { }
                public void onBeginningOfSpeech() { }
                public void onRmsChanged(float rmsdB) { }
                public void onBufferReceived(byte[] buffer) { }
                public void onEndOfSpeech() { }
                public void onError(int error) { finish.run(mHeard.toString().trim()); }
                public void onResults(Bundle results) {
                    takeHeard(results);
                    finish.run(mHeard.toString().trim());
                }
                public void onPartialResults(Bundle partial) { takeHeard(partial); }
                public void onEvent(int eventType, Bundle params) { }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pfd);
            // The audio format given to the recognizer matches what the recorder produces: mono,
            // 16-bit, 16 kHz.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
            mSpeech.startListening(intent);
            // The timeout scales with audio length: at 32000 bytes per second, bytes/32 is the
            // clip's length in milliseconds. A 96044-byte file waits 3001 + 4000 = 7001 ms; a
            // 400000-byte file would wait 16500 and is capped at 12000.
            long wait = Math.max(0, f.length() / 32) + 4000;
            wait = Math.min(12000, wait);
            mInput.postDelayed(new Runnable() {
                public void run() { finish.run(mHeard.toString().trim()); }
            }, wait);
        } catch (Exception e) {
            // Any failure after conversion removes the raw copy and reports empty text.
            if (raw.exists()) raw.delete();
            stopSpeech();
            done.run("");
        }
    }

    // 去掉 44 字节的 WAV 头，得到裸 PCM 文件
    private static File wavToRaw(File f) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            byte[] bytes = new byte[(int) f.length()];
            in = new FileInputStream(f);
            int n = in.read(bytes);
            // Files shorter than 46 bytes give null, and only files starting with the RIFF tag are
            // trimmed; any other file is copied unchanged.
            if (n < 46) return null;
            int off = 0;
            if (bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F') off = 44;
            // Written beside the source with a .pcm suffix; transcribeFile deletes it when done.
            File raw = new File(f.getAbsolutePath() + ".pcm");
            out = new FileOutputStream(raw);
            out.write(bytes, off, n - off);
            out.flush();
            return raw;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception x) { }
            try { if (out != null) out.close(); } catch (Exception x) { }
        }
    }

    // 16 位小端 PCM 中超过阈值的采样足够多才算有声音
    private static boolean hasVoice(byte[] pcm) {
        // Under 1600 bytes (800 samples, 50 ms at 16 kHz) counts as silence.
        if (pcm == null || pcm.length < 1600) return false;
        int loud = 0;
        for (int i = 0; i < pcm.length - 1; i += 2) {
            int s = (pcm[i] & 0xff) | (pcm[i + 1] << 8);
            if (s > 32767) s -= 65536;
            // Samples beyond plus or minus 600 count as loud.
            if (s > 600 || s < -600) loud++;
        }
        // More than one loud sample in 40 is needed: one second is 32000 bytes, or 16000 samples,
        // so it needs over 400 loud samples.
        return loud > pcm.length / 80;
    }

    /**
     * Writes pcm to f as 16-bit mono audio at rate sr and reports success; buffers under 1600
     * bytes are refused, and a failed write deletes the partial file.
     */
    private static boolean writeWav(File f, byte[] pcm, int sr) {
        if (f == null || pcm == null || pcm.length < 1600) return false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Two bytes per sample on one channel: 16000 Hz gives 32000 bytes per second.
            int byteRate = sr * 2;
            int dataLen = pcm.length;
            out.write(new byte[]{});
            out.write(le32(36 + dataLen));
            out.write(new byte[]{});
            out.write(le32(16));
            out.write(le16(1));
            out.write(le16(1));
            out.write(le32(sr));
            out.write(le32(byteRate));
            out.write(le16(2));
            out.write(le16(16));
            out.write(new byte[]{});
            out.write(le32(dataLen));
            out.write(pcm);
            out.flush();
            return true;
        } catch (Exception e) {
            if (f.exists()) f.delete();
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception x) { }
        }
    }

    /**
     * Low byte first: 16 becomes {16, 0} and 258 becomes {2, 1}.
     */
    private static byte[] le16(int v) {
        return new byte[]{ (byte) (v & 0xff), (byte) ((v >> 8) & 0xff) };
    }

    private static byte[] le32(int v) {
        return new byte[]{};
    }

    private void sendVoice(final int secs, final String text, final File file, final boolean hearAfter) {
        // The file is the one writeWav produced; if it is gone, nothing is uploaded.
        if (file == null || !file.exists()) {
            toast("");
            return;
        }
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.upload("commentvoice",
                        Api.form("pid", String.valueOf(mPhoto.id),
                                "secs", String.valueOf(secs),
                                "text", text == null ? "" : text),
                        file, "voice.wav");
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                // The local file is removed on every path except a successful upload that still
                // needs transcribing.
                if (mAct.isFinishing()) {
                    if (file.exists()) file.delete();
                    return;
                }
                if (res == null || !res.ok()) {
                    if (file.exists()) file.delete();
                    toast(res == null ? "连不上相册主机" : res.msg);
                    if (res != null && res.reset()) Session.kickToLogin(mAct, res.msg);
                    return;
                }
                onPosted(res.info);
                // The posted row's id is needed to attach the transcript; if no positive id comes
                // back, the file is simply deleted.
                int id = res.info == null ? 0 : res.info.optInt("", 0);
                if (hearAfter && id > 0) fillHeard(id, file);
                else if (file.exists()) file.delete();
            }
        });
    }

    /**
     * Posts recognized speech as a plain text comment; unlike send, it leaves the input box alone.
     */
    private void postText(final String text) {
        if (text == null || text.isEmpty()) return;
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.call("commentadd", Api.form("pid", String.valueOf(mPhoto.id), "text", text));
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                if (mAct.isFinishing()) return;
                if (res == null || !res.ok()) {
                    toast(res == null ? "连不上相册主机" : res.msg);
                    return;
                }
                onPosted(res.info);
            }
        });
    }

    /**
     * Puts the server's new row at the top. The photo and host get the comment-only count while
     * the title includes the caption row: with a caption and 3 comments, the title shows 4 and
     * onCountChanged gets 3.
     */
    private void onPosted(JSONObject info) {
        mAdapter.prepend(info);
        int comments = mAdapter.comments();
        paintTitle(mAdapter.sheetCount());
        mPhoto.comments = comments;
        if (mHost != null) mHost.onCountChanged(comments);
    }

    /**
     * Transcribes a voice file, then stores the text on the server and in the adapter row with the
     * given id. The file is deleted once transcription ends, including a cached download passed in
     * from playVoice, so that clip is downloaded again on its next play.
     */
    private void fillHeard(final int id, final File file) {
        transcribeFile(file, new Heard() {
            public void run(final String text) {
                if (file != null && file.exists()) file.delete();
                if (text == null || text.isEmpty() || mAct.isFinishing()) return;
                Bg.run(new Callable<Api.Res>() {
                    public Api.Res call() {
                        return Session.call("commenttext", Api.form("", String.valueOf(id), "text", text));
                    }
                }, new Bg.Done<Api.Res>() {
                    public void run(Api.Res res) {
                        if (res == null || !res.ok()) return;
                        // Prefers the text the server echoes back and falls back to the local
                        // transcript.
                        String filled = text;
                        if (res.info != null) {
                            String server = res.info.optString("text", "");
                            if (!server.isEmpty()) filled = server;
                        }
                        mAdapter.putText(id, filled);
                    }
                });
            }
        });
    }

    private MediaPlayer mPlayer;

    /**
     * Id of the clip now playing, 0 when idle; bindRow compares each row against it to show the
     * pause icon.
     */
    private int mPlayingId;
    /**
     * Button and wave of the playing row, repainted when playback stops.
     */
    private ImageView mPlayingIcon;

    private VoiceWaveView mPlayingWave;

    /**
     * Pushes playback progress to the wave every 50 ms while playing; it stops rescheduling once
     * the player or the wave is cleared, and stopPlay also removes it.
     */
    private final Runnable mWaveTick = new Runnable() {
        public void run() {
            if (mPlayer == null || mPlayingWave == null) return;
            try {
                int total = mPlayer.getDuration();
                int pos = mPlayer.getCurrentPosition();
                mPlayingWave.setProgress(total > 0 ? (float) pos / (float) total : 0f);
            } catch (Exception e) { }
            mInput.postDelayed(this, 50);
        }
    };

    /**
     * Tapping the clip that is already playing stops it; any other clip stops the current one,
     * downloads in the background, then plays.
     */
    private void playVoice(final JSONObject row, final ImageView btn) {
        final int id = row.optInt("", 0);
        if (id <= 0) return;
        if (mPlayingId == id) {
            stopPlay();
            return;
        }
        stopPlay();
        Bg.run(new Callable<File>() {
            public File call() { return downloadVoice(id); }
        }, new Bg.Done<File>() {
            public void run(File f) {
                if (mAct.isFinishing()) return;
                if (f == null || !f.exists()) {
                    toast("");
                    return;
                }
                startPlayer(f, id, btn);
                // A clip whose row has no text yet is transcribed from the downloaded file while
                // it plays.
                if (row.optString("text", "").trim().isEmpty()) fillHeard(id, f);
            }
        });
    }

    /**
     * Fetches a clip into the cache, named by id, and returns the file; a non-empty cached copy is
     * returned without a request. Returns null for an empty URL, a status other than 200 or 206,
     * or any error, and deletes a partial file.
     */
    private File downloadVoice(int id) {
        String url = Session.commentAudioUrl(id);
        if (url.isEmpty()) return null;
        File dst = new File(mAct.getCacheDir(), "comment_voice_" + id + ".bin");
        if (dst.exists() && dst.length() > 0) return dst;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Connection", "close");
            String tk = Session.token();
            // The session token, when there is one, is sent as a header on the audio request.
            if (tk != null && !tk.isEmpty()) conn.setRequestProperty("X-App-Token", tk);
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) return null;
            in = conn.getInputStream();
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return dst;
        } catch (Exception e) {
            try { if (dst.exists()) dst.delete(); } catch (Exception x) { }
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception x) { }
            try { if (out != null) out.close(); } catch (Exception x) { }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Prepares synchronously because the file is local, and records the playing state only after
     * start succeeds; on failure the player is released and the state stays idle.
     */
    private void startPlayer(File f, int id, ImageView btn) {
        MediaPlayer m = new MediaPlayer();
        try {
            m.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            m.setDataSource(f.getAbsolutePath());
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { stopPlay(); }
            });
            m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlay();
                    toast("");
                    return true;
                }
            });
            m.prepare();
            m.start();
        } catch (Exception e) {
            m.release();
            toast("");
            return;
        }
        mPlayer = m;
        mPlayingId = id;
        mPlayingIcon = btn;
        paintVoiceBtn(btn, true);
        mPlayingWave = findWave(btn);
        if (mPlayingWave != null) {
            mPlayingWave.setPlaying(true);
            mPlayingWave.setProgress(0f);
        }
        // Removing before posting keeps a single tick loop even if one was already pending.
        mInput.removeCallbacks(mWaveTick);
        mInput.post(mWaveTick);
    }

    /**
     * Looks for the wave view inside the play button's parent; null if there is none.
     */
    private static VoiceWaveView findWave(ImageView btn) {
        if (btn == null || !(btn.getParent() instanceof View)) return null;
        View row = (View) btn.getParent();
        View v = row.findViewById(R.id.voice_wave);
        return v instanceof VoiceWaveView ? (VoiceWaveView) v : null;
    }

    private void paintVoiceBtn(ImageView btn, boolean playing) {
        if (btn == null) return;
        btn.setImageResource(playing ? R.drawable.ic_voice_pause : R.drawable.ic_voice_play);
    }

    /**
     * Clears the playing state and repaints the row before releasing the player; repeated calls
     * only find nulls.
     */
    private void stopPlay() {
        mPlayingId = 0;
        mInput.removeCallbacks(mWaveTick);
        if (mPlayingWave != null) {
            mPlayingWave.setPlaying(false);
            mPlayingWave = null;
        }
        if (mPlayingIcon != null) {
            paintVoiceBtn(mPlayingIcon, false);
            mPlayingIcon = null;
        }
        MediaPlayer m = mPlayer;
        mPlayer = null;
        if (m == null) return;
        try { m.stop(); } catch (Exception e) { }
        try { m.release(); } catch (Exception e) { }
    }

    private void paintTitle(int n) {
        mTitle.setText(mAct.getString(R.string.comment_title, n));
    }

    /**
     * Deletes a comment on the server, then removes it locally. pos is the adapter position
     * captured at bind time, which counts the caption row.
     */
    private void del(final JSONObject row, final int pos) {
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                return Session.call("commentdel", Api.form("", String.valueOf(row.optInt("", 0))));
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                if (mAct.isFinishing()) return;
                if (res == null || !res.ok()) {
                    toast(res == null ? "连不上相册主机" : res.msg);
                    return;
                }
                // A clip that is playing is stopped before its row is removed, so the player does
                // not outlive the row.
                if (row.optInt("", 0) == mPlayingId) stopPlay();
                mAdapter.removeAt(pos);
                int comments = mAdapter.comments();
                paintTitle(mAdapter.sheetCount());
                mPhoto.comments = comments;
                if (mHost != null) mHost.onCountChanged(comments);
            }
        });
    }

    /**
     * Builds the long-press menu: copy for every row, plus delete only when the row's candel flag
     * is 1. Voice rows copy a string built from their seconds instead of text.
     */
    private void more(final JSONObject row, final int pos) {
        final String copy = "voice".equals(row.optString("kind", ""))
                ? "" + row.optInt("secs", 0) + ""
                : row.optString("text", "");
        Sheet sheet = Sheet.of(mAct).item(mAct.getString(R.string.comment_copy), 0, new Runnable() {
            public void run() {
                ClipboardManager cm = (ClipboardManager) mAct.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("comment", copy));
            }
        });
        if (row.optInt("candel", 0) == 1) {
            sheet.danger(mAct.getString(R.string.photo_delete), R.drawable.ic_trash, new Runnable() {
                public void run() { del(row, pos); }
            });
        }
        sheet.show();
    }

    /**
     * Position 0 is always the caption row, even with an empty caption, and positions 1..n map to
     * mRows[0..n-1]. Both view types inflate the same item layout, and VH shows or hides parts for
     * each kind.
     */
    private final class Adapter extends RecyclerView.Adapter<VH> {
        static final int TYPE_CAPTION = 0;
        static final int TYPE_ROW = 1;

        /**
         * Rows are the server's JSON objects as received; new posts are inserted at index 0.
         */
        private final java.util.List<JSONObject> mRows = new java.util.ArrayList<JSONObject>();
        private String mCap = "";

        void setCaption(String caption) {
            mCap = caption == null ? "" : caption;
            notifyDataSetChanged();
        }

        void setRows(java.util.List<JSONObject> rows) {
            mRows.clear();
            if (rows != null) mRows.addAll(rows);
            notifyDataSetChanged();
        }

        void prepend(JSONObject row) {
            if (row == null) return;
            mRows.add(0, row);
            notifyDataSetChanged();
        }

        /**
         * Updates only the first row with the id and rebinds; unknown ids are ignored.
         */
        void putText(int id, String text) {
            for (JSONObject o : mRows) {
                if (o.optInt("", 0) != id) continue;
                try { o.put("text", text); } catch (Exception e) { }
                notifyDataSetChanged();
                return;
            }
        }

        /**
         * Turns an adapter position into a row index by subtracting the caption row; out-of-range
         * positions are ignored.
         */
        void removeAt(int pos) {
            int i = pos - 1;
            if (i >= 0 && i < mRows.size()) {
                mRows.remove(i);
                notifyDataSetChanged();
            }
        }

        /**
         * Counts comment rows only; sheetCount adds one for a non-empty caption, and that sum is
         * what the title shows.
         */
        int comments() { return mRows.size(); }

        int sheetCount() {
            int n = mRows.size();
            if (mCap != null && !mCap.isEmpty()) n += 1;
            return n;
        }

        @Override
        public int getItemCount() { return 1 + mRows.size(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (position == 0) {
                holder.bindCaption(mCap);
                return;
            }
            int i = position - 1;
            // The index is checked again because a stale position may arrive after the rows
            // change.
            if (i < 0 || i >= mRows.size()) return;
            holder.bindRow(mRows.get(i), position);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_CAPTION : TYPE_ROW;
        }
    }

    /**
     * Clearing Glide before setting the placeholder stops an earlier load into this recycled view
     * from replacing it.
     */
    private void paintFace(ImageView face, int id) {
        face.setVisibility(View.VISIBLE);
        Ui.circle(face);
        if (id <= 0) {
            Glide.with(mAct).clear(face);
            face.setImageResource(R.drawable.ic_tab_me);
            return;
        }
        Glide.with(mAct).load(Session.faceUrl(id)).circleCrop().into(face);
    }

    /**
     * Turns a Unix time in seconds into a relative label: under a minute, whole minutes below an
     * hour, whole hours below a day, a fixed label below two days, then month and day. For
     * example, 150 seconds ago yields 2 from 150/60. Zero or a negative time gives an empty label.
     */
    private static String ago(int time) {
        if (time <= 0) return "";
        long diff = System.currentTimeMillis() / 1000 - time;
        if (diff < 60) return "刚刚";
        if (diff < 3600) return (diff / 60) + "";
        if (diff < 86400) return (diff / 3600) + "";
        if (diff < 172800) return "";
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis((long) time * 1000);
        // Calendar months are zero-based, hence the + 1.
        return c.get(java.util.Calendar.MONTH) + 1 + "" + c.get(java.util.Calendar.DAY_OF_MONTH) + "";
    }

    /**
     * Non-object entries are skipped; a null array gives an empty list.
     */
    private static java.util.List<JSONObject> rowsOf(JSONArray arr) {
        java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private void toast(String s) {
        Toast.makeText(mAct, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Caption alpha while a regeneration runs, and the starting alpha of the fade afterwards.
     */
    private static final float REGEN_DIM = 0.4f;

    private static final long REGEN_FADE_MS = 240;

    private boolean mRegenBusy;

    private boolean mRegenFresh;

    private final class VH extends RecyclerView.ViewHolder {
        final View body;
        final View regen;
        final View regenSpin;
        final TextView regenText;
        final ImageView face;
        final TextView name;
        final TextView badge;
        final TextView text;
        final View peopleBox;
        final TextView peopleTitle;
        final ViewGroup peopleList;
        final View voice;
        final ImageView voicePlay;
        final VoiceWaveView voiceWave;
        final TextView voiceSecs;

        final TextView voiceText;
        final TextView time;
        final ImageView more;

        VH(View v) {
            super(v);
            regen = v.findViewById(R.id.regen);
            regenSpin = v.findViewById(R.id.regen_spin);
            regenText = v.findViewById(R.id.regen_text);
            face = v.findViewById(R.id.face);
            body = v.findViewById(R.id.body);
            name = v.findViewById(R.id.name);
            badge = v.findViewById(R.id.badge);
            text = v.findViewById(R.id.text);
            peopleBox = v.findViewById(R.id.people_box);
            peopleTitle = v.findViewById(R.id.people_title);
            peopleList = v.findViewById(R.id.people_list);
            voice = v.findViewById(R.id.voice);
            voicePlay = v.findViewById(R.id.voice_play);
            voiceWave = v.findViewById(R.id.voice_wave);
            voiceSecs = v.findViewById(R.id.voice_secs);
            voiceText = v.findViewById(R.id.voice_text);
            time = v.findViewById(R.id.time);
            more = v.findViewById(R.id.more);
        }

        /**
         * Sets up the shared item layout as the caption row: no avatar or name, an AI badge, the
         * caption or a dimmed placeholder, the regenerate control and the people strip.
         */
        void bindCaption(String caption) {
            // Without a face view the layout is not bound at all.
            if (face == null) return;
            face.setVisibility(View.GONE);
            Glide.with(mAct).clear(face);
            padBody(0);
            name.setVisibility(View.GONE);
            badge.setVisibility(View.VISIBLE);
            badge.setText(R.string.comment_ai);
            badge.setBackgroundResource(R.drawable.comment_ai_badge);
            badge.setTextSize(11f);
            padBadge(0);
            more.setVisibility(View.GONE);
            if (voice != null) voice.setVisibility(View.GONE);
            if (voiceText != null) voiceText.setVisibility(View.GONE);
            boolean empty = caption == null || caption.isEmpty();
            text.setVisibility(View.VISIBLE);
            text.setText(empty ? mAct.getString(R.string.comment_ai_empty) : caption);
            text.setTextColor(empty ? 0x66FFFFFF : 0xFFFFFFFF);
            // Any running fade is cancelled before alpha is set, so a rebind does not fight a
            // half-done animation.
            text.animate().cancel();
            if (mRegenBusy) {
                text.setAlpha(REGEN_DIM);
            } else if (mRegenFresh) {
                mRegenFresh = false;
                text.setAlpha(REGEN_DIM);
                text.animate().alpha(1f).setDuration(REGEN_FADE_MS).start();
            } else {
                text.setAlpha(1f);
            }
            time.setVisibility(View.GONE);
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
            // Regenerate is offered only when a caption exists.
            bindRegen(!empty);
            // Before comments load, the people strip stays hidden unless the photo already has
            // people or allows adding them; after load it is always painted.
            if (!mCommentsLoaded && mPhoto.reelPeople().length == 0 && !mPhoto.canAddPeople()) {
                if (peopleBox != null) peopleBox.setVisibility(View.GONE);
            } else {
                PhotoPeople.paintStrip(peopleBox, peopleList, peopleTitle, mPhoto);
            }
        }

        /**
         * Shows or hides the regenerate control and reflects mRegenBusy as spinner, label and
         * enabled state.
         */
        private void bindRegen(boolean show) {
            if (regen == null) return;
            regen.setVisibility(show ? View.VISIBLE : View.GONE);
            regenSpin.setVisibility(mRegenBusy ? View.VISIBLE : View.GONE);
            regenText.setText(mRegenBusy ? R.string.comment_regen_doing : R.string.comment_regen);
            // Disabled while a request runs, on top of mRegenBusy blocking regenFree itself.
            regen.setEnabled(!mRegenBusy);
            regen.setOnClickListener(show ? new View.OnClickListener() {
                public void onClick(View v) { regenFree(); }
            } : null);
        }

        /**
         * Resets everything the caption bind may have changed, then fills in the avatar, name,
         * time and either the text or the voice player for this row.
         */
        void bindRow(final JSONObject row, final int adapterPos) {
            if (peopleBox != null) peopleBox.setVisibility(View.GONE);
            if (regen != null) {
                regen.setVisibility(View.GONE);
                regen.setOnClickListener(null);
            }
            text.animate().cancel();
            text.setAlpha(1f);
            face.setVisibility(View.VISIBLE);
            paintFace(face, row.optInt("face", 0));
            padBody(Ui.dp(mAct, 10f));
            name.setVisibility(View.VISIBLE);
            name.setText(row.optString("name", ""));
            badge.setVisibility(View.GONE);
            badge.setBackgroundResource(R.drawable.comment_author_badge);
            badge.setText(R.string.comment_author);
            badge.setTextSize(10f);
            padBadge(Ui.dp(mAct, 6f));
            time.setVisibility(View.VISIBLE);
            time.setText(ago(row.optInt("time", 0)));
            more.setVisibility(View.VISIBLE);
            if ("voice".equals(row.optString("kind", "")) && voice != null) {
                text.setVisibility(View.GONE);
                voice.setVisibility(View.VISIBLE);
                // Shows at least 1, followed by a double-quote mark as the seconds sign.
                int secs = Math.max(1, row.optInt("secs", 1));
                voiceSecs.setText(secs + "\"");
                boolean playing = mPlayingId == row.optInt("", 0);
                if (voicePlay != null) voicePlay.setImageResource(playing ? R.drawable.ic_voice_pause : R.drawable.ic_voice_play);
                if (voiceWave != null) {
                    voiceWave.setPlaying(playing);
                    if (playing) {
                        // A recycled view bound to the playing clip becomes the tick target, so
                        // progress keeps drawing after scrolling.
                        mPlayingWave = voiceWave;
                        if (mPlayer != null) {
                            try {
                                int total = mPlayer.getDuration();
                                int pos = mPlayer.getCurrentPosition();
                                voiceWave.setProgress(total > 0 ? (float) pos / (float) total : 0f);
                            } catch (Exception e) { }
                        }
                    }
                }
                String asr = row.optString("text", "").trim();
                if (voiceText != null) {
                    if (asr.isEmpty()) voiceText.setVisibility(View.GONE);
                    else {
                        voiceText.setText(asr);
                        voiceText.setVisibility(View.VISIBLE);
                    }
                }
                View.OnClickListener playClick = new View.OnClickListener() {
                    public void onClick(View v) { playVoice(row, voicePlay); }
                };
                voice.setClickable(true);
                voice.setOnClickListener(playClick);
                if (voicePlay != null) voicePlay.setOnClickListener(playClick);
                // The whole row plays the clip, as do the voice area and the play button.
                itemView.setOnClickListener(playClick);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(row.optString("text", ""));
                text.setTextColor(0xFFFFFFFF);
                if (voice != null) {
                    voice.setVisibility(View.GONE);
                    voice.setOnClickListener(null);
                }
                if (voicePlay != null) voicePlay.setOnClickListener(null);
                if (voiceText != null) voiceText.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
            View.OnClickListener openMore = new View.OnClickListener() {
                public void onClick(View v) { more(row, adapterPos); }
            };
            more.setOnClickListener(openMore);
            // A long press on any row opens the same menu as the more button.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    more(row, adapterPos);
                    return true;
                }
            });
        }

        /**
         * Sets the body's start margin: zero beside no avatar, a gap beside one.
         */
        void padBody(int start) {
            if (body == null) return;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) body.getLayoutParams();
            if (lp == null) return;
            lp.setMarginStart(start);
            body.setLayoutParams(lp);
        }

        /**
         * Sets the badge's start margin, zero in the caption row and a gap after the name in
         * comment rows.
         */
        void padBadge(int start) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) badge.getLayoutParams();
            if (lp == null) return;
            lp.setMarginStart(start);
            badge.setLayoutParams(lp);
        }
    }
}
