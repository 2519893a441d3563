package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Central helpers to keep every screen consistent (edge-to-edge + cross-device compatibility).
 */
public final class Ui {
  private Ui(){}

  /** dp → px */
  public static int dp(Context c, float v){
    // The cast truncates rather than rounds: 3dp at density 1.5 gives 4.5, which becomes 4px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
  }
  public static float dpf(Context c, float v){
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
  }

  /** Draw edge-to-edge behind the system bars; darkIcons selects dark bar icons. */
  public static void edgeToEdge(Activity a, boolean darkIcons){
    Window w = a.getWindow();
    WindowCompat.setDecorFitsSystemWindows(w, false);
    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setStatusBarColor(Color.TRANSPARENT);
    // Below API 29 a translucent black is kept behind the nav bar instead of full transparency.
    w.setNavigationBarColor(Build.VERSION.SDK_INT >= 29 ? Color.TRANSPARENT : 0x66000000);
    if (Build.VERSION.SDK_INT >= 28) w.setNavigationBarDividerColor(Color.TRANSPARENT);
    // Stops the system from drawing its own contrast scrim over the transparent nav bar.
    if (Build.VERSION.SDK_INT >= 29) w.setNavigationBarContrastEnforced(false);
    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
    c.setAppearanceLightStatusBars(darkIcons);
    c.setAppearanceLightNavigationBars(darkIcons);
  }

  /** Switch status and navigation bar icons between dark and light. */
  public static void lightStatus(Activity a, boolean dark){
    if(a==null)return;
    android.view.Window w=a.getWindow();
    WindowInsetsControllerCompat c=WindowCompat.getInsetsController(w,w.getDecorView());
    c.setAppearanceLightStatusBars(dark);
    c.setAppearanceLightNavigationBars(dark);
  }

  /** Pad top by the system bar inset (view underlays the bar). */
  public static void padTop(View v){ pad(v, true, false); }
  /** Pad bottom by the navigation bar inset (view underlays the bar). */
  public static void padBottom(View v){ pad(v, false, true); }

  /** Keep a bottom bar above the keyboard while still covering the gesture strip. */
  public static void padForKeyboard(View v){
    ViewCompat.setOnApplyWindowInsetsListener(v, (view, in) -> {
      int bottom=in.getInsets(WindowInsetsCompat.Type.ime()).bottom;
      // Left, top and right padding are overwritten with 0. The bottom takes whichever is larger,
      // the keyboard or the nav bar.
      view.setPadding(0,0,0,Math.max(bottom,navBottom(view,in)));
      return in;
    });
    // Asks for a fresh dispatch so the listener runs even if insets were already delivered.
    ViewCompat.requestApplyInsets(v);
  }
  /** Pad both top and bottom insets. */
  public static void padTopAndBottom(View v){ pad(v, true, true); }

  /** Bottom navigation inset to pad for: zero in gesture mode or when the nav bar
      is not mostly covered by tappable-element insets. */
  private static int navBottom(View v, WindowInsetsCompat in){
    android.content.res.Resources r=v.getResources();
    // The platform resource is looked up by name. An id of 0 means it was not found, so the code
    // falls through to the inset checks.
    int id=r.getIdentifier("config_navBarInteractionMode","integer","android");
    if(id>0&&r.getInteger(id)==2)return 0;
    Insets nav=in.getInsets(WindowInsetsCompat.Type.navigationBars());
    Insets tappable=in.getInsets(WindowInsetsCompat.Type.tappableElement());
    if(nav.bottom<=0)return 0;
    // Integer math: with a 48px nav inset the threshold is 48*3/4 = 36, so a 30px tappable inset
    // pads nothing.
    if(tappable.bottom<=0||tappable.bottom<nav.bottom*3/4)return 0;
    return nav.bottom;
  }

