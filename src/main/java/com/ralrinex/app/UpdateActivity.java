package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Update prompt: shows the new version and its notes, and lets the user update now or later. */
public class UpdateActivity extends AppCompatActivity{
  private static final String EXTRA_VER="ver";
  private static final String EXTRA_NOTES="notes";
  private static final float NOTES_RATIO=0.42f;
  public static void open(Context c,String ver,String notes){
    Intent it=new Intent(c,UpdateActivity.class);
    // Null arguments become empty strings, so bind always receives non-null extras when launched
    // through here.
    it.putExtra(EXTRA_VER,ver==null?"":ver);
    it.putExtra(EXTRA_NOTES,notes==null?"":notes);
    // Single-top: a repeated prompt reuses the open page (see onNewIntent).
    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    c.startActivity(it);
  }
  private Button mGo;
  private TextView mFail;
  private boolean mBusy;
  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    setContentView(R.layout.activity_update);
    Ui.edgeToEdge(this,false);
    mGo=findViewById(R.id.go);
    mFail=findViewById(R.id.fail);
    ((CapScroll)findViewById(R.id.notes_box)).setMaxRatio(NOTES_RATIO);
    // Tapping the scrim means "later".
    findViewById(R.id.scrim).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){sayLater();}
    });
    bind(getIntent());
    mGo.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){goUpdate();}
    });
    findViewById(R.id.later).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){sayLater();}
    });
    // Back also means "later".
    getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
      @Override public void handleOnBackPressed(){sayLater();}
    });
  }
  /**
   * setIntent makes getIntent return the latest prompt rather than the first.
   */
  @Override protected void onNewIntent(Intent it){super.onNewIntent(it);setIntent(it);bind(it);}
  private void bind(Intent it){
    // getStringExtra returns null when the extra is absent, which is handled below.
    String ver=it==null?"":it.getStringExtra(EXTRA_VER);
    String notes=it==null?"":it.getStringExtra(EXTRA_NOTES);
    if(ver==null)ver="";
    // Blank notes are replaced by a fixed fallback text.
    if(notes==null||notes.trim().isEmpty())notes="修了一些问题，建议更新。";
    ((TextView)findViewById(R.id.title)).setText(getString(R.string.update_title,ver));
    ((TextView)findViewById(R.id.notes)).setText(notes.trim());
  }
  private void goUpdate(){
    // The guard ignores repeat taps until the callback calls idle().
    if(mBusy)return;
    mBusy=true;
    mFail.setVisibility(View.GONE);
    mGo.setEnabled(false);
    mGo.setText(R.string.update_downloading);
    Updater.apply(this,new Updater.ApplyDone(){
      /** ok=true => installer is up; this page no longer needs to stay open. */
      public void ok(boolean handedToInstaller){
        // Results that arrive after the page began closing are dropped.
        if(isFinishing())return;
        if(handedToInstaller)finish();
        else{
          // Permission to install from unknown sources is still missing: return to idle so the
          // user can retry after granting it.
          idle();
          mFail.setText(R.string.update_need_unknown);
          mFail.setVisibility(View.VISIBLE);
        }
      }
      public void fail(String msg){
        if(isFinishing())return;
        idle();
        if(msg==null||msg.isEmpty())msg=getString(R.string.update_download_fail);
        mFail.setText(msg);
        mFail.setVisibility(View.VISIBLE);
      }
    });
  }
  private void idle(){mBusy=false;mGo.setEnabled(true);mGo.setText(R.string.update_go);}
  /**
   * Every dismiss path records "later" before closing.
   */
  private void sayLater(){Updater.later();finish();}
  /**
   * Notifies Updater on every destroy, whether the page closed via later or after the installer
   * handoff.
   */
  @Override protected void onDestroy(){Updater.pageClosed();super.onDestroy();}
}