  private static void pad(View v, boolean top, boolean bottom){
    // The original padding is captured once, so repeated inset dispatches add to the base instead
    // of stacking.
    final int l=v.getPaddingLeft(), t=v.getPaddingTop(), r=v.getPaddingRight(), b=v.getPaddingBottom();
    ViewCompat.setOnApplyWindowInsetsListener(v, (view, windowInsets) -> {
      Insets sb = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      int bottomInset=bottom?navBottom(view,windowInsets):0;
      view.setPadding(l, top ? t + sb.top : t, r, bottom ? b + bottomInset : b);
      return windowInsets;
    });
  }

  /** Clip view to a rounded-rect outline. */
  public static void round(View v, final float radiusDp){
    // The radius is converted to px once. The outline reads the view's current size on each call.
    final int r = dp(v.getContext(), radiusDp);
    v.setClipToOutline(true);
    v.setOutlineProvider(new ViewOutlineProvider(){
      @Override public void getOutline(View view, Outline o){ o.setRoundRect(0,0, view.getWidth(), view.getHeight(), r); }
    });
  }

  /** Clip view to a circle. */
  public static void circle(View v){
    v.setClipToOutline(true);
    v.setOutlineProvider(new ViewOutlineProvider(){
      @Override public void getOutline(View view, Outline o){ o.setOval(0,0, view.getWidth(), view.getHeight()); }
    });
  }

  /** Hide the soft keyboard and clear focus. */
  public static void hideKeyboard(View anchor){
    if(anchor==null)return;
    Object o=anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if(o instanceof android.view.inputmethod.InputMethodManager){
      ((android.view.inputmethod.InputMethodManager)o)
          .hideSoftInputFromWindow(anchor.getWindowToken(),0);
    }
    anchor.clearFocus();
  }
  /** Dim what is behind the window and, on Android 12+, blur it as well. */
  public static void blurBehind(Window w, int radiusDp){
    if(w==null)return;
    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    w.setDimAmount(0.32f);
    if(Build.VERSION.SDK_INT>=31)w.setBackgroundBlurRadius(dp(w.getContext(),radiusDp));
  }
  /** Darken a color by scaling its value; saturation is capped at 0.45. */
  public static int darken(int c, float ratio){
    float[]hsv=new float[3];
    android.graphics.Color.colorToHSV(c,hsv);
    // Capping saturation before scaling value means a ratio of 0.8 turns value 1.0 into 0.8 with
    // saturation at most 0.45.
    hsv[1]=Math.min(hsv[1],0.45f);
    hsv[2]*=ratio;
    return android.graphics.Color.HSVToColor(hsv);
  }

  /** Max share of the screen height for the alert body. */
  private static final float ALERT_BODY_MAX=0.60f;
  /** Show a centered alert dialog; blank messages are ignored. */
  public static void alert(Context ctx,String msg){alert(ctx,msg,false);}
  public static void alert(Context ctx,String msg,boolean center){
    if(ctx==null)return;
    // Null and whitespace-only messages both end up empty and show nothing.
    String body=(msg==null?"":msg).trim();
    if(body.isEmpty())return;
    if(ctx instanceof android.app.Activity){
      android.app.Activity a=(android.app.Activity)ctx;
      // A finishing or destroyed activity cannot host a new dialog window, so the alert is
      // skipped.
      if(a.isFinishing())return;
      if(a.isDestroyed())return;
    }
    android.app.Dialog dlg=new android.app.Dialog(ctx,R.style.CenterDialog);
    android.view.View v=android.view.LayoutInflater.from(ctx).inflate(R.layout.dialog_alert,null);
    dlg.setContentView(v);
    android.widget.TextView tv=v.findViewById(R.id.message);
    tv.setText(body);
    // Multi-line messages align to the start unless centering is requested.
    tv.setGravity(!center&&body.indexOf('\n')>=0?Gravity.START:Gravity.CENTER_HORIZONTAL);
    ((CapScroll)v.findViewById(R.id.body_box)).setMaxRatio(ALERT_BODY_MAX);
    android.view.View.OnClickListener dismiss=new android.view.View.OnClickListener(){
      public void onClick(android.view.View x){dlg.dismiss();}
    };
    v.findViewById(R.id.scrim).setOnClickListener(dismiss);
    v.findViewById(R.id.ok).setOnClickListener(dismiss);
    android.view.Window w=dlg.getWindow();
    // A full-screen window lets the scrim take every tap outside the card and dismiss.
    if(w!=null)w.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
        android.view.WindowManager.LayoutParams.MATCH_PARENT);
    dlg.show();
  }
  /** Password show/hide eye. The tag holds the current state; the cursor position is kept
      across the transform swap. */
  public static void bindPasswordEye(final EditText pwd,final ImageView eye){
    if(pwd==null||eye==null)return;
    eye.setImageResource(R.drawable.ic_eye_off);
    eye.setContentDescription(pwd.getContext().getString(R.string.login_password_show));
    eye.setTag(Boolean.FALSE);
    eye.setOnClickListener(new android.view.View.OnClickListener(){
      public void onClick(android.view.View x){
        // Anything other than TRUE in the tag, including null, counts as hidden, so the next state
        // is shown.
        boolean show=!Boolean.TRUE.equals(eye.getTag());
        eye.setTag(show);
        // The cursor is read before the transform swap so it can be put back afterwards.
        int pos=pwd.getSelectionStart();
        if(show){
          pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
          eye.setImageResource(R.drawable.ic_eye);
          eye.setContentDescription(pwd.getContext().getString(R.string.login_password_hide));
        }else{
          pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
          eye.setImageResource(R.drawable.ic_eye_off);
          eye.setContentDescription(pwd.getContext().getString(R.string.login_password_show));
        }
        // A negative position means no selection. Otherwise it is clamped to the text length.
        if(pos>=0)pwd.setSelection(Math.min(pos,pwd.getText().length()));
      }
    });
  }

  /** Official site address. */
  private static final String OFFICIAL_SITE="https://www.official-site.example/";
  public static String officialSite(){
    // Guarantees exactly one trailing slash for the link target.
    return OFFICIAL_SITE.endsWith("/")?OFFICIAL_SITE:OFFICIAL_SITE+"/";
  }
  /** Official site without the trailing slash, for display. */
  public static String officialSiteDisplay(){
    // Strips every trailing slash, so the displayed text never ends in "/".
    String s=officialSite();
    while(s.endsWith("/"))s=s.substring(0,s.length()-1);
    return s;
  }

  /** Show the purchase note with the official site as a tappable link. */
  public static void bindHostBuy(TextView tv){
    if(tv==null)return;
    final Context ctx=tv.getContext();
    tv.setVisibility(View.VISIBLE);
    final String url=officialSiteDisplay();
    String line=ctx.getString(R.string.host_buy_note,url);
    // If the localized note does not contain the address, it is shown as plain text with no link.
    int at=line.indexOf(url);
    if(at<0){tv.setText(line);return;}
    SpannableString s=new SpannableString(line);
    s.setSpan(new ClickableSpan(){
      @Override public void onClick(View v){
        // The tap opens the slash-terminated address, even though the span covers the display
        // form.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(officialSite())));
      }
      @Override public void updateDrawState(TextPaint ds){
        ds.setColor(ContextCompat.getColor(ctx,R.color.text_weak));
        ds.setUnderlineText(true);
      }
    },at,at+url.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    tv.setText(s);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight avoids a colored flash on the link when tapped.
    tv.setHighlightColor(0);
  }

  /** Show-or-remove a quiet line: blank text must collapse, not leave the old line showing. */
  public static void setLine(TextView tv,String text){
    if(tv==null)return;
    if(text==null||text.trim().isEmpty()){
      // The text is cleared as well as hidden, so a later VISIBLE cannot bring back stale text.
      tv.setText("");
      tv.setVisibility(View.GONE);
    }else{
      tv.setText(text);
      tv.setVisibility(View.VISIBLE);
    }
  }
}
