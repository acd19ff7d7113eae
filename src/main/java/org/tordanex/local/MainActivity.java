package org.tordanex.local;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in fields of this activity. Lifecycle callbacks, view listeners and
 * request results run on the main thread. Only the image-pool runnables, AsyncTask doInBackground
 * bodies and the CloseHTTP thread run elsewhere, and each of them posts back through timer or
 * onPostExecute before touching views.
 */
public class MainActivity extends Activity {
    /**
     * Full splash time for a fresh start. onSaveInstanceState also falls back to it when the
     * splash was added but has not drawn a frame yet.
     */
    private static final long SPLASH_DURATION_MS = 3000L;
    /**
     * View holder stored as the tag of each chat row, so a recycled row can be rebound without
     * searching its children.
     */
    private static final class ChatRow {
        RoundAvatar avatar; TextView name; TextView time; TextView preview; ReceiptView receipt;
    }
    /**
     * Adapter for the chat and contact lists. items holds chat objects read through the keys jid,
     * name, ts, mine, delivery and last. With fetchAvatars false the rows only show avatars
     * already in the bitmap cache and never start a download.
     */
    private final class ChatAdapter extends BaseAdapter {
        JSONArray items = new JSONArray();
        boolean fetchAvatars = true;
        public int getCount() { return items.length(); }
        public Object getItem(int position) { return items.optJSONObject(position); }
        /**
         * The id is a hash of the jid, so a chat keeps its id when its position changes after a
         * refresh. A non-object entry falls back to its position.
         */
        public long getItemId(int position) {
            JSONObject chat = items.optJSONObject(position);
            return chat == null ? position : stableID(chat.optString("jid"));
        }
        public boolean hasStableIds() { return true; }
        /**
         * A convertView is reused only if it is a LinearLayout tagged with a ChatRow; anything
         * else gets a new row. The row is a 48dp avatar, then a column with name and time on top,
         * and receipt and preview below.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject chat = items.optJSONObject(position); ChatRow row;
            LinearLayout l;
            if (convertView instanceof LinearLayout && convertView.getTag() instanceof ChatRow) {
                l = (LinearLayout) convertView; row = (ChatRow) l.getTag();
            } else {
                l = new LinearLayout(MainActivity.this);
                l.setGravity(Gravity.CENTER_VERTICAL); l.setPadding(dp(12), dp(10), dp(12), dp(10));
                row = new ChatRow();
                row.avatar = new RoundAvatar(MainActivity.this, "");
                l.addView(row.avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
                LinearLayout middle = column();
                // Width 0 with weight 1 lets the middle column take whatever width is left after
                // the avatar and its 12dp margin.
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1);
                mp.leftMargin = dp(12); l.addView(middle, mp);
                LinearLayout firstLine = new LinearLayout(MainActivity.this);
                // rawText leaves the chat name untranslated; only the fixed labels built with
                // text() pass through L.tr.
                row.name = rawText("", 17); row.name.setTypeface(null, android.graphics.Typeface.NORMAL);
                row.name.setPadding(0, 0, dp(4), dp(4)); row.name.setSingleLine(true);
                row.name.setEllipsize(TextUtils.TruncateAt.END);
                firstLine.addView(row.name, new LinearLayout.LayoutParams(0, -2, 1));
                row.time = rawText("", 11); row.time.setPadding(dp(4), 0, 0, 0);
                row.time.setTextColor(muted); firstLine.addView(row.time);
                middle.addView(firstLine);
                row.preview = rawText("", 14); row.preview.setTextColor(muted);
                row.preview.setPadding(0, 0, 0, 0); row.preview.setSingleLine(true);
                row.preview.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout secondLine = new LinearLayout(MainActivity.this);
                secondLine.setGravity(Gravity.CENTER_VERTICAL);
                row.receipt = new ReceiptView(MainActivity.this, 0);
                secondLine.addView(row.receipt, new LinearLayout.LayoutParams(-2, -2));
                secondLine.addView(row.preview, new LinearLayout.LayoutParams(0, -2, 1));
                middle.addView(secondLine); l.setTag(row);
            }
            String name = cleanName(chat.optString("name"));
            String avatar = avatarPath(chat.optString("jid"));
            // ts is in seconds. chatDate turns it into a time for today, a "yesterday" label, or a
            // date, and returns an empty string for 0.
            row.name.setText(name); row.time.setText(chatDate(chat.optLong("ts")));
            // The receipt ticks appear only when the last message is the user's own; delivery is
            // passed straight to ReceiptView as an int state.
            row.receipt.setVisibility(chat.optBoolean("mine") ? View.VISIBLE : View.GONE);
            row.receipt.setState(chat.optInt("delivery"));
            // Newlines become spaces so a multi-line last message still fits the single ellipsized
            // preview line.
            row.preview.setText(EmojiAssets.render(MainActivity.this,
                L.media(MainActivity.this, chat.optString("last")).replace('\n', ' '), dp(18)));
            row.avatar.initial = name;
            // The avatar's tag holds the path its picture belongs to. When a recycled row now
            // shows another chat, the old picture is cleared first so it never flashes under the
            // wrong name.
            boolean avatarChanged = !avatar.equals(row.avatar.getTag());
            if (avatarChanged) { row.avatar.setImageDrawable(null); row.avatar.invalidate(); }
            // Previews only show pictures that are already cached.
            if (avatarChanged
                || (row.avatar.getDrawable() == null && !loading.contains(avatar))) {
                // In preview mode only the tag is set and a cached bitmap shown; otherwise
                // loadThumbnail handles cache, failure backoff and download.
                if (fetchAvatars) loadThumbnail(row.avatar, avatar);
                else {
                    row.avatar.setTag(avatar);
                    Bitmap cached = bitmaps.get(avatar);
                    if (cached != null) row.avatar.setImageBitmap(cached);
                }
            }
            return l;
        }
    }
    /**
     * Folds each UTF-16 char into a 64-bit value by xor and then multiply, letting the product
     * wrap on overflow. Equal strings always give equal ids. Different jids can in principle
     * collide, and an empty string returns the starting constant unchanged.
     */
    private static long stableID(String value) {
        long h = 0xcbf29ce484222325L;
        for (int i=0;i<value.length();i++) h=(h^value.charAt(i))*1099511628211L;
        return h;
    }
    /**
     * Rounded solid background; radius is given in dp and converted here.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }
    private void background(View v,int color,int radius) { v.setBackgroundDrawable(shape(color,radius)); }
    /**
     * text() runs the string through L.tr, while rawText() below shows it as given. Both share the
     * same size, ink color and 12dp/8dp padding.
     */
    private TextView text(String s,int sp) { TextView v=new TextView(this); v.setText(L.tr(this,s)); v.setTextSize(sp); v.setTextColor(ink); v.setPadding(dp(12),dp(8),dp(12),dp(8)); return v; }
    private TextView rawText(String s, int sp) { TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(ink); v.setPadding(dp(12),dp(8),dp(12),dp(8)); return v; }
    /**
     * Buttons get the accent background with 6dp corners, and their minimum widths are zeroed so
     * short labels such as "×" stay narrow.
     */
    private Button button(String s, View.OnClickListener action) { Button b=new Button(this); b.setText(L.tr(this,s)); b.setTextSize(14); b.setTextColor(Color.WHITE); b.setMinWidth(0); b.setMinimumWidth(0); background(b, accent, 6); b.setOnClickListener(action); return b; }
    /**
     * Adds .5 before truncating, so the pixel count is rounded to nearest. For example, 5dp at
     * density 1.5 gives 7.5 + .5 = 8 px.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Form-encodes a query value, so spaces become '+'. If encoding throws, the value is replaced
     * by an empty string.
     */
    String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; } }
    private String photoPath(String mode, String chat, String id) { return "/" + mode + "?chat=" + enc(chat) + "&id=" + enc(id); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Drops any deferred refresh and scroll state, because both belong to the list being replaced.
     * It then installs a fresh white column as body without motion and returns the old body;
     * callers that animate keep their own reference and present again with a duration.
     */
    private LinearLayout replaceBody() {
        pendingRefreshValue=null; listScrollState=0; LinearLayout old=body;
        body=column(); body.setBackgroundColor(Color.WHITE); screenStage.present(body, old, false, 0L); return old;
    }
    /**
     * Only acts when some view holds focus, since the window token comes from that view.
     */
    private void hideKeyboard() {
        View focused=getCurrentFocus();
        if(focused!=null)((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(),0);
    }
    /**
     * The scroll listener ignores every list except the current one. This matters because preview
     * lists built by previewDirectory get the same listener.
     */
    private void smoothList(final ListView listView) {
        listView.setScrollingCacheEnabled(false); listView.setSmoothScrollbarEnabled(true);
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScroll(AbsListView v,int first,int visible,int total){}
            public void onScrollStateChanged(AbsListView v,int state){
                if(listView!=list)return; listScrollState=state;
                // Once the user drags a conversation, the first-load behavior stops, so the next
                // update keeps their position instead of jumping to the end.
                if(state==SCROLL_STATE_TOUCH_SCROLL&&currentChat.length()>0)messageFirstLoad=false;
                // A refresh that arrived while scrolling is applied once the list settles.
                if(state==SCROLL_STATE_IDLE&&pendingRefreshValue!=null){String value=pendingRefreshValue;pendingRefreshValue=null;
                    // The stored JSON goes to updateDirectory when no chat is open and to
                    // updateMessages otherwise. Scroll state is idle at this point, so neither
                    // method defers it again.
                    try{if(currentChat.length()==0)updateDirectory(value);else updateMessages(value);}catch(Exception e){toast("Errore lettura messaggi");}}
            }});
    }
    /**
     * Index of the home page: 0 is CHAT, 1 is STATO, 2 is CHIAMATE. It is used by the pager, the
     * FAB choice and refresh(), which only loads while this is 0.
     */
    private int homeTab = 0;
    private final TextView[] homeLabels = new TextView[3];
    private View selectedLine;
    private FrameLayout fabHost;
    private EditText search;
    private View searchAction;
    private View callAction;
    private LinearLayout mainToolbar;
    private LinearLayout composerBar;
    private View sendAction;
    private EmojiAssets.Panel emojiPanel;
    /**
     * Re-entry guard: EmojiAssets.apply edits the Editable from inside afterTextChanged, which
     * would otherwise trigger the watcher again.
     */
    private boolean emojiChanging=false;
    private String currentName="";
    /**
     * A reply target applies only while replyChat equals the chat a message is sent to, so a reply
     * chosen in one chat never attaches to another.
     */
    private String replyID="", replyChat="";
    private boolean accountConnected;
    /**
     * State for the /activity signal. activityWanted is the latest requested value,
     * activitySending marks a request in flight, and activitySubmitted is the value that request
     * carries.
     */
    private boolean activityWanted, activitySending, activitySubmitted;
    /**
     * activityRevision counts requested changes. The three timestamps throttle the active signal
     * and the presence poll and subscription in syncPresence.
     */
    private long activityRevision, lastActiveSignal=0, lastPresencePoll=0, lastSubscription=0;
    private TextView presenceText;
    private ScreenStage screenStage;
    private NativeScreens screens;
    private GroupManager groups;
    private Attachments attachments;
    private VideoPlayer videoPlayer;
    private VoicePlayer voicePlayer;
    private LinearLayout body;
    private LinearLayout root;
    private LinearLayout replyBar;
    private RoundAvatar headerAvatar;
    private BackButton backButton;
    private ClassicWallpaper wallpaper;
    private TextView replyText;
    /**
     * code is non-null only while the pairing form is shown; poll, waitForPair and removeSplash
     * use that as the sign the form is on screen.
     */
    private TextView title; private TextView status; private TextView code; private EditText phone; private EditText message; private ListView list;
    private LinearLayout directoryPage;
    private FrameLayout splashView;
    private ObjectAnimator splashAnimation;
    /**
     * elapsedRealtime at which the splash starts fading. It is 0 before the splash draws its first
     * frame and again after dismissal.
     */
    private long splashDeadline;
    /**
     * Fades the splash from opaque to transparent over 160 ms, then removes it. It does nothing if
     * the activity is gone or the splash was already removed.
     */
    private final Runnable dismissSplash=new Runnable(){public void run(){
        if(destroyed||splashView==null)return; splashDeadline=0;
        splashAnimation=ObjectAnimator.ofFloat(splashView,View.ALPHA,1f,0f);
        splashAnimation.setDuration(160);
        splashAnimation.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator done){removeSplash();}});
        splashAnimation.start();
    }};
    private boolean directoryShown=false, resumed=false, busy=false, pairing=false,
                    sending=false, refreshing=false, contactsMode=false;
    /**
     * lastMessages and lastChats keep the raw JSON last applied. Clearing either to "" forces the
     * next refresh to rebuild even if the engine returns the same text.
     */
    private String currentChat="", lastMessages="", lastChats="", filter="";
    private long lastDateRefresh=0;
    private String lastDateZone="";
    /**
     * Each screen change bumps refreshGeneration, so a refresh callback started for the previous
     * screen sees a different number and is ignored.
     */
    private int refreshGeneration=0, listScrollState=0;
    /**
     * A refresh that arrived while the list was moving; it is replayed by the scroll listener when
     * the list goes idle.
     */
    private String pendingRefreshValue=null;
    private MessageAdapter messageAdapter;
    private ChatAdapter chatAdapter;
    private View directoryIndicator;
    private ClassicPager homePager;
    private SwipeStage directoryStage;
    private boolean changingTabs=false;
    /**
     * Saved scroll index and pixel offset per directory mode: index 0 for chats, 1 for contacts.
     */
    private final int[] directoryPositions=new int[2], directoryTops=new int[2];
    private final String[] directoryQueries=new String[]{"",""};
    private boolean returnToContacts=false;
    /**
     * The last conversation's messages, kept so reopening the same chat shows them at once before
     * the network answers.
     */
    private String cachedMessageChat=""; private JSONArray cachedMessages=new JSONArray();
    private boolean messageFirstLoad=false;
    /**
     * Last chat and contact lists, used to fill a new chats page immediately and to draw the
     * static previews.
     */
    private JSONArray chatCache=new JSONArray(), contactCache=new JSONArray();
    private boolean warmingDirectory=false;
    private String attachmentChat="";
    private boolean uploading=false;
    private Dialog photoDialog;
    private AnimatorSet tabAnimation;
    private JSONArray chats=new JSONArray(), messages=new JSONArray(), visibleChats=new JSONArray();
    private final Handler timer = new Handler();
    private volatile boolean destroyed = false;
    /**
     * Two worker threads with a bounded queue. Once both threads are busy and the queue holds
     * capacity tasks, execute throws RejectedExecutionException, which the callers catch. Core
     * threads also stop after 20 s idle.
     */
    private static ExecutorService imagePool(int capacity) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
            2,2,20,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(capacity));
        pool.allowCoreThreadTimeOut(true); return pool;
    }
    /**
     * Photo thumbnails and full photos share this pool, while avatars use the larger-queued
     * profiles pool, so a long run of avatar fetches does not queue ahead of photos.
     */
    private ExecutorService images=imagePool(16);
    private ExecutorService profiles=imagePool(32);
    private final RequestPools requests=new RequestPools();
    /**
     * Every tracked open connection, added in connection() and removed in disconnect(). It is
     * synchronized because worker threads add and remove while onDestroy copies it.
     */
    private final Set<HttpURLConnection> connections=Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    private final int accent=0xff008069, ink=0xff252d32, muted=0xff707c82, green=0xff008069;
    private String refreshError="";
    private long avatarGeneration=0, lastAvatarAttempt=0;
    /**
     * Paths with a download queued or running. add returning false is what stops a second fetch of
     * the same path.
     */
    private Set<String> loading=Collections.synchronizedSet(new HashSet<String>());
    /**
     * ImageViews waiting for each path. The references are weak so a discarded row is not kept
     * alive by a slow download.
     */
    private Map<String,ArrayList<WeakReference<ImageView>>> waiting=new HashMap<String,ArrayList<WeakReference<ImageView>>>();
    /**
     * Time of the last failed fetch per path, up to 128 paths. loadThumbnail skips a path for 60 s
     * after a failure.
     */
    private LruCache<String,Long> imageFailures=new LruCache<String,Long>(128);
    /**
     * Sized in bytes, up to 4 MiB. Avatars decode to at most 128×128 in RGB_565, which is 32 KiB
     * each, so about 128 of them fit.
     */
    private LruCache<String,Bitmap> bitmaps=new LruCache<String,Bitmap>(4*1024*1024){
        protected int sizeOf(String key,Bitmap value){return value.getByteCount();}
    };
    /**
     * The busy flag keeps /status requests from overlapping. The runnable reschedules itself every
     * 3 s only while resumed, and onPause removes it.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (resumed && !busy) { busy=true; request("/status", null, new Result(){public void done(String body,String error){
            // On failure the status line is chosen from the engine service text saved in
            // preferences. A start failure or termination shows "unavailable", a user stop shows
            // "disconnected", and anything else shows "connecting".
            busy=false; if(!resumed)return; if(error!=null){
                if(presenceText!=null)presenceText.setVisibility(View.GONE);
                String service=getSharedPreferences("engine",MODE_PRIVATE).getString("service","Avvia la connessione dal menu ⋮");
                status.setVisibility(View.VISIBLE); status.setText(L.tr(MainActivity.this,
                    service.startsWith("Avvio fallito")||service.startsWith("Motore terminato")?"Connessione non disponibile":
                    getPreferences(MODE_PRIVATE).getBoolean("stopped",false)?"Disconnesso":"Connessione...")); return; }
            try {
                // When connected, the line shows a storage error or the last refresh error, and an
                // empty string hides it. Otherwise phase() maps the engine phase to text.
                JSONObject s=new JSONObject(body); accountConnected=s.optBoolean("connected"); String t=accountConnected?
                    (s.optString("phase").equals("storage_error")?"Errore archivio messaggi":refreshError):phase(s.optString("phase"));
                status.setText(L.tr(MainActivity.this,t)); status.setVisibility(t.length()==0?View.GONE:View.VISIBLE);
                // Any engine build other than "1.8" shows a restart hint and saves the reported
                // build under engineMismatch.
                if(!"1.8".equals(s.optString("build"))){status.setVisibility(View.VISIBLE);
                    status.setText(L.tr(MainActivity.this,"Riavvia la connessione dal menu"));
                    getPreferences(MODE_PRIVATE).edit().putString("engineMismatch",s.optString("build","precedente")).commit();}
                screens.selfProfile(s.optString("jid"));
                if(s.optBoolean("connected")) syncPresence(); else if(presenceText!=null)presenceText.setVisibility(View.GONE);
                if(s.optBoolean("paired")) getPreferences(MODE_PRIVATE).edit().putBoolean("pairedOnce",true).apply();
                // Clearing code leaves the pairing form, so this switch happens only once per
                // connection.
                if(s.optBoolean("connected")&&code!=null){ code=null; showChats(); }
                if(directoryShown)screens.refreshHome(homeTab);
                // Avatars are retried at most once every 15 s while the account is connected.
                if(s.optBoolean("connected")&&System.currentTimeMillis()-lastAvatarAttempt>15000){lastAvatarAttempt=System.currentTimeMillis();retryAvatars();}
                refresh();
            } catch(Exception e){status.setText(L.tr(MainActivity.this,"Risposta del motore non valida"));}
        }}); }
        if (resumed) timer.postDelayed(this, 3000); } };
    /**
     * From a conversation it goes back to the list. On the home screen it either leaves contacts
     * mode or forces a chat-list reload by clearing lastChats. Otherwise it builds the directory
     * and presents it with the tab duration.
     */
    void showChats() {
        if(currentChat.length()>0){backToDirectory();return;}
        if(directoryShown){if(contactsMode)switchDirectory(false,0f,0f);else{lastChats="";refresh();}return;}
        contactsMode=false; LinearLayout old=body; showDirectory();
        screenStage.present(body, old, false, tabDuration());
    }
    private void showContacts() { screens.contacts(false); }
    /**
     * Saves the filter, first visible row and that row's top offset for the current mode, so
     * chatsPage and previewDirectory can restore the exact scroll spot.
     */
    private void rememberDirectory() {
        if(!directoryShown||list==null)return; int mode=contactsMode?1:0;
        directoryQueries[mode]=filter; directoryPositions[mode]=list.getFirstVisiblePosition();
        View first=list.getChildAt(0); directoryTops[mode]=first==null?0:first.getTop();
    }
    /**
     * The draft is saved and the emoji panel hidden first. If the stage is still moving, the call
     * waits for the motion to end and runs again only if the activity is still live and resumed.
     */
    private void backToDirectory() {
        if(currentChat.length()==0)return; saveDraft(); hideEmoji();
        if(screenStage.isMoving()){screenStage.afterMotion(new Runnable(){public void run(){
            if(!destroyed&&resumed)backToDirectory();}});return;}
        hideKeyboard(); endTabAnimation(); LinearLayout old=body; contactsMode=returnToContacts; showDirectory();
        screenStage.present(body, old, true, tabDuration());
    }
    /**
     * tabAnimation is cleared before cancel. The end listener, which cancel triggers, then sees a
     * different set and leaves the flags alone, while this method resets them directly.
     */
    private void endTabAnimation() {
        if(tabAnimation!=null){AnimatorSet running=tabAnimation;tabAnimation=null;running.cancel();}
        changingTabs=false; if(directoryStage!=null){directoryStage.block(false);directoryStage.cancelMotion();}
        if(selectedLine!=null)selectedLine.setTranslationX(0f);
    }
    /**
     * Reads the system transition animation scale, from Settings.Global on API 17+ and
     * Settings.System before that. It clamps the value to 0–2 and uses 1 if reading fails.
     */
    private float motionScale(){try{return Math.max(0f,Math.min(2f,Build.VERSION.SDK_INT>=17
        ?Settings.Global.getFloat(getContentResolver(),Settings.Global.TRANSITION_ANIMATION_SCALE,1f)
        :Settings.System.getFloat(getContentResolver(),Settings.System.TRANSITION_ANIMATION_SCALE,1f)));}
        catch(Exception e){return 1f;}}
    /**
     * 250 ms scaled by the system setting. For example, a scale of 0.5 gives 125 ms, and 0 gives
     * 0, which callers treat as "no animation".
     */
    private long tabDuration(){return (long)(250*motionScale());}
    /**
     * Slides between the chats and contacts pages, starting from a drag offset and velocity. Calls
     * made while a slide runs, or for the mode already shown, are ignored.
     */
    private void switchDirectory(boolean nextContacts,float start,float velocity){
        if(changingTabs||contactsMode==nextContacts)return;
        rememberDirectory();
        final LinearLayout old=directoryPage; final SwipeStage stage=directoryStage;
        final int oldWidth=stage==null?0:stage.getWidth(), lineWidth=selectedLine==null?0:selectedLine.getWidth();
        final boolean wasContacts=contactsMode;
        hideKeyboard(); contactsMode=nextContacts; showDirectory();
        final LinearLayout incoming=directoryPage;
        // Without a previous page, a measured stage or animations enabled, the rebuilt page is
        // simply shown.
        if(old==null||oldWidth<=0||tabDuration()==0){return;}
        // The old page moves into the stage so it can slide out above the new one.
        ViewGroup parent=(ViewGroup)old.getParent(); if(parent!=null)parent.removeView(old);
        stage.addView(old,new FrameLayout.LayoutParams(-1,-1)); old.setTranslationX(start);
        // Going to contacts gives direction +1. For example, with width 1080 and start -300, the
        // old page runs from -300 to -1080 and the new one from 780 to 0.
        float direction=nextContacts?1f:-1f, newStart=start+direction*oldWidth;
        incoming.setTranslationX(newStart); changingTabs=true; stage.block(true);
        // The duration comes from MotionPolicy, based on the distance still to travel and the
        // fling velocity, then scaled by the system animation setting.
        long duration=(long)(MotionPolicy.duration(oldWidth-Math.abs(start),oldWidth,velocity)*motionScale());
        ArrayList<Animator> motions=new ArrayList<Animator>();
        motions.add(ObjectAnimator.ofFloat(old,View.TRANSLATION_X,start,-direction*oldWidth));
        motions.add(ObjectAnimator.ofFloat(incoming,View.TRANSLATION_X,newStart,0f));
        // The underline starts one line-width to the side, scaled down by how far the drag already
        // went. A drag of 540 px on a 1080 px page starts it at half a line width.
        if(selectedLine!=null){float lineStart=(wasContacts?lineWidth:-lineWidth)*
            (1f-Math.min(1f,Math.abs(start)/oldWidth));selectedLine.setTranslationX(lineStart);
            motions.add(ObjectAnimator.ofFloat(selectedLine,View.TRANSLATION_X,lineStart,0f));}
        AnimatorSet set=new AnimatorSet(); tabAnimation=set; set.playTogether(motions);
        set.setDuration(duration); set.setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f));
        // On end, the old page is removed and the new one reset to 0. The flags are cleared only
        // if this set is still the current animation.
        set.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator animation){
            stage.removeView(old); incoming.setTranslationX(0f); stage.block(false);
            if(tabAnimation==set){changingTabs=false;tabAnimation=null;}}}); set.start();
    }
    /**
     * Rounded search field with a muted search icon; the hint depends on which list it filters.
     */
    private EditText directorySearch(boolean contacts) {
        EditText field=new EditText(this); field.setSingleLine(true); field.setTextSize(15);
        field.setTextColor(ink); field.setHintTextColor(muted);
        field.setHint(L.tr(this,contacts?"Cerca un contatto":"Cerca una chat"));
        field.setPadding(dp(15),0,dp(15),0); background(field,0xffF0F2F3,24);
        Drawable icon=getResources().getDrawable(android.R.drawable.ic_menu_search).mutate();
        icon.setColorFilter(muted,PorterDuff.Mode.SRC_IN); icon.setBounds(0,0,dp(20),dp(20));
        field.setCompoundDrawables(icon,null,null,null); field.setCompoundDrawablePadding(dp(10));
        return field;
    }
    private void addDirectorySearch(LinearLayout page, EditText field) {
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(44));
        params.setMargins(dp(12),dp(12),dp(12),dp(12)); page.addView(field,params);
    }
    private ListView directoryList() {
        ListView listView=new ListView(this); listView.setDivider(new ColorDrawable(0xffEDEFF0));
        listView.setDividerHeight(dp(1)); smoothList(listView); return listView;
    }
    /**
     * Case-insensitive substring match on name, last text and jid joined with spaces, using the
     * default locale. An empty query keeps every object row, and non-object entries are skipped.
     */
    private JSONArray matchingChats(JSONArray source, String query) {
        JSONArray matches=new JSONArray(); String needle=query.toLowerCase(java.util.Locale.getDefault());
        for(int index=0;index<source.length();index++){JSONObject row=source.optJSONObject(index);if(row==null)continue;
            String haystack=(row.optString("name")+" "+row.optString("last")+" "+row.optString("jid")).toLowerCase(java.util.Locale.getDefault());
            if(haystack.contains(needle))matches.put(row);}
        return matches;
    }
    /**
     * Builds a non-interactive copy of a directory page from the caches. Its search field cannot
     * take focus and its adapter never downloads, and it restores the saved scroll position.
     */
    private View previewDirectory(boolean contacts) {
        LinearLayout page=column(); page.setBackgroundColor(Color.WHITE); page.setFocusableInTouchMode(true);
        EditText field=directorySearch(contacts); field.setText(directoryQueries[contacts?1:0]);
        field.setFocusable(false); field.setCursorVisible(false); addDirectorySearch(page,field);
        ListView listView=directoryList(); ChatAdapter adapter=new ChatAdapter();
        adapter.fetchAvatars=false; adapter.items=matchingChats(contacts?contactCache:chatCache,directoryQueries[contacts?1:0]);
        listView.setAdapter(adapter); page.addView(listView,new LinearLayout.LayoutParams(-1,0,1));
        listView.setSelectionFromTop(directoryPositions[contacts?1:0],directoryTops[contacts?1:0]);
        return page;
    }
    /**
     * Resets conversation state and invalidates any refresh in flight. It then builds the tab
     * strip (camera icon plus three labels), the underline indicator, the pager and the FAB host.
     */
    private void showDirectory() {
        directoryShown=true; refreshGeneration++; refreshing=false; clearReply();
        if(presenceText!=null)presenceText.setVisibility(View.GONE); currentChat="";
        if(resumed)MessageNotifications.visibleConversation(this,""); contactsMode=false;
        lastChats=""; filter=directoryQueries[0]; replaceBody();
        toolbar(false); title.setText("WhatsApp"); title.setOnClickListener(null); headerAvatar.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE); list=null; final FrameLayout switcher=new FrameLayout(this); LinearLayout tabs=new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL); tabs.setBackgroundColor(accent);
        tabs.addView(Ui.icon(MainActivity.this,"ic_home_camera",0xffBAD8D1,"Fotocamera",new View.OnClickListener(){public void onClick(View c){launchCamera(true);}}),new LinearLayout.LayoutParams(dp(42),dp(48)));
        String[] labels={"CHAT","STATO","CHIAMATE"};
        // Tapping a label selects that pager page, animated only when system animations are on.
        for(int i=0;i<3;i++){TextView t=text(labels[i],14);t.setPadding(0,0,0,0);t.setGravity(Gravity.CENTER);t.setTypeface(null,android.graphics.Typeface.BOLD);homeLabels[i]=t;final int tab=i;t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){homePager.select(tab, tabDuration()>0);}});
            tabs.addView(t,new LinearLayout.LayoutParams(0,dp(48),1));}
        switcher.addView(tabs, new FrameLayout.LayoutParams(-1,-1));
        directoryIndicator=new View(this); directoryIndicator.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(80),dp(3),Gravity.BOTTOM); switcher.addView(directoryIndicator,ip);
        body.addView(switcher,new LinearLayout.LayoutParams(-1,dp(48)));
        FrameLayout pagerHost=new FrameLayout(this);
        homePager=new ClassicPager(this,homeTab,new ClassicPager.Listener(){public View page(int index){
            return index==0?chatsPage():screens.homePage(index);
        }public void position(float progress){
            // The indicator spans a third of the width left after the 42dp camera icon. For
            // example, at 1080 px and density 3 the slide is (1080-126)/3 = 318, and progress 1.5
            // places it at 126 + 477 = 603.
            int slide=(switcher.getWidth()-dp(42))/3; if(slide<=0)return;
            ViewGroup.LayoutParams params=directoryIndicator.getLayoutParams();
            if(params.width!=slide){params.width=slide;directoryIndicator.setLayoutParams(params);}
            directoryIndicator.setTranslationX(dp(42)+progress*slide);
        }public void selected(int selectedIndex){homeTab=selectedIndex;updateHomeControls();
            screens.refreshHome(selectedIndex);if(selectedIndex==0)refresh();}});
        pagerHost.addView(homePager, new FrameLayout.LayoutParams(-1,-1));
        fabHost=new FrameLayout(this);
        FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(dp(72),dp(140),Gravity.BOTTOM|Gravity.RIGHT); pagerHost.addView(fabHost,fp);
        body.addView(pagerHost,new LinearLayout.LayoutParams(-1,0,1));
        updateHomeControls(); refresh();
    }
    /**
     * Builds the chat list page and makes its list and adapter the current ones, which refresh()
     * and updateDirectory then target. It draws from chatCache at once and restores the saved
     * scroll.
     */
    private View chatsPage() {
        directoryPage=column(); directoryPage.setBackgroundColor(Color.WHITE);
        directoryPage.setFocusableInTouchMode(true);
        // The search field starts hidden; the toolbar search icon toggles it. Every keystroke also
        // stores the query for the chats mode.
        search=directorySearch(false); search.setText(filter); search.setVisibility(View.GONE);
        directoryPage.addView(search,new LinearLayout.LayoutParams(-1,dp(48)));
        search.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){}
            public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){
                filter=s.toString(); directoryQueries[0]=filter; filterChats(); }});
        // One-time hint that opens group creation
        if(!getPreferences(MODE_PRIVATE).getBoolean("groupHintDismissed",false)){
            final LinearLayout hint=new LinearLayout(MainActivity.this);
            hint.setGravity(Gravity.CENTER_VERTICAL); hint.setPadding(dp(12),dp(8),dp(4),dp(8));
            hint.setBackgroundColor(0xffD8F4E6);
            hint.addView(Ui.icon(MainActivity.this,"avatar_group",green,"Nuovo gruppo",null),new LinearLayout.LayoutParams(dp(48),dp(48)));
            TextView hintText=text("Inizia una chat di gruppo\ncon amici e familiari",14);
            hint.addView(hintText,new LinearLayout.LayoutParams(0,-2,1));
            hint.addView(Ui.icon(MainActivity.this,"close",Ui.MUTED,"Chiudi",new View.OnClickListener(){public void onClick(View c){
                // Dismissing saves a flag so the hint is not added to later pages, and removes it
                // from this one.
                getPreferences(MODE_PRIVATE).edit().putBoolean("groupHintDismissed",true).apply(); directoryPage.removeView(hint);}}),new LinearLayout.LayoutParams(dp(40),dp(40)));
            hintText.setOnClickListener(new View.OnClickListener(){public void onClick(View c){groups.browse();}});
            directoryPage.addView(hint); }
        list=directoryList(); chatAdapter=new ChatAdapter(); list.setAdapter(chatAdapter);
        directoryPage.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        // Positions match visibleChats because the adapter's items are that same array; the group
        // hint sits outside the list.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){public boolean onItemLongClick(AdapterView<?> p,View v,int pos,long id){
            JSONObject c=visibleChats.optJSONObject(pos); if(c!=null)deleteChat(c.optString("jid")); return true;}});
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> p,View v,int pos,long id){JSONObject c=visibleChats.optJSONObject(pos);
            if(c!=null)showMessages(c.optString("jid"),c.optString("name"));}});
        chats=chatCache; filterChats(); list.setSelectionFromTop(directoryPositions[0],directoryTops[0]);
        directoryPage.requestFocus();
        return directoryPage;
    }
    /**
     * Colors the active label white, then rebuilds the FAB for the tab: new message, photo status,
     * or call. The status tab also gets a small pencil above the FAB for a text status.
     */
    private void updateHomeControls() {
        for(int i=0;i<3;i++)if(homeLabels[i]!=null)homeLabels[i].setTextColor(i==homeTab?Color.WHITE:0xffB6D5CF);
        if(fabHost==null)return; fabHost.removeAllViews();
        final String icon=homeTab==0?"ic_action_message":homeTab==1?"ic_camera":"ic_action_new_call";
        final String label=homeTab==0?"Nuovo messaggio":homeTab==1?"Stato con foto":"Chiamate";
        View fab=Ui.fab(MainActivity.this,icon,label,new View.OnClickListener(){public void onClick(View v){if(homeTab==0)screens.contacts(false);else if(homeTab==1)launchCamera(true);else screens.contacts(true);}});
        FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(dp(56),dp(56),Gravity.BOTTOM|Gravity.RIGHT);
        fp.setMargins(0,0,dp(16),dp(16)); fabHost.addView(fab,fp);
        if(homeTab==1){View pencil=Ui.icon(MainActivity.this,"edit",Ui.MUTED,"Stato di testo",new View.OnClickListener(){public void onClick(View v){screens.composeStatus();}});
            pencil.setBackgroundDrawable(Ui.feedback(MainActivity.this,0xffE9EDEF,24));
            FrameLayout.LayoutParams pp=new FrameLayout.LayoutParams(dp(42),dp(42),Gravity.BOTTOM|Gravity.RIGHT);
            pp.setMargins(0,0,dp(23),dp(88)); fabHost.addView(pencil,pp); }
    }
    /**
     * Loads the chats or contacts list into its cache without touching the screen. Only one such
     * load runs at a time, and errors or bad JSON leave the cache as it was.
     */
    private void warmDirectoryCache(final boolean contacts) {
        if(warmingDirectory)return; warmingDirectory=true;
        request(contacts?"/contacts":"/chats",null,new Result(){public void done(String body,String error){
            warmingDirectory=false; if(error!=null)return;
            try{JSONArray fresh=new JSONArray(body); if(contacts)contactCache=fresh; else chatCache=fresh;
            }catch(Exception ignored){}
        }});
    }
    /**
     * A tab with a bold label over a 3dp line. The selected tab's line is stored in selectedLine,
     * which switchDirectory slides.
     */
    private View directoryTab(String label,boolean selected,View.OnClickListener action) {
        LinearLayout tab=column(); tab.setClipChildren(false); tab.setGravity(Gravity.CENTER);
        TextView name=text(label,14); name.setGravity(Gravity.CENTER);
        name.setTextColor(selected?Color.WHITE:0xffAECFC6); name.setTypeface(null,android.graphics.Typeface.BOLD);
        tab.addView(name,new LinearLayout.LayoutParams(-1,0,1));
        View line=new View(this); if(selected)selectedLine=line;
        line.setBackgroundColor(selected?Color.WHITE:Color.TRANSPARENT);
        tab.addView(line,new LinearLayout.LayoutParams(-1,dp(3))); tab.setOnClickListener(action);
        tab.setContentDescription(L.tr(MainActivity.this,label)); return tab;
    }
    /**
     * Recomputes the visible subset from the full list and current filter, then hands the same
     * array to the adapter.
     */
    private void filterChats() {
        visibleChats=matchingChats(chats,filter);
        if (chatAdapter != null) { chatAdapter.items=visibleChats; chatAdapter.notifyDataSetChanged(); }
    }
    /**
     * Opens a conversation. It saves the previous draft and scroll, resets presence timers so
     * syncPresence fires at once, and shows cached messages if this chat was the last one opened.
     * Then it builds the list, reply bar and composer. messageFirstLoad makes the first update
     * jump to the newest message.
     */
    void showMessages(String chat, String name) {
        saveDraft(); hideEmoji(); rememberDirectory(); if(directoryShown)returnToContacts=false;hideKeyboard();endTabAnimation();
        LinearLayout old=body; directoryShown=false; refreshGeneration++; refreshing=false; clearReply();
        lastSubscription=0;lastPresencePoll=0;if(presenceText!=null)presenceText.setVisibility(View.GONE);
        contactsMode=false; currentName=name; currentChat=chat; if(resumed)MessageNotifications.visibleConversation(this,chat);
        lastMessages=""; messageFirstLoad=true;
        messages=chat.equals(cachedMessageChat)?cachedMessages:new JSONArray(); replaceBody();
        toolbar(true);
        title.setText(cleanName(name)); backButton.setVisibility(View.VISIBLE);
        headerAvatar.initial=cleanName(name); headerAvatar.setImageDrawable(null); headerAvatar.setVisibility(View.VISIBLE);
        loadThumbnail(headerAvatar, avatarPath(chat));
        View.OnClickListener openContactInfo=new View.OnClickListener(){public void onClick(View v){openChatInfo();}};
        title.setOnClickListener(openContactInfo);headerAvatar.setOnClickListener(openContactInfo);
        list=new ListView(this); smoothList(list); if(wallpaper==null)wallpaper=new ClassicWallpaper(this);
        // A stored wallpaper of 0 means the drawn default wallpaper; any other value is a solid
        // color.
        SharedPreferences prefs=getSharedPreferences("appearance",MODE_PRIVATE); int color=prefs.getInt("wallpaper",0);
        if(color==0){list.setBackgroundDrawable(wallpaper);}else list.setBackgroundColor(color);
        list.setCacheColorHint(Color.TRANSPARENT); list.setDivider(null); list.setPadding(dp(5),dp(8),dp(5),dp(8));
        list.setClipToPadding(false);messageAdapter=new MessageAdapter(chat,messages);list.setAdapter(messageAdapter); body.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        replyBar=new LinearLayout(this); replyBar.setGravity(Gravity.CENTER_VERTICAL); replyBar.setPadding(dp(12),dp(4),dp(8),dp(4));
        replyBar.setBackgroundColor(0xffE8F1ED); replyText=text("",13); replyText.setMaxLines(2);
        replyBar.addView(replyText,new LinearLayout.LayoutParams(0,-2,1));Button cancel=button("×",new View.OnClickListener(){public void onClick(View v){clearReply();}});
        replyBar.addView(cancel,new LinearLayout.LayoutParams(dp(44),dp(40))); replyBar.setVisibility(View.GONE); body.addView(replyBar);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){public boolean onItemLongClick(AdapterView<?> parent,View view,int pos,long id){
            JSONObject m=messages.optJSONObject(pos); if(m!=null)messageActions(m); return true;}});
        composerBar=new LinearLayout(this); composerBar.setPadding(dp(4),dp(4),dp(4),dp(4));composerBar.setGravity(Gravity.BOTTOM);
        composerBar.setBackgroundDrawable(new ClassicWallpaper(this));
        LinearLayout composer=new LinearLayout(this);composer.setGravity(Gravity.CENTER_VERTICAL);
        background(composer,Color.WHITE,24); composerBar.addView(composer,new LinearLayout.LayoutParams(0,-2,1));
        composer.addView(Ui.icon(this,"ib_emoji",muted,"Emoji",new View.OnClickListener(){public void onClick(View c){toggleEmoji();}}),new LinearLayout.LayoutParams(dp(38),dp(44)));
        message=new EditText(this); message.setTextSize(16); message.setTextColor(ink); message.setHintTextColor(muted);
        message.setHint(L.tr(this,"Messaggio")); message.setMinLines(1); message.setMaxLines(5);
        message.setMinimumHeight(dp(44)); message.setBackgroundColor(Color.TRANSPARENT);
        message.setPadding(0,dp(10),dp(2),dp(10));
        composer.addView(message,new LinearLayout.LayoutParams(0,-2,1));
        // The draft is stored per chat under "draft:" plus the chat id, and the cursor is placed
        // at its end.
        message.setText(getPreferences(MODE_PRIVATE).getString("draft:"+chat,""));message.setSelection(message.length());
        // Returns false so the EditText still gets the touch and opens the keyboard after the
        // emoji panel hides.
        message.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View ignored,MotionEvent event){
            if(event.getAction()==MotionEvent.ACTION_DOWN)hideEmoji();return false;}});
        composer.addView(Ui.icon(this,"ib_attach",muted,"Allega",new View.OnClickListener(){public void onClick(View c){attachmentMenu();}}),new LinearLayout.LayoutParams(dp(34),dp(44)));
        composer.addView(Ui.icon(this,"ic_camera",muted,"Fotocamera",new View.OnClickListener(){public void onClick(View c){launchCamera(false);}}),new LinearLayout.LayoutParams(dp(36),dp(44)));
        // One button does two things: it sends when the text is not blank, and otherwise starts
        // audio recording for this chat.
        sendAction=Ui.fab(this,"input_mic_white","Registra audio",new View.OnClickListener(){public void onClick(View c){
            if(message.getText().toString().trim().length()>0)send(); else recordFor(currentChat);}});
        LinearLayout.LayoutParams sendParams=new LinearLayout.LayoutParams(dp(48),dp(48));sendParams.leftMargin=dp(4);
        composerBar.addView(sendAction,sendParams); body.addView(composerBar); emojiPanel=null;
        message.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){
            if(emojiChanging)return;emojiChanging=true;EmojiAssets.apply(MainActivity.this,s,dp(20));emojiChanging=false;}
            public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){
            // The icon and accessibility label follow the text on every change, switching between
            // send and microphone.
            boolean has=s.toString().trim().length()>0;sendAction.setContentDescription(L.tr(MainActivity.this,has?"Invia":"Registra audio"));
            if(sendAction instanceof ImageView)((ImageView)sendAction).setImageResource(Ui.drawable(MainActivity.this,has?"input_send":"input_mic_white"));}});
        EmojiAssets.apply(this,message.getText(),dp(20));
        if(message.getText().toString().trim().length()>0&&sendAction instanceof ImageView)((ImageView)sendAction).setImageResource(Ui.drawable(this,"input_send"));
        // Starts on the last message; setSelection needs a position of at least 0 even for an
        // empty chat.
        list.setSelection(Math.max(0,messages.length()-1));
        screenStage.present(body, old, false, tabDuration());
        refresh();
    }
    /**
     * Also stores empty text, which replaces an older draft for that chat.
     */
    private void saveDraft(){if(currentChat.length()>0&&message!=null)getPreferences(MODE_PRIVATE).edit().putString("draft:"+currentChat,message.getText().toString()).apply();}
    private void hideEmoji(){if(emojiPanel!=null)emojiPanel.setVisibility(View.GONE);}
    /**
     * If the panel is showing, it hides it and brings the keyboard back on the composer. Otherwise
     * it hides the keyboard and shows the panel, creating it on first use as a 245dp row below the
     * composer.
     */
    private void toggleEmoji(){if(message==null)return;if(emojiPanel!=null&&emojiPanel.getVisibility()==View.VISIBLE){hideEmoji();message.requestFocus();
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(message,0);return;}
        hideKeyboard();if(emojiPanel==null){emojiPanel=new EmojiAssets.Panel(this,message);body.addView(emojiPanel,new LinearLayout.LayoutParams(-1,dp(245)));}
        emojiPanel.setVisibility(View.VISIBLE);}
    /**
     * True only for a message with no quote, no photo/audio/video flag and no media prefix in its
     * text. These go through the recyclable text row; null gives false.
     */
    private boolean plainMessage(JSONObject message){
        return message!=null&&!(message.optJSONObject("quote")!=null&&message.optJSONObject("quote").optString("id").length()>0)
            &&!message.optBoolean("photo")&&!message.optBoolean("audio")&&!message.optBoolean("video")
            &&!message.optString("text").startsWith("[Foto]")&&!message.optString("text").startsWith("[Audio]")&&!message.optString("text").startsWith("[Video]");
    }
    private static final class TextMessageRow{LinearLayout root,day,row,bubble;TextView sender,text,edited,time,label,notice;ReceiptView receipt;}
    /**
     * Builds or rebinds a plain text message. Alignment, padding, bubble color and the receipt
     * view are fixed when the row is created. This is why getItemViewType keeps own messages (type
     * 1) apart from others (type 0), so a recycled row never comes back for the wrong side.
     */
    private View textMessage(final JSONObject m, JSONObject previous, String chat, View convertView){
        boolean mine=m.optBoolean("mine");TextMessageRow row=convertView!=null&&convertView.getTag() instanceof TextMessageRow?(TextMessageRow)convertView.getTag():null;
        if(row==null){row=new TextMessageRow();row.root=column();row.day=new LinearLayout(this);row.day.setGravity(Gravity.CENTER);row.day.setPadding(0,dp(10),0,dp(7));
            row.label=rawText("",11);row.label.setTextColor(0xff4c5b63);row.label.setPadding(dp(12),dp(5),dp(12),dp(5));background(row.label,0xffdceaf1,7);
            row.day.addView(row.label,new LinearLayout.LayoutParams(-2,-2));row.root.addView(row.day);
            row.notice=rawText("I messaggi sono crittografati end-to-end. Nessuno al di fuori di questa chat può leggerne o ascoltarne il contenuto.",12);row.notice.setGravity(Gravity.CENTER);row.notice.setTextColor(0xff59636b);row.notice.setPadding(dp(12),dp(8),dp(12),dp(8));background(row.notice,0xfffff4c4,7);
            LinearLayout.LayoutParams n=new LinearLayout.LayoutParams(-1,-2);n.setMargins(dp(24),0,dp(24),dp(12));row.root.addView(row.notice,n);
            row.row=new LinearLayout(this);row.row.setGravity(mine?Gravity.RIGHT:Gravity.LEFT);row.row.setPadding(dp(mine?35:5),dp(3),dp(mine?5:35),dp(3));
            row.bubble=column();background(row.bubble,mine?0xffe7ffdb:Color.WHITE,11);row.bubble.setPadding(dp(8),dp(5),dp(8),dp(3));
            row.row.addView(row.bubble,new LinearLayout.LayoutParams(-2,-2));row.root.addView(row.row);
            row.sender=rawText("",12);row.sender.setTextColor(accent);row.sender.setPadding(0,0,0,dp(4));row.bubble.addView(row.sender);
            // fontIndex 0 gives 14sp, 2 gives 19sp, and any other value, including the default 1,
            // gives 16sp.
            row.text=rawText("",getSharedPreferences("appearance",MODE_PRIVATE).getInt("fontIndex",1)==0?14:getSharedPreferences("appearance",MODE_PRIVATE).getInt("fontIndex",1)==2?19:16);
            row.text.setPadding(dp(2),dp(2),dp(3),dp(3));row.text.setMaxWidth(dp(260));row.text.setAutoLinkMask(Linkify.WEB_URLS);row.bubble.addView(row.text);
            LinearLayout foot=new LinearLayout(this);foot.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);row.edited=text("Modificato",10);row.edited.setTextColor(muted);row.edited.setPadding(dp(4),dp(2),dp(4),0);foot.addView(row.edited);
            row.time=rawText("",10);row.time.setTextColor(muted);row.time.setPadding(dp(12),dp(2),dp(4),0);foot.addView(row.time);if(mine){row.receipt=new ReceiptView(this,0);foot.addView(row.receipt,new LinearLayout.LayoutParams(-2,-2));}
            row.bubble.addView(foot);row.root.setTag(row);
        }
        // The encryption notice sits only above the first message of the list.
        row.notice.setVisibility(previous==null?View.VISIBLE:View.GONE);
        // ts is in seconds. A day label appears when ts is positive and the message is the first,
        // or falls on a different day than the one before.
        boolean day=m.optLong("ts")>0&&(previous==null||!MessageDates.sameDay(m.optLong("ts")*1000,previous.optLong("ts")*1000));
        row.day.setVisibility(day?View.VISIBLE:View.GONE);if(day)row.label.setText(dayLabel(m.optLong("ts")));
        // Sender names appear only on incoming messages in chats whose id ends with "@g.us".
        boolean groupSender=!mine&&chat.endsWith("@g.us");row.sender.setVisibility(groupSender?View.VISIBLE:View.GONE);
        if(groupSender)row.sender.setText(cleanName(m.optString("senderName",m.optString("sender"))));
        row.text.setTextSize(getSharedPreferences("appearance",MODE_PRIVATE).getInt("fontIndex",1)==0?14:getSharedPreferences("appearance",MODE_PRIVATE).getInt("fontIndex",1)==2?19:16);
        row.text.setText(EmojiAssets.render(this,L.media(this,m.optString("text")),dp(20)));
        row.edited.setVisibility(m.optBoolean("edited")?View.VISIBLE:View.GONE);row.time.setText(clock(m.optLong("ts")));
        // The tag is "receipt:" plus the message id; updateMessages finds it with findViewWithTag
        // to change ticks without rebuilding the row.
        if(row.receipt!=null){row.receipt.setTag("receipt:"+m.optString("id"));row.receipt.setState(m.optInt("delivery"));}
        View.OnLongClickListener action=new View.OnLongClickListener(){public boolean onLongClick(View c){messageActions(m);return true;}};
        row.row.setOnLongClickListener(action);row.bubble.setOnLongClickListener(action);row.text.setOnLongClickListener(action);return row.root;
    }
    /**
     * chatID is fixed when the adapter is built; items is replaced by updateMessages on each
     * change.
     */
    private class MessageAdapter extends BaseAdapter{final String chatID;JSONArray items;MessageAdapter(String chatID,JSONArray initial){this.chatID=chatID;this.items=initial;}
        public int getCount(){return items.length();}public Object getItem(int p){return items.optJSONObject(p);}
        public long getItemId(int p){JSONObject m=items.optJSONObject(p);return m==null?p:stableID(m.optString("id"));}
        /**
         * Three view types: 0 for plain incoming, 1 for plain own, 2 for any rich message. Rich
         * rows are always built fresh.
         */
        public boolean hasStableIds(){return true;}public int getItemViewType(int p){JSONObject m=items.optJSONObject(p);return plainMessage(m)?(m.optBoolean("mine")?1:0):2;}public int getViewTypeCount(){return 3;}
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject m = items.optJSONObject(position); final String chat=chatID;
            // For position 0, optJSONObject(-1) returns null, which textMessage reads as "no
            // previous message".
            if(plainMessage(m))return textMessage(m,items.optJSONObject(position-1),chat,convertView);
            final View.OnLongClickListener action=new View.OnLongClickListener(){public boolean onLongClick(View view){messageActions(m);return true;}};
            boolean mine = m.optBoolean("mine"); LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT); row.setPadding(dp(mine?35:5), dp(3), dp(mine?5:35), dp(3));
            LinearLayout bubble = column(); background(bubble, mine ? 0xffe7ffdb : Color.WHITE, 11);
            bubble.setPadding(dp(8), dp(5), dp(8), dp(3)); row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
            bubble.setOnLongClickListener(action);row.setOnLongClickListener(action);
            // Same group-sender rule as the plain row, using senderName and falling back to
            // sender.
            if(!mine&&chat.endsWith("@g.us")){TextView sender=rawText(cleanName(m.optString("senderName",m.optString("sender"))),12);sender.setTextColor(accent);sender.setPadding(0,0,0,dp(4));bubble.addView(sender);}
            final JSONObject quote=m.optJSONObject("quote");
            // A quote with an id shows its author ("Tu" for own messages) and up to three lines of
            // text. Tapping it scrolls to the quoted message if it is loaded.
            if(quote!=null&&quote.optString("id").length()>0){LinearLayout q=column();background(q,0xffe4edE7,5);TextView qs=rawText(quote.optBoolean("mine")?L.tr(MainActivity.this,"Tu"):cleanName(quote.optString("name",quote.optString("sender"))),12);qs.setTextColor(accent);q.addView(qs);TextView qt=rawText(L.media(MainActivity.this,quote.optString("text")),13);qt.setMaxLines(3);qt.setMaxWidth(dp(240));q.addView(qt);q.setOnClickListener(new View.OnClickListener(){public void onClick(View c){jumpToMessage(quote.optString("id"));}});q.setOnLongClickListener(action);bubble.addView(q);}
            // When the video flag is set, tapping closes any playing audio or video and streams
            // /video. A bare "[Video]" text asks the engine for history instead. The prefix is
            // removed from the text either way.
            String t = m.optString("text"); if(m.optBoolean("video")||t.startsWith("[Video]")){final String id=m.optString("id");Button video=button("▶ "+L.tr(MainActivity.this,"Video"),new View.OnClickListener(){public void onClick(View v){if(m.optBoolean("video")){if(voicePlayer!=null)voicePlayer.close();if(videoPlayer!=null)videoPlayer.close();videoPlayer=new VideoPlayer(MainActivity.this);videoPlayer.open("/video?chat="+enc(chat)+"&id="+enc(id));}else historyPhoto(chat,id);}});video.setOnLongClickListener(action);bubble.addView(video,new LinearLayout.LayoutParams(dp(220),dp(48)));t=t.replaceFirst("^\\[Video\\]\\s*","");} boolean knownPhoto = m.optBoolean("photo")||t.startsWith("[Foto]");
            // The label under the image stays visible until a thumbnail arrives. Thumbnails load
            // only for messages with the photo flag; the others offer a history request on tap.
            if (knownPhoto) { final String id = m.optString("id"); FrameLayout cell = new FrameLayout(MainActivity.this); TextView label = text(m.optBoolean("photo") ? "Tocca per aprire la foto" : "Tocca per recuperare la foto", 14); label.setTextColor(muted); label.setGravity(Gravity.CENTER); cell.addView(label, new FrameLayout.LayoutParams(-1,-1)); ImageView image=new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); cell.addView(image, new FrameLayout.LayoutParams(-1,-1)); bubble.addView(cell, new LinearLayout.LayoutParams(dp(210),dp(150)));if(m.optBoolean("photo"))loadThumbnail(image,photoPath("thumb",chat,id));
                cell.setOnLongClickListener(action);
                cell.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(m.optBoolean("photo"))openPhoto(chat,id); else historyPhoto(chat,id);}});
                t=t.replaceFirst("^\\[Foto\\]\\s*","");
            }
            // When the audio flag is set, the clip plays through a new VoicePlayer after other
            // players close. A text-only "[Audio]" posts a /history request for the message.
            if(m.optBoolean("audio")||t.startsWith("[Audio]")){final String id=m.optString("id");Button audio=button("▶ "+L.tr(MainActivity.this,"Messaggio vocale"),new View.OnClickListener(){public void onClick(View v){
                if(m.optBoolean("audio")){if(videoPlayer!=null)videoPlayer.close();if(voicePlayer!=null)voicePlayer.close();voicePlayer=new VoicePlayer(MainActivity.this);voicePlayer.open("/audio?chat="+enc(chat)+"&id="+enc(id));return;}
                try{JSONObject r=new JSONObject();r.put("chat",chat);r.put("id",id);toast("Richiesta inviata. Attendi qualche secondo e riprova.");
                request("/history",r,new Result(){public void done(String b,String e){if(e!=null)toast(e);}});}catch(Exception e){toast(e.toString());}}});audio.setOnLongClickListener(action);
                bubble.addView(audio,new LinearLayout.LayoutParams(dp(220),dp(48)));t=t.replaceFirst("^\\[Audio\\]\\s*","");}
            // Whatever text is left after removing media prefixes becomes the body, with emoji and
            // web links.
            if(t.length()>0){TextView body=rawText("",16);body.setText(EmojiAssets.render(MainActivity.this,L.media(MainActivity.this,t),dp(20)));body.setPadding(dp(2),dp(2),dp(3),dp(3));body.setMaxWidth(dp(260));body.setAutoLinkMask(Linkify.WEB_URLS);body.setOnLongClickListener(action);bubble.addView(body);}
            LinearLayout foot = new LinearLayout(MainActivity.this); foot.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); TextView time = text(clock(m.optLong("ts")), 10); time.setTextColor(muted); time.setPadding(dp(12),dp(2),dp(4),0);
            if(m.optBoolean("edited")){TextView edited=text("Modificato",10);edited.setTextColor(muted);edited.setPadding(dp(4),dp(2),dp(4),0);foot.addView(edited);}
            foot.addView(time); if(mine){ReceiptView receipt=new ReceiptView(MainActivity.this,m.optInt("delivery"));receipt.setTag("receipt:"+m.optString("id"));foot.addView(receipt,new LinearLayout.LayoutParams(-2,-2));}
            // A day label here wraps the row in an extra column, so rich rows differ in shape from
            // the recycled plain rows.
            bubble.addView(foot); long ts=m.optLong("ts"); JSONObject old=position>0?items.optJSONObject(position-1):null;
            if(ts>0&&(old==null||!MessageDates.sameDay(1000L*ts,old.optLong("ts")*1000L))){LinearLayout wrap=column();LinearLayout holder=new LinearLayout(MainActivity.this);holder.setGravity(Gravity.CENTER);holder.setPadding(0,dp(10),0,dp(7));TextView day=rawText(dayLabel(ts),11);day.setTextColor(0xff4c5b63);day.setPadding(dp(12),dp(5),dp(12),dp(5));background(day,0xffdceaf1,7);holder.addView(day,new LinearLayout.LayoutParams(-2,-2));wrap.addView(holder);wrap.addView(row);return wrap;}return row;
        }
    }
    /**
     * No new attachment while an upload runs. The chat is captured when the menu opens, so the
     * choice goes to that chat even if the screen changes.
     */
    private void attachmentMenu(){if(uploading){toast("Invio in corso...");return;}final String chat=currentChat;
        new AlertDialog.Builder(this).setItems(L.list(this,new String[]{"Invia foto","Registra audio"}),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){
            // Request code 501 is the gallery pick, handled in onActivityResult; the second item
            // goes through the audio permission check.
            attachmentChat=chat;if(which==0){try{Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);gallery.setType("image/*");gallery.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(Intent.createChooser(gallery,L.tr(MainActivity.this,"Invia foto")),501);}catch(Exception e){toast("Galleria non disponibile");}}else recordAudio();
        }}).show();
    }
    /**
     * On API 23+ without microphone permission, it asks with code 502 and records from
     * onRequestPermissionsResult once granted.
     */
    private void recordAudio(){if(Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},502);return;}
        attachments.record(attachmentChat);
    }
    /**
     * Code 504 is the camera permission, which opens NativeCamera with 503. Code 502 is the
     * microphone, which starts recording for attachmentChat.
     */
    public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);
        if(code==504&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){startActivityForResult(new Intent(this,NativeCamera.class),503);}
        else if(code==502&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)attachments.record(attachmentChat);}
    /**
     * A 503 result carries a "kind" extra: "video" sends a video, anything else a photo. A 501
     * gallery result is sent only when a target chat is set.
     */
    protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);
        if(request==503&&result==RESULT_OK&&data!=null&&data.getData()!=null){if("video".equals(data.getStringExtra("kind")))attachments.video(attachmentChat,data.getData());else attachments.photo(attachmentChat,data.getData());}
        else if(request==501&&result==RESULT_OK&&data!=null&&data.getData()!=null&&attachmentChat.length()>0)attachments.photo(attachmentChat,data.getData());}
    /**
     * A status photo targets "status@broadcast". With no chat open and no status target, the
     * contact picker opens instead of the camera.
     */
    void launchCamera(boolean status){
        attachmentChat=status?"status@broadcast":currentChat;if(attachmentChat.length()==0){screens.contacts(false);return;}
        if(Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},504);return;}
        startActivityForResult(new Intent(this,NativeCamera.class),503);
    }
    void choosePhoto(String chatID){this.attachmentChat=chatID;try{Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);gallery.setType("image/*");gallery.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(gallery,501);}catch(Exception e){toast("Galleria non disponibile");}}
    void recordFor(String chatID){this.attachmentChat=chatID;recordAudio();}
    void openImage(String chatID,String messageID){openPhoto(chatID,messageID);}void fillAvatar(ImageView image,String chatID){loadThumbnail(image,avatarPath(chatID));}
    /**
     * Reapplies the wallpaper and font size to an open conversation by redrawing all rows.
     */
    void refreshAppearance(){if(list!=null&&currentChat.length()>0){int color=getSharedPreferences("appearance",MODE_PRIVATE).getInt("wallpaper",0);if(color==0)list.setBackgroundDrawable(new ClassicWallpaper(this));else list.setBackgroundColor(color);if(messageAdapter!=null)messageAdapter.notifyDataSetChanged();}}
    void sendAttachment(final String chat,final File file,final String kind,final int seconds){this.sendAttachment(chat,file,kind,seconds,"","");}
    /**
     * Uploads one file as a raw POST body. The reply id is taken only if the current reply belongs
     * to this chat. While another upload runs, the new file is deleted and a notice shown.
     */
    void sendAttachment(final String chat,final File file,final String kind,final int seconds,final String caption,final String filename){
        final String reply=replyChat.equals(chat)?replyID:"";
        if(file==null)return;if(uploading){file.delete();toast("Invio in corso...");return;}uploading=true;toast("Invio in corso...");
        new AsyncTask<Void,Void,String>(){                protected String doInBackground(Void...ignored){
            // Empty files and files over 16 MiB (16,777,216 bytes) are refused before connecting.
            HttpURLConnection connection=null;try{long size=file.length();if(size<=0||size>16L*1024*1024)throw new IOException(L.tr(MainActivity.this,"File troppo grande"));
                // The target chat string chooses the endpoint. "selfPhoto:" goes to
                // /profile-photo. "groupPhoto:" goes to /group-photo with the id after its
                // 11-character prefix. Everything else goes to /send-media with kind, seconds,
                // caption, filename and reply as query values.
                connection=connection(chat.startsWith("selfPhoto:")?"/profile-photo":(chat.startsWith("groupPhoto:")?"/group-photo?chat="+enc(chat.substring(11)):"/send-media?chat="+enc(chat)+"&kind="+kind+"&seconds="+seconds+"&caption="+enc(caption)+"&filename="+enc(filename)+"&replyTo="+enc(reply)));
                connection.setReadTimeout(180000);connection.setRequestMethod("POST");connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",kind.equals("photo")?"image/jpeg":(kind.equals("video")?"video/mp4":"audio/mp4"));
                // The size limit keeps the length within int range for fixed-length streaming.
                connection.setFixedLengthStreamingMode((int)size);OutputStream output=connection.getOutputStream();InputStream input=new FileInputStream(file);
                try{byte[] buffer=new byte[16*1024];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);}finally{input.close();output.close();}
                // For an error status, up to about 8 KiB of the error body is read. A JSON "error"
                // field is preferred, then the raw body, then "HTTP" plus the code.
                int code=connection.getResponseCode();if(code>=400){InputStream error=connection.getErrorStream();ByteArrayOutputStream result=new ByteArrayOutputStream();if(error!=null){byte[] buffer=new byte[1024];int read;while((read=error.read(buffer))>0&&result.size()<8192)result.write(buffer,0,read);error.close();}
                    String message=result.toString("UTF-8");try{message=new JSONObject(message).optString("error",message);}catch(Exception ignoredError){}throw new IOException(message.length()>0?message:"HTTP "+code);}
                InputStream response=connection.getInputStream();if(response!=null)response.close();return null;}catch(Exception e){return e.getMessage();}
            finally{disconnect(connection);file.delete();}
        }protected void onPostExecute(String error){uploading=false;if(destroyed)return;if(error!=null)toast(error);else{toast("Inviato");if(replyChat.equals(chat)&&replyID.equals(reply))clearReply();lastMessages="";refresh();if(chat.startsWith("selfPhoto:")){refreshGroupPhoto();}if(chat.startsWith("groupPhoto:")){refreshGroupPhoto();groups.open(chat.substring(11));}}}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Asks for confirmation, then posts /delete-chat. On success it clears the chat's
     * notifications and all cached bitmaps, drops the chat from chatCache and cached messages,
     * then leaves the chat or reloads the list.
     */
    private void deleteChat(final String jid){if(jid.length()==0)return;
        new AlertDialog.Builder(this).setTitle(L.tr(this,"Elimina chat"))
            .setMessage(L.tr(this,"Eliminare la chat da questo dispositivo? Sul telefono principale resterà disponibile."))
            .setPositiveButton(L.tr(this,"Elimina"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){
                try{JSONObject request=new JSONObject();request.put("chat",jid);request(
                "/delete-chat",request,new Result(){public void done(String b,String e){if(e!=null){toast(e);return;}
                    MessageNotifications.cancelChat(MainActivity.this,jid);bitmaps.evictAll();
                    JSONArray kept=new JSONArray();for(int i=0;i<chatCache.length();i++){JSONObject v=chatCache.optJSONObject(i);if(v!=null&&!jid.equals(v.optString("jid")))kept.put(v);}chatCache=kept;
                    if(jid.equals(cachedMessageChat)){cachedMessageChat="";cachedMessages=new JSONArray();}
                    if(currentChat.equals(jid))backToDirectory();else if(currentChat.length()==0){lastChats="";refresh();}}});}catch(Exception e){toast(e.toString());}
            }}).setNegativeButton(L.tr(this,"Annulla"),null).show();}
    void groupInfoUpdated(String chatID,String name){if(currentChat.equals(chatID))title.setText(name);}
    /**
     * A new avatarGeneration changes every avatar path, so old cache keys no longer match and each
     * avatar is fetched again.
     */
    void refreshGroupPhoto(){avatarGeneration=System.currentTimeMillis();bitmaps.evictAll();retryAvatars();}

    void pickGroupPhoto(String chatID){attachmentChat="groupPhoto:"+chatID;try{Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);gallery.setType("image/*");gallery.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(gallery,501);}catch(Exception e){toast("Galleria non disponibile");}}
    private void clearReply(){replyID="";replyChat="";if(replyBar!=null)replyBar.setVisibility(View.GONE);}
    /**
     * Editing is offered only for the user's own messages with no media flag and none of the
     * listed text prefixes. Choosing reply stores the message id and chat, shows its text in the
     * reply bar and focuses the composer.
     */
    private void messageActions(final JSONObject m){
        boolean editable=m.optBoolean("mine")&&!m.optBoolean("photo")&&!m.optBoolean("audio")&&!m.optBoolean("video")&&!m.optString("text").startsWith("[Foto]")&&!m.optString("text").startsWith("[Audio]")&&!m.optString("text").startsWith("[Video]")&&!m.optString("text").startsWith("[Documento]")&&!m.optString("text").startsWith("[Sticker]")&&!m.optString("text").startsWith("[Contenuto visualizzabile una volta]");
        new AlertDialog.Builder(this).setItems(L.list(this,editable?new String[]{"Rispondi","Modifica messaggio"}:new String[]{"Rispondi"}),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){
            if(which==0){replyID=m.optString("id");replyChat=currentChat;replyText.setText(L.media(MainActivity.this,m.optString("text")));replyBar.setVisibility(View.VISIBLE);message.requestFocus();}else editDialog(m);
        }}).show();
    }
    /**
     * The chat is captured when the dialog opens and the text is capped at 12,000 chars. After a
     * successful /edit the conversation is forced to reload.
     */
    private void editDialog(final JSONObject m){final String chat=currentChat;final EditText input=new EditText(this);input.setText(m.optString("text"));input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
        new AlertDialog.Builder(this).setTitle(L.tr(this,"Modifica messaggio")).setView(input).setPositiveButton(L.tr(this,"Conferma"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){
            try{JSONObject r=new JSONObject();r.put("chat",chat);r.put("id",m.optString("id"));r.put("text",input.getText().toString());request("/edit",r,new Result(){public void done(String b,String e){if(e!=null)toast(e);else{lastMessages="";refresh();}}});}catch(Exception e){toast(e.toString());}
        }}).setNegativeButton(L.tr(this,"Annulla"),null).show();
    }

    /**
     * Searches only the messages already loaded; an older quoted message gives a notice instead.
     */
    private void jumpToMessage(String quotedID){for(int i=0;i<messages.length();i++){JSONObject m=messages.optJSONObject(i);if(m!=null&&quotedID.equals(m.optString("id"))){list.smoothScrollToPosition(i);return;}}toast("Messaggio citato non presente nella cronologia caricata");}
    /**
     * Only one /activity request is in flight at a time. Each call records the wanted state and
     * bumps the revision; a call made during a request is sent when that request returns.
     */
    private void signalActivity(boolean active){activityWanted=active;activityRevision++;if(!activitySending&&!destroyed)sendActivitySignal();}
    private void sendActivitySignal(){
        try{activitySending=true;activitySubmitted=activityWanted;final long submitted=activityRevision;JSONObject request=new JSONObject();request.put("active",activityWanted);
            // If the revision moved while the request was out, the latest wanted value is sent.
            // For example, "true" goes out at revision 1, "false" is asked at revision 2, and the
            // reply triggers a send of "false".
            request("/activity",request,new Result(){public void done(String body,String error){activitySending=false;
                if(submitted!=activityRevision&&!destroyed)sendActivitySignal();}});
        }catch(Exception ignored){activitySending=false;}
    }
    /**
     * Signals "active" at most every 30 s. For one-to-one chats it also renews a presence
     * subscription every 60 s with a POST, and polls presence every 6 s with a GET. Groups and the
     * home screen skip both.
     */
    private void syncPresence(){
        long now=System.currentTimeMillis();if(now-lastActiveSignal>30000){lastActiveSignal=now;signalActivity(true);}
        if(currentChat.length()==0||currentChat.endsWith("@g.us"))return;final String chat=currentChat;
        // A failed subscription sets the timer back 45 s, so it is retried about 15 s later rather
        // than after a full minute.
        if(now-lastSubscription>60000){lastSubscription=now;request("/presence?chat="+enc(chat),new JSONObject(),new Result(){public void done(String ignored,String error){if(error!=null)lastSubscription=System.currentTimeMillis()-45000;}});}
        if(now-lastPresencePoll<6000)return;lastPresencePoll=now;request("/presence?chat="+enc(chat),null,new Result(){public void done(String body,String error){
            if(!resumed||!currentChat.equals(chat)||presenceText==null)return;String text="";
            // Shows "Online", or "last seen" with a day label and time, where lastSeen is in
            // seconds. A failed or empty answer hides the line.
            if(error==null)try{JSONObject p=new JSONObject(body);if(p.optBoolean("online"))text=L.tr(MainActivity.this,"Online");else if(p.optLong("lastSeen")>0){long seen=p.optLong("lastSeen");text=L.tr(MainActivity.this,"Ultimo accesso")+" "+dayLabel(seen)+" · "+clock(seen);}}catch(Exception ignored){}
            presenceText.setText(text);presenceText.setVisibility(text.length()==0?View.GONE:View.VISIBLE);}});
    }
    /**
     * One send at a time; blank text is ignored, and the reply id goes along only if it belongs to
     * this chat.
     */
    private void send() { if(sending)return; final String chat=currentChat, text=message.getText().toString(); if(text.trim().length()==0)return;
        try { JSONObject r=new JSONObject(); r.put("chat",chat); r.put("text",text); if(replyChat.equals(chat)&&replyID.length()>0)r.put("replyTo",replyID);final String reply=replyID;
            // The composer is cleared only if the same chat is open with the same text. Anything
            // typed while sending stays.
            sending=true; request("/send",r,new Result(){public void done(String b,String e){sending=false;if(e!=null)toast(e); else {if(currentChat.equals(chat)&&message!=null&&message.getText().toString().equals(text)){message.setText(L.tr(MainActivity.this,""));if(replyID.equals(reply))clearReply();}refresh();}}});
        } catch(Exception e){sending=false;toast(e.toString());}
    }
    /**
     * Asks the engine to fetch one message's media from the main phone. The result only arrives on
     * a later refresh, so the user is told to wait and retry.
     */
    private void historyPhoto(String chat, String id) { try { JSONObject r=new JSONObject(); r.put("chat",chat); r.put("id",id); toast("Recupero della foto dal telefono principale..."); request("/history", r, new Result(){ public void done(String b,String e){toast(e==null?"Richiesta inviata. Attendi qualche secondo e riprova.":e);} }); } catch(Exception e){toast(e.toString());}}
    private void history() { if(currentChat.length()==0)return; try { JSONObject r=new JSONObject(); r.put("chat",currentChat); toast("Richiesta foto e messaggi recenti..."); request("/history",r,new Result(){public void done(String b,String e){toast(e==null?"Richiesta inviata. Tieni connesso il telefono principale e attendi.":e);}});}catch(Exception e){toast(e.toString());}}
    /**
     * Port 0 means the engine never reported a port, so no connection is tried. Connections get a
     * 2.5 s connect timeout, a default 70 s read timeout and the stored bearer token.
     */
    private HttpURLConnection connection(String path) throws Exception {
        SharedPreferences engine=getSharedPreferences("engine", MODE_PRIVATE); int port=engine.getInt("port",0); if(port==0)throw new java.io.IOException("Avvia la connessione dal menu ⋮");
        HttpURLConnection c=(HttpURLConnection)new URL("http://127.0.0.1:"+port+path).openConnection(); c.setConnectTimeout(2500); c.setReadTimeout(70000);
        // /activity is neither tracked nor refused after destroy, so the final inactive signal
        // sent from onDestroy can still go out. Any other path opened after destroy is closed and
        // fails.
        c.setRequestProperty("Authorization","Bearer "+engine.getString("token","")); if(!path.equals("/activity"))connections.add(c); if(destroyed&&!path.equals("/activity")){disconnect(c);throw new java.io.IOException("Attività chiusa");}return c;
    }
    interface Result { void done(String body,String error); }
    /**
     * Runs one engine call as an AsyncTask, a POST with a JSON body when requestBody is set and a
     * GET otherwise. The executor and read timeout come from RequestPools. Exactly one of body or
     * error reaches the callback, on the main thread, and not at all once the activity is
     * destroyed or finishing.
     */
    void request(final String path,final JSONObject requestBody,final Result done){
        if(destroyed)return;
        final AsyncTask<Void,Void,String[]> task=new AsyncTask<Void,Void,String[]>(){
            protected String[] doInBackground(Void...ignored){HttpURLConnection c=null;try{c=connection(path);c.setReadTimeout(RequestPools.timeout(path,requestBody!=null));if(requestBody!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");byte[] p=requestBody.toString().getBytes("UTF-8");c.setFixedLengthStreamingMode(p.length);OutputStream o=c.getOutputStream();o.write(p);o.close();}
                // Error statuses read the error stream. Responses over 2,000,000 bytes are
                // refused, and an error body's JSON "error" field becomes the message, or "HTTP"
                // plus the code if it is not JSON.
                int code=c.getResponseCode(); InputStream input=code<400?c.getInputStream():c.getErrorStream(); if(input==null)throw new java.io.IOException("HTTP "+code); ByteArrayOutputStream result=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){result.write(buffer,0,read);if(result.size()>2_000_000)throw new java.io.IOException("Risposta troppo grande");}input.close();String body=result.toString("UTF-8");if(code>=400)try{return new String[]{null,new JSONObject(body).optString("error","HTTP "+code)};}catch(Exception e){throw new java.io.IOException("HTTP "+code);}return new String[]{body,null};
                }catch(Exception e){return new String[]{null,e.getClass().getSimpleName()+": "+e.getMessage()};}finally{disconnect(c);}}
            protected void onPostExecute(String[] result){if(destroyed||isFinishing())return;done.done(result[0],result[1]);}};
        // A full executor rejects the task; the callback then gets a "wait and retry" error
        // through the handler, so callers still see a result.
        try{task.executeOnExecutor(requests.executor(path,requestBody!=null));}
        catch(RejectedExecutionException e){timer.post(new Runnable(){public void run(){
            if(!destroyed&&!isFinishing())done.done(null,"Attendi il completamento delle operazioni e riprova.");}});}
    }
    private void disconnect(HttpURLConnection connection){if(connection==null)return;connections.remove(connection);connection.disconnect();}
    /**
     * Maps engine phase codes to status text. "connected" gives an empty string, which hides the
     * line, and unknown codes read as connecting.
     */
    private String phase(String code){ if(code.equals("connected"))return ""; if(code.equals("awaiting_pair"))return "Pronto"; if(code.equals("connecting"))return "Connessione in corso..."; if(code.equals("disconnected")||code.equals("reconnecting"))return "Riconnessione..."; if(code.equals("paired"))return "Sincronizzazione..."; if(code.equals("connection_error"))return "Connessione non disponibile"; if(code.equals("logged_out"))return "Dispositivo scollegato: riavvia e associa di nuovo"; if(code.equals("client_outdated"))return "Il server richiede una versione più recente dell'app"; if(code.equals("account_restricted"))return "Account temporaneamente limitato dal server"; if(code.equals("session_replaced"))return "Sessione aperta su un altro dispositivo"; return "Connessione..."; }
    /**
     * Two messages match when they have the same number of keys and every key except delivery has
     * the same string value, so only a delivery change counts as equal.
     */
    private boolean sameMessageContent(JSONObject previous, JSONObject incoming){
        if(previous==null||incoming==null||previous.length()!=incoming.length())return false;
        Iterator<String> keys=previous.keys();
        while(keys.hasNext()){String key=keys.next(); if(key.equals("delivery"))continue;
            if(!String.valueOf(previous.opt(key)).equals(String.valueOf(incoming.opt(key))))return false;}
        return true;
    }
    /**
     * Applies a new message list. It keeps the reading position, follows the bottom for new
     * messages, and patches only the ticks when nothing else changed. Identical JSON is skipped.
     */
    private void updateMessages(String value) throws JSONException {
        if(value.equals(lastMessages))return; JSONArray next=new JSONArray(value);
        // A status-only update needs a previous list of the same length in which every message
        // matches apart from delivery.
        boolean statusOnly=lastMessages.length()>0&&next.length()==messages.length();
        for(int i=0;statusOnly&&i<next.length();i++)if(!sameMessageContent(messages.optJSONObject(i),next.optJSONObject(i)))statusOnly=false;
        // Status-only updates patch the visible receipt views instead of rebuilding rows.
        if(!statusOnly&&listScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            pendingRefreshValue=value;return;}pendingRefreshValue=null;
        // The first visible message's id and its top offset are saved before the data changes, so
        // the same message can be put back at the same height.
        int index = list.getFirstVisiblePosition(); View row = list.getChildAt(0); int offset = row == null ? list.getPaddingTop() : row.getTop();
        JSONObject first = messages.optJSONObject(index);
        JSONObject previous=messages.optJSONObject(messages.length()-1);
        String anchor = first == null ? "" : first.optString("id");
        // The first load, or a list that was empty, always ends scrolled to the newest message.
        boolean initialLoad=messageFirstLoad||messages.length()==0;
        // The view counts as at the bottom when the last message is visible and its bottom is
        // within 6dp of the list's lower padding edge.
        boolean atBottom=initialLoad||(list.getLastVisiblePosition()>=messages.length()-1&&
            (list.getChildCount()==0||list.getChildAt(list.getChildCount()-1).getBottom()<=list.getHeight()-list.getPaddingBottom()+dp(6)));
        JSONObject latest=next.optJSONObject(next.length()-1);
        // Follow the bottom only when a newer message arrived.
        boolean newMessage=previous!=null&&latest!=null&&!previous.optString("id").equals(latest.optString("id"))
            &&latest.optLong("ts")>=previous.optLong("ts");
        messageFirstLoad=false;
        // Adapter items are replaced even for a status-only update, so rows built later use the
        // new delivery states.
        lastMessages = value; messages = next; cachedMessageChat=currentChat; cachedMessages=next; messageAdapter.items = next;
        // Only the user's own messages have receipts; each one found by its tag gets the new
        // state, with no row rebuilt.
        if(statusOnly){
            for(int i=0;i<next.length();i++){JSONObject item=next.optJSONObject(i);
                if(item==null||!item.optBoolean("mine"))continue;
                View receiptView=list.findViewWithTag("receipt:"+item.optString("id"));
                if(receiptView instanceof ReceiptView)((ReceiptView)receiptView).setState(item.optInt("delivery"));}
            return;}
        messageAdapter.notifyDataSetChanged();
        if(initialLoad){list.setSelection(Math.max(0, next.length() - 1)); return;}
        // The scroll is posted until after the new rows are laid out. It is skipped if the list or
        // adapter was replaced meanwhile, and jumps directly when animations are off.
        if(atBottom&&newMessage){
            final ListView mainList=list; final MessageAdapter mainAdapter=messageAdapter;
            mainList.post(new Runnable(){public void run(){if(list==mainList&&messageAdapter==mainAdapter){
                long duration=tabDuration();int bottom=Math.max(0,mainAdapter.getCount()-1);if(duration==0)mainList.setSelection(bottom);else mainList.smoothScrollToPosition(bottom);}}});return;}
        // The saved message is found again by id and restored at its old offset.
        for(int i = 0; i < next.length(); i++) { JSONObject item = next.optJSONObject(i); if(item!=null&&anchor.equals(item.optString("id"))){ list.setSelectionFromTop(i, offset - list.getPaddingTop()); return; } }
        // If that message is gone, the old index is clamped. For example, index 40 in a list now
        // holding 30 becomes 29.
        list.setSelectionFromTop(Math.min(index, Math.max(0, next.length() - 1)), offset - list.getPaddingTop());
    }
    /**
     * Same skip and defer rules as for messages. The parsed list also replaces the cache for the
     * current mode before the filter runs.
     */
    private void updateDirectory(String value) throws JSONException {if(value.equals(lastChats))return;if(listScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE){pendingRefreshValue=value;return;}pendingRefreshValue=null;lastChats=value;chats=new JSONArray(value);if(contactsMode)contactCache=chats;else chatCache=chats;filterChats();}
    /**
     * Reloads the current list unless there is none, a load is already running, or a home page
     * other than chats is shown.
     */
    private void refresh() { if(list==null||refreshing||(directoryShown&&homeTab!=0))return;
        long now=System.currentTimeMillis();String zone=TimeZone.getDefault().getID()+":"+TimeZone.getDefault().getOffset(now);
        // A new day, or a zone id or offset change such as a daylight-saving shift, clears the
        // last JSON so relative date labels are rebuilt.
        if(lastDateRefresh==0||!MessageDates.sameDay(now,lastDateRefresh)||!zone.equals(lastDateZone)){lastDateRefresh=now;lastDateZone=zone;lastChats="";lastMessages="";}
        refreshing=true;final int generation=refreshGeneration; final String expected=currentChat; final ListView sourceList=list;
        request(expected.length()==0?(contactsMode?"/contacts":"/chats"):"/messages?chat="+enc(expected),null,new Result(){public void done(String b,String e){
            // A result for an older screen or list is ignored. Errors appear in the status line
            // only while the account is connected, and are cleared by the next successful load.
            if(generation!=refreshGeneration)return;refreshing=false;if(sourceList!=list||!resumed)return;if(e!=null){refreshError="Caricamento delle chat non riuscito. Nuovo tentativo in corso...";if(accountConnected){status.setText(L.tr(MainActivity.this,refreshError));status.setVisibility(View.VISIBLE);}return;}refreshError="";if(accountConnected)status.setVisibility(View.GONE);try{if(expected.length()==0)updateDirectory(b);else updateMessages(b);}catch(Exception x){toast("Errore lettura messaggi");}}});
    }
    /**
     * Draws its bitmap as a centered circle through a BitmapShader, scaled to cover the view. The
     * shader is rebuilt only when the bitmap or the view size changes. Without a usable bitmap it
     * draws Ui.placeholder.
     */
    private static final class RoundAvatar extends ImageView{
        Bitmap previous; BitmapShader shader; Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); String initial;
        int sw=0,sh=0;RoundAvatar(Context c,String display){super(c);initial=display;setScaleType(ImageView.ScaleType.CENTER_CROP);}
        protected void onDraw(Canvas canvas){float w=getWidth(),h=getHeight(),radius=Math.min(w,h)/2f;Drawable d=getDrawable();Bitmap b=d instanceof BitmapDrawable?((BitmapDrawable)d).getBitmap():null;
            if(b!=null&&!b.isRecycled()){if(b!=previous||sw!=getWidth()||sh!=getHeight()){previous=b;sw=getWidth();sh=getHeight();shader=new BitmapShader(b,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
                // Cover scaling uses the larger ratio and centers the result. A 200×100 bitmap in
                // a 48×48 view scales by max(0.24, 0.48) = 0.48 to 96×48, shifted left by 24.
                Matrix m=new Matrix();float scale=Math.max(w/b.getWidth(),h/b.getHeight());m.setScale(scale,scale);m.postTranslate((w-b.getWidth()*scale)/2f,(h-b.getHeight()*scale)/2f);shader.setLocalMatrix(m);}
                paint.setShader(shader);canvas.drawCircle(w/2f,h/2f,radius,paint);paint.setShader(null);return;}Ui.placeholder(canvas,w,h,paint);
        }
    }
    private String cleanName(String value) {
        if(value.endsWith("@s.whatsapp.net"))return "+"+value.substring(0,value.indexOf('@'));
        if(value.endsWith("@lid") || value.equals("Contatto WhatsApp"))return L.tr(this,"Contatto WhatsApp");
        return value.equals("Gruppo") ? L.tr(this,"Gruppo") : value;
    }
    /**
     * Timestamps are in seconds; 0 gives an empty string.
     */
    private String clock(long timestamp) { return timestamp==0?"":android.text.format.DateFormat.getTimeFormat(this).format(new java.util.Date(timestamp*1000L)); }
    /**
     * Gives the time for today, a translated "yesterday" label, or a short date; zero and negative
     * timestamps give nothing.
     */
    private String chatDate(long timestamp){if(timestamp<=0)return "";int relative=MessageDates.relativeDay(timestamp*1000L,System.currentTimeMillis());
        if(relative==0)return clock(timestamp);if(relative==-1)return L.tr(this,"Ieri");return android.text.format.DateFormat.getDateFormat(this).format(new java.util.Date(timestamp*1000L));}
    /**
     * Label for the day dividers and last-seen text: today, yesterday, or a medium date.
     */
    private String dayLabel(long timestamp){long millis=timestamp*1000;int relative=MessageDates.relativeDay(millis,System.currentTimeMillis());
        if(relative==0)return L.tr(this,"Oggi");if(relative==-1)return L.tr(this,"Ieri");
        return android.text.format.DateFormat.getMediumDateFormat(this).format(new java.util.Date(millis));}
    void toast(String value) { Toast.makeText(this, L.tr(this,value), Toast.LENGTH_LONG).show(); }
    /**
     * Collects app and system info, the service state, the last avatar error, about 8000 chars of
     * the engine log and camera details. The dialog opens with this text, and the /diagnostics
     * result is appended later to the same view.
     */
    private void diagnostics() { final StringBuilder text=new StringBuilder(L.tr(this,"App 2.0 · Android "+Build.VERSION.RELEASE)+"\nCPU "+Build.CPU_ABI+" / "+Build.CPU_ABI2+"\n"+L.tr(this,"Kernel ")+System.getProperty("os.version")+"\n\n"); text.append(L.tr(this,getSharedPreferences("engine",MODE_PRIVATE).getString("service","Non avviato"))).append(L.tr(this,"\n\n"));
        String avatarError=getPreferences(MODE_PRIVATE).getString("lastAvatarError",""); if(avatarError.length()>0)text.append(L.tr(this,"Ultimo errore profilo sul telefono: ")).append(L.tr(this,avatarError)).append(L.tr(this,"\n\n"));
        // The count is checked before each line, so the log can run one line past 8000 chars; a
        // missing log file is skipped.
        try{BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(new File(getFilesDir(),"local-engine/engine.log")),"UTF-8"));String line;int chars=0;while((line=reader.readLine())!=null&&chars<8000){text.append(L.tr(this,line)).append(L.tr(this,Character.valueOf('\n')));chars+=line.length();}reader.close();}catch(Exception ignored){}
        final String camera=CameraDiagnostics.read(this); text.append("\n\n").append(camera).append("\n\n");
        final TextView view=text(text.toString()+"\nLettura stato del motore...",13); ScrollView scroll=new ScrollView(this); scroll.addView(view);
        // The neutral button copies only the camera section to the clipboard.
        new AlertDialog.Builder(this).setTitle(L.tr(this,"Diagnosi")).setView(scroll).setPositiveButton(L.tr(this,"Chiudi"),null).setNeutralButton(L.tr(this,"Copia fotocamera"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(L.tr(MainActivity.this,"Fotocamera"),camera));}}).show();
        request("/diagnostics",null,new Result(){public void done(String b,String e){if(destroyed)return;if(e!=null){view.append(L.tr(MainActivity.this,"\nMotore precedente o non raggiungibile: "+e));return;}try{JSONObject o=new JSONObject(b);
            view.append(L.tr(MainActivity.this,"\n\nMotore "+o.optString("build")+"\nFoto profilo salvate: "+o.optInt("pictures")+"\nUltimo esito profilo: "+o.optString("profile")+"\nPresence: "+o.optString("presence")+"\nReceipts: "+o.optString("receipt")+"\nStato connessione: "+o.optString("phase")+"\nUltimo errore connessione: "+o.optString("connectionError")+"\nNome account sincronizzato: "+L.tr(MainActivity.this,o.optBoolean("accountReady")?"Sì":"No")+"\nUltimo esito sincronizzazione: "+o.optString("accountSync")+"\nCronologia: "+o.optString("history")+"\nAggiornamento stato online in attesa: "+L.tr(MainActivity.this,o.optBoolean("presencePending")?"Sì":"No")));}catch(Exception x){view.append(L.tr(MainActivity.this,"\nRisposta diagnosi non valida"));}}});
    }
    /**
     * The helpers are created before screen(), which builds the first page through them.
     * Notification extras are handled after the screen exists. FLAG_SECURE marks the window
     * content as secure so it is kept out of screenshots. A fresh start shows the full splash,
     * while a restore uses the saved remaining time, and 0 skips it.
     */
    public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        screens=new NativeScreens(this);EmojiAssets.load(this);groups=new GroupManager(this);attachments=new Attachments(this);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);screen();openNotification(getIntent());
        long splashRemaining=state==null?SPLASH_DURATION_MS:state.getLong("splashRemaining",0);
        if(splashRemaining>0)showSplash(splashRemaining);
    }
    /**
     * The new intent replaces the stored one so later getIntent calls see it, then its extras are
     * handled.
     */
    protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);openNotification(intent);}
    /**
     * Checks three extras in order: all messages, calls, then one chat. key tracks which one
     * matched so only that extra is removed, which stops a later recreation from reopening it.
     */
    private void openNotification(Intent intent){
        if(intent==null)return; String key="notificationMessages";
        boolean messages=intent.getBooleanExtra(key,false), calls=false, chatFound=false;
        if(!messages){key="notificationCalls";calls=intent.getBooleanExtra(key,false);
            if(!calls){key="notificationChat";String chat=intent.getStringExtra(key);if(chat!=null&&chat.length()>0){
                chatFound=true;String chatName=intent.getStringExtra("notificationName");if(chatName==null)chatName=chat;
                code=null;showMessages(chat,chatName);MessageNotifications.cancelChat(this,chat);}}}
        if(messages){homeTab=0;code=null;showDirectory();MessageNotifications.clearSummary(this);}
        else if(calls){homeTab=2;code=null;currentChat="";showDirectory();}
        if(messages||calls||chatFound)intent.removeExtra(key);
    }
    /**
     * Builds the permanent frame: toolbar, status strip and the stage that holds each body. The
     * directory opens if pairing ever succeeded, otherwise the pairing form. The engine service
     * starts unless the user stopped it.
     */
    private void screen() {
        root=column();root.setBackgroundColor(Color.WHITE); setContentView(root);
        mainToolbar=new LinearLayout(this); mainToolbar.setGravity(Gravity.CENTER_VERTICAL); mainToolbar.setPadding(dp(4),0,0,0); mainToolbar.setBackgroundColor(accent);
        backButton=new BackButton(this);backButton.setVisibility(View.GONE);backButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){backToDirectory();}});
        mainToolbar.addView(backButton,new LinearLayout.LayoutParams(dp(32),dp(56))); headerAvatar=new RoundAvatar(this,""); headerAvatar.setVisibility(View.GONE); mainToolbar.addView(headerAvatar,new LinearLayout.LayoutParams(dp(34),dp(34)));
        LinearLayout titles=column();titles.setGravity(Gravity.CENTER_VERTICAL);title = text("WhatsApp", 20); title.setPadding(dp(12),0,0,0); title.setTextColor(Color.WHITE); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); titles.addView(title);
        presenceText=text("",12);presenceText.setTextColor(0xffD5EBE7);presenceText.setPadding(dp(12),0,0,0);presenceText.setVisibility(View.GONE);titles.addView(presenceText);mainToolbar.addView(titles,new LinearLayout.LayoutParams(0,-1,1));
        searchAction=Ui.icon(this,"ic_action_search",Color.WHITE,"Cerca",new View.OnClickListener(){public void onClick(View v){if(search!=null){search.setVisibility(search.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);if(search.getVisibility()==View.VISIBLE){search.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,0);}}}});
        mainToolbar.addView(searchAction,new LinearLayout.LayoutParams(dp(48),dp(48)));
        callAction=Ui.icon(this,"ic_action_call",Color.WHITE,"Chiamata",new View.OnClickListener(){public void onClick(View v){startCall(currentChat,currentName);}});
        mainToolbar.addView(callAction,new LinearLayout.LayoutParams(dp(42),dp(48)));
        View more=Ui.icon(this,"more",Color.WHITE,"Altre opzioni",new View.OnClickListener(){public void onClick(View v){menu();}}); mainToolbar.addView(more,new LinearLayout.LayoutParams(dp(36),dp(48)));
        root.addView(mainToolbar,new LinearLayout.LayoutParams(-1,dp(56)));
        status = text("Connessione...",12);status.setPadding(dp(16),dp(2),dp(16),dp(2));status.setTextColor(0xff4b605b);status.setBackgroundColor(0xffe4f0e9);root.addView(status,new LinearLayout.LayoutParams(-1,-2));
        screenStage=new ScreenStage(this);
        root.addView(screenStage,new LinearLayout.LayoutParams(-1,0,1));
        if(getPreferences(MODE_PRIVATE).getBoolean("pairedOnce",false))showDirectory(); else showPair(); toolbar(false);
        if(!getPreferences(MODE_PRIVATE).getBoolean("stopped",false))startService(new Intent(this,EngineService.class));
    }
    /**
     * Calls are offered only for one-to-one chats, identified by the two individual-id suffixes.
     */
    void startCall(String chatID,String name){if(chatID==null||!(chatID.endsWith("@s.whatsapp.net")||chatID.endsWith("@lid"))){toast("Sono disponibili chiamate tra due contatti");return;}
        startActivity(CallActivity.intent(this,"",chatID,name));}
    /**
     * The search icon shows outside a conversation and the call icon inside one.
     */
    private void toolbar(boolean chatting){searchAction.setVisibility(chatting?View.GONE:View.VISIBLE);callAction.setVisibility(chatting?View.VISIBLE:View.GONE);}
    /**
     * The splash is an overlay above root; it takes touches and focus, and root is blocked from
     * taking focus until it goes.
     */
    private void showSplash(final long milliseconds){
        final FrameLayout splash=new FrameLayout(this); splashView=splash;
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        splash.setBackgroundColor(0xffF8F9FA);
        splash.setClickable(true); splash.setFocusableInTouchMode(true); splash.setContentDescription("WhatsApp");
        ImageView logo=new ImageView(this); logo.setImageResource(Ui.drawable(this,"splash_logo"));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams logoSize=new FrameLayout.LayoutParams(dp(80),dp(80),Gravity.CENTER); splash.addView(logo,logoSize);
        ImageView fromMeta=new ImageView(this); fromMeta.setImageResource(Ui.drawable(this,"splash_from_meta")); fromMeta.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams metaSize=new FrameLayout.LayoutParams(dp(100),dp(48),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        metaSize.bottomMargin=dp(22); splash.addView(fromMeta,metaSize);
        addContentView(splash,new ViewGroup.LayoutParams(-1,-1));
        splash.requestFocus(); hideKeyboard();
        // The dismissal timer starts with the first drawn frame, and only once.
        splash.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            public boolean onPreDraw(){splash.getViewTreeObserver().removeOnPreDrawListener(this);
                if(!destroyed&&splashView==splash){splashDeadline=SystemClock.elapsedRealtime()+milliseconds;
                    timer.postDelayed(dismissSplash,milliseconds);}return true;}});
    }
    /**
     * Can run more than once. Listeners come off before cancel, so the fade's end callback cannot
     * call back into this method. It then restores focus and input mode, and on the pairing form
     * focuses the phone field and opens the keyboard after a post.
     */
    private void removeSplash(){
        timer.removeCallbacks(dismissSplash);
        if(splashAnimation!=null){splashAnimation.removeAllListeners();splashAnimation.cancel();splashAnimation=null;}
        if(splashView!=null&&splashView.getParent() instanceof ViewGroup)((ViewGroup)splashView.getParent()).removeView(splashView);
        splashView=null;splashDeadline=0;if(root!=null)root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if(destroyed)return;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if(resumed&&code!=null&&phone!=null&&phone.isShown()){phone.requestFocus();
            phone.post(new Runnable(){public void run(){if(!destroyed&&resumed&&splashView==null&&phone!=null&&phone.hasFocus())
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(phone,InputMethodManager.SHOW_IMPLICIT);}});}
    }
    /**
     * Saves the splash time left. Before the first frame this is the full duration; while counting
     * down, the rest (a deadline 1200 ms away saves 1200); once fading or gone, 0.
     */
    protected void onSaveInstanceState(Bundle outState){super.onSaveInstanceState(outState);
        outState.putLong("splashRemaining",splashView!=null&&splashAnimation==null
            ?(splashDeadline==0?SPLASH_DURATION_MS:Math.max(0,splashDeadline-SystemClock.elapsedRealtime())):0);}
    /**
     * The popup anchors to the toolbar's last child, the overflow icon. Item ids are indexes into
     * choices, and the only item without its own branch, "Cerca", falls to message search.
     */
    private void menu() {
        PopupMenu menu = new PopupMenu(this, mainToolbar.getChildAt(mainToolbar.getChildCount()-1));
        final String[] choices=currentChat.length()>0?new String[]{"Info contatto","Cerca","Sfondo","Ricarica foto della chat","Elimina chat","Impostazioni"}:new String[]{"Nuovo gruppo","Nuovo messaggio","Contatti","Impostazioni"};
        for(int i=0;i<choices.length;i++)menu.getMenu().add(0,i,i,L.tr(this,choices[i]));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { public boolean onMenuItemClick(MenuItem item) {
            String choice=choices[item.getItemId()];if(choice.equals("Impostazioni"))screens.settings();else if(choice.equals("Nuovo gruppo"))groups.browse();else if(choice.equals("Nuovo messaggio"))newChat();else if(choice.equals("Contatti"))screens.contacts(false);else if(choice.equals("Info contatto"))openChatInfo();else if(choice.equals("Ricarica foto della chat"))history();else if(choice.equals("Elimina chat"))deleteChat(currentChat);else if(choice.equals("Sfondo"))screens.wallpaper();else screens.searchMessages(currentChat,messages);return true; }});
        menu.show();
    }
    /**
     * The stopped flag is written with commit before the service starts or stops, so poll and
     * screen() read the new value.
     */
    void connectionMenu(){
        final String[] choices={"Avvia connessione","Arresta connessione","Collega WhatsApp","Aggiorna foto profilo","Diagnosi"};
        new AlertDialog.Builder(this).setTitle(L.tr(this,"Dispositivi collegati")).setItems(L.list(this,choices),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){
                if(which==0){getPreferences(MODE_PRIVATE).edit().putBoolean("stopped",false).commit();startService(new Intent(MainActivity.this,EngineService.class));}
                else if(which==1){getPreferences(MODE_PRIVATE).edit().putBoolean("stopped",true).commit();stopService(new Intent(MainActivity.this,EngineService.class));}
                else if(which==2){code=null;showPair();toolbar(false);}
                else if(which==3)refreshMetadata(); else diagnostics();
        }}).show();
    }
    /**
     * Group ids open group info; other ids open the contact screen; nothing happens on the home
     * screen.
     */
    void openChatInfo(){if(currentChat.endsWith("@g.us"))groups.open(currentChat);else if(currentChat.length()>0)screens.contact(currentChat,currentName,false);}
    void openNewGroup(){groups.browse();}
    /**
     * Clearing list stops refresh() for this screen. Creating code marks the pairing form as
     * shown, which poll and waitForPair check.
     */
    private void showPair() {
        endTabAnimation(); directoryShown=false; refreshGeneration++; refreshing=false; currentChat="";if(resumed)MessageNotifications.visibleConversation(this,"");list=null;replaceBody();toolbar(false);title.setText(L.tr(this,"WhatsApp"));headerAvatar.setVisibility(View.GONE);backButton.setVisibility(View.GONE);
        ScrollView s=new ScrollView(this);LinearLayout b=column();b.setPadding(dp(16),dp(20),dp(16),dp(16));s.addView(b);body.addView(s,new LinearLayout.LayoutParams(-1,-1));b.addView(text("Collega WhatsApp",25));
        phone=new EditText(this);phone.setHint(L.tr(this,"Numero con prefisso internazionale"));phone.setInputType(InputType.TYPE_CLASS_PHONE);phone.setSingleLine(true);phone.setText(L.tr(this,getPreferences(MODE_PRIVATE).getString("phone","")));b.addView(phone);
        // The button starts the engine, then polls for a pairing state up to 30 times.
        b.addView(button("Collega",new View.OnClickListener(){public void onClick(View v){getPreferences(MODE_PRIVATE).edit().putBoolean("stopped",false).commit();startService(new Intent(MainActivity.this,EngineService.class));code.setText(L.tr(MainActivity.this,"Connessione..."));waitForPair(30);}}),new LinearLayout.LayoutParams(-1,dp(48)));
        code=text("Sul telefono principale apri Dispositivi collegati → Collega un dispositivo → Collega con numero di telefono.",15);b.addView(code);
        // Leaves pairing without a code and opens the saved chats.
        TextView manual=text("Apri le chat salvate  ›",16);manual.setTextColor(accent);manual.setOnClickListener(new View.OnClickListener(){public void onClick(View v){code=null;showChats();}});b.addView(manual);
    }
    /**
     * Polls /status once a second. Paired opens the chats, and ready for pairing requests a code.
     * It gives up after the attempts run out or once code is cleared because the form was left.
     */
    private void waitForPair(final int attempts) {
        if(destroyed||code==null||pairing)return;request("/status",null,new Result(){public void done(String body,String error){
            if(code==null)return;if(error==null)try{JSONObject s=new JSONObject(body);if(s.optBoolean("paired")){code=null;showChats();return;}if(s.optBoolean("pairReady")){pair();return;}}catch(Exception ignored){}
            if(attempts<=0)code.setText(L.tr(MainActivity.this,"Connessione non disponibile. Riprova o apri Diagnosi."));else timer.postDelayed(new Runnable(){public void run(){waitForPair(attempts-1);}},1000);
        }});
    }

    /**
     * The version part changes every 10 minutes (600,000 ms) and whenever avatarGeneration is
     * reset. For example, at 1,200,000 ms the bucket is 2. Old cache keys stop matching, so
     * avatars are fetched again.
     */
    private String avatarPath(String jid) { return "/avatar?jid=" + enc(jid) + "&v=" + (System.currentTimeMillis()/600000L) + "-" + avatarGeneration; }
    /**
     * Retries avatars on the current screen: the other home tabs through screens, the conversation
     * header, or the chat rows by rebinding.
     */
    private void retryAvatars() { if(destroyed)return;if(directoryShown&&homeTab>0){screens.retryAvatars(homeTab);return;}
        if(currentChat.length()>0&&headerAvatar!=null)loadThumbnail(headerAvatar,avatarPath(currentChat));
        else if(directoryShown&&homeTab==0&&chatAdapter!=null&&list!=null)chatAdapter.notifyDataSetChanged(); }
    /**
     * After /refresh succeeds, all avatar keys are rolled and bitmaps evicted, and the
     * conversation is forced to reload.
     */
    private void refreshMetadata(){try{JSONObject r=new JSONObject();r.put("chat",currentChat);request("/refresh",r,new Result(){public void done(String b,String e){if(e!=null)toast(e);else{avatarGeneration=System.currentTimeMillis();bitmaps.evictAll();lastMessages="";retryAvatars();refresh();toast("Aggiornamento richiesto");}}});}catch(Exception e){toast(e.toString());}}
    /**
     * Removes '+' and spaces and accepts 7 to 15 digits. The number is saved for the next visit,
     * then /pair returns a code shown on screen.
     */
    private void pair() { if(pairing)return;
        String number=phone.getText().toString().trim().replace("+", "").replace(" ", "");
        if(!number.matches("[0-9]{7,15}")){toast("Inserisci prefisso internazionale e numero");return;}
        getPreferences(MODE_PRIVATE).edit().putString("phone",number).commit();pairing=true;code.setText(L.tr(this,"Generazione del codice..."));
        try{JSONObject r=new JSONObject();r.put("phone",number);request("/pair",r,new Result(){public void done(String b,String e){pairing=false;if(code==null)return;if(e!=null)code.setText(L.tr(MainActivity.this,e));else try{code.setText(L.tr(MainActivity.this,"Codice: "+new JSONObject(b).getString("code")+"\nInseriscilo nel WhatsApp principale."));}catch(Exception x){code.setText(L.tr(MainActivity.this,"Risposta non valida"));}}});}catch(Exception e){pairing=false;}
    }
    /**
     * A leading '+' in the number field overrides the prefix. For example, prefix "39" and "12
     * 345-678" give "3912345678". The result must be 7 to 15 digits to open a chat.
     */
    private void newChat() {
        final EditText countryCode=new EditText(this);countryCode.setHint(L.tr(this,"Prefisso (es. 39)"));countryCode.setInputType(InputType.TYPE_CLASS_PHONE);countryCode.setText(L.tr(this,getPreferences(MODE_PRIVATE).getString("country","39")));
        final EditText phoneNumber=new EditText(this);phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);phoneNumber.setHint(L.tr(this,"Numero di telefono"));
        LinearLayout box=column();box.setPadding(dp(16),0,dp(16),0);box.addView(countryCode);box.addView(phoneNumber);
        new AlertDialog.Builder(this).setTitle(L.tr(this,"Nuovo messaggio")).setView(box).setPositiveButton(L.tr(this,"Apri"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){String cc=countryCode.getText().toString().replace("+","").trim();String local=phoneNumber.getText().toString().replace(" ","").replace("-","");String full=local.startsWith("+")?local.substring(1):cc+local;if(full.matches("[0-9]{7,15}")){getPreferences(MODE_PRIVATE).edit().putString("country",cc).commit();showMessages(full+"@s.whatsapp.net","+"+full);}else toast("Numero non valido");}}).setNegativeButton(L.tr(this,"Annulla"),null).show();
    }
    /**
     * Fills an ImageView from cache or a single shared download. The view's tag holds the path it
     * wants, so a result is used only by views still asking for that path.
     */
    private void loadThumbnail(final ImageView image,final String path){
        if(destroyed||images.isShutdown())return;
        // A new path clears the old picture at once, so a recycled view never shows another item's
        // image.
        if(!path.equals(image.getTag())){image.setImageDrawable(null);image.setTag(path);} Bitmap cached=bitmaps.get(path);
        // A cache hit sets the bitmap only if a different one is showing, avoiding a needless
        // redraw.
        if(cached!=null){if(!(image.getDrawable() instanceof BitmapDrawable)||((BitmapDrawable)image.getDrawable()).getBitmap()!=cached)image.setImageBitmap(cached);return;}
        // A failed path is skipped for 60 s to avoid repeated fetches.
        Long failedAt=imageFailures.get(path);if(failedAt!=null&&SystemClock.elapsedRealtime()-failedAt<60000)return;
        ArrayList<WeakReference<ImageView>> pending=waiting.get(path); if(pending==null){pending=new ArrayList<WeakReference<ImageView>>();waiting.put(path,pending);}
        // Drops references to collected views and views that now want another path, and notes
        // whether this view is already waiting.
        boolean known=false;Iterator<WeakReference<ImageView>> iterator=pending.iterator();while(iterator.hasNext()){ImageView view=iterator.next().get();if(view==null||!path.equals(view.getTag()))iterator.remove();else if(view==image)known=true;}
        // If the path is already loading, the view just waits for that download.
        if(!known)pending.add(new WeakReference<ImageView>(image));if(!loading.add(path))return;
        // Avatars decode to at most 128 px and use the profiles pool; other images decode to 400
        // px on the images pool. Both cap the download at 2 MiB.
        try{(path.startsWith("/avatar")?profiles:images).execute(new Runnable(){public void run(){
            Bitmap bitmap=null;
            try{if(!Thread.currentThread().isInterrupted())bitmap=fetchImage(path,path.startsWith("/avatar")?128:400,2*1024*1024);
            }catch(Exception e){if(path.startsWith("/avatar")&&!destroyed)getPreferences(MODE_PRIVATE).edit().putString("lastAvatarError",e.getMessage()).apply();}
            catch(OutOfMemoryError ignored){}
            // After destroy nothing is delivered and the decoded bitmap is recycled.
            if(destroyed){if(bitmap!=null)bitmap.recycle();return;}final Bitmap ready=bitmap;
            // On the main thread the path leaves loading and waiting. A failure records its time.
            // A success is cached and set on each waiting view still tagged with this path.
            timer.post(new Runnable(){public void run(){loading.remove(path);ArrayList<WeakReference<ImageView>> views=waiting.remove(path);if(destroyed||isFinishing()){if(ready!=null)ready.recycle();return;}if(ready==null){imageFailures.put(path,SystemClock.elapsedRealtime());return;}imageFailures.remove(path);bitmaps.put(path,ready);if(views!=null)for(WeakReference<ImageView> ref:views){ImageView view=ref.get();if(view!=null&&path.equals(view.getTag()))view.setImageBitmap(ready);}}});
        }});}
        catch(RejectedExecutionException ignored){loading.remove(path);waiting.remove(path);}
    }
    /**
     * Shows one full-screen photo at a time, secured like the main window. It downloads the full
     * image up to 1400 px and 24 MiB.
     */
    private void openPhoto(final String chat, final String id) {
        if(photoDialog!=null)photoDialog.dismiss();
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout box = column(); box.setBackgroundColor(Color.BLACK); final TextView label = text("Caricamento della foto...", 14); label.setTextColor(Color.WHITE); box.addView(label);
        final ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); box.addView(image,new LinearLayout.LayoutParams(-1,0,1));
        box.addView(button("Chiudi", new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}})); dialog.setContentView(box);
        photoDialog=dialog;dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface d){image.setImageDrawable(null);if(photoDialog==dialog)photoDialog=null;}});dialog.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog.getWindow().setLayout(-1,-1);
        try{images.execute(new Runnable(){public void run(){Bitmap full=null;String error="Memoria insufficiente per aprire la foto";
            // The error starts as the out-of-memory message. Success clears it and an exception
            // replaces it, so only an OutOfMemoryError keeps the default.
            try{full=fetchImage(photoPath("photo",chat,id),1400,24*1024*1024);error=null;}catch(Exception e){error=e.getMessage();}catch(OutOfMemoryError ignored){}final Bitmap ready=full;final String message=error;
            // Results arriving after the dialog closed are recycled. A success drops the cached
            // thumbnail and its failure record so the row fetches again, and reloads the chat if
            // it is open.
            timer.post(new Runnable(){public void run(){if(!dialog.isShowing()||destroyed||isFinishing()){if(ready!=null)ready.recycle();return;}if(ready!=null){image.setImageBitmap(ready);label.setVisibility(View.GONE);final String thumbKey=photoPath("thumb",chat,id);imageFailures.remove(thumbKey);bitmaps.remove(thumbKey);if(currentChat.equals(chat)){lastMessages="";refresh();}}else label.setText(L.tr(MainActivity.this,message==null?"Foto non disponibile":message));}});
        }});}catch(RejectedExecutionException ignored){label.setText(L.tr(this,"Attendi il caricamento delle anteprime e riprova."));}
    }
    /**
     * Reads the image bounds first, then doubles inSampleSize until both sides fit. For example,
     * 3000×2000 with size 400 gives a sample of 8 and 375×250. RGB_565 uses 2 bytes per pixel.
     * Unreadable bounds give null.
     */
    private Bitmap decode(File file,int size){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);if(bounds.outWidth<=0||bounds.outHeight<=0)return null;bounds.inSampleSize=1;while(bounds.outWidth/bounds.inSampleSize>size||bounds.outHeight/bounds.inSampleSize>size)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;bounds.inPreferredConfig=Bitmap.Config.RGB_565;return BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);}
    /**
     * The image is written to a temp file in the cache directory, which the finally block deletes
     * on every path.
     */
    private Bitmap fetchImage(String path,int size,int limit)throws Exception{File cached=File.createTempFile("photo-",".tmp",getCacheDir());HttpURLConnection connection=null;try{connection=connection(path);
        // Read timeouts are 65 s for full photos, 50 s for avatars and 15 s for everything else.
        connection.setReadTimeout(path.startsWith("/photo?")?65000:(path.startsWith("/avatar")?50000:15000));int code=connection.getResponseCode();
        if(code>=400){InputStream error=connection.getErrorStream();ByteArrayOutputStream result=new ByteArrayOutputStream();if(error!=null){byte[] buffer=new byte[1024];int read;while((read=error.read(buffer))>0&&result.size()<8192)result.write(buffer,0,read);error.close();}
            String message=result.toString("UTF-8");try{message=new JSONObject(message).optString("error",message);}catch(Exception ignored){}throw new IOException(message.length()>0?message:"Foto non disponibile");}
        // A stated length over the limit fails before reading, and the running total is checked as
        // well because the length can be absent.
        if(connection.getContentLength()>limit)throw new IOException("Foto troppo grande");InputStream input=connection.getInputStream();OutputStream output=new FileOutputStream(cached);
        // ResourcePolicy.checkCancelled gets the destroyed flag before each 16 KiB chunk. On any
        // failure both streams are closed and the error is thrown again.
        try{byte[] buffer=new byte[16*1024];int total=0,read;while(true){ResourcePolicy.checkCancelled(destroyed);read=input.read(buffer);if(read==-1)break;total+=read;if(total>limit)throw new IOException("Foto troppo grande");output.write(buffer,0,read);}}catch(Throwable failure){ResourcePolicy.closeQuietly(input,output);throw failure;}
        ResourcePolicy.closeBoth(input,output);
        // A file BitmapFactory cannot decode is reported as an unsupported format instead of
        // returning null.
        Bitmap bitmap=decode(cached,size);if(bitmap==null)throw new IOException("Formato immagine non supportato");return bitmap;}finally{disconnect(connection);cached.delete();}}

    /**
     * Clearing lastActiveSignal lets the first poll send "active" at once. The poll is removed
     * before posting so only one loop runs.
     */
    public void onResume() { super.onResume(); lastActiveSignal=0; resumed=true; MessageNotifications.visibleConversation(this,currentChat); timer.removeCallbacks(poll); timer.post(poll); }
    /**
     * Marks the user inactive, saves scroll, stops animations, pauses attachments and closes
     * players before stopping the poll.
     */
    public void onPause() { MessageNotifications.visibleConversation(this,"");signalActivity(false);rememberDirectory();endTabAnimation();if(screenStage!=null)screenStage.finish();if(attachments!=null)attachments.pause();if(videoPlayer!=null)videoPlayer.close();if(voicePlayer!=null)voicePlayer.close();resumed=false; timer.removeCallbacks(poll); super.onPause(); }
    /**
     * Levels below RUNNING_LOW are ignored. UI_HIDDEN and above, or RUNNING_CRITICAL, empty the
     * bitmap cache; the remaining levels halve it.
     */
    public void onTrimMemory(int level){super.onTrimMemory(level);if(level<TRIM_MEMORY_RUNNING_LOW)return;
        boolean critical=level>=TRIM_MEMORY_UI_HIDDEN||level==TRIM_MEMORY_RUNNING_CRITICAL;
        if(critical)bitmaps.evictAll();else CacheMemory.halve(bitmaps);EmojiAssets.trimMemory(critical);
    }
    public void onLowMemory(){super.onLowMemory();bitmaps.evictAll();EmojiAssets.trimMemory(true);}
    /**
     * If an "active" signal is still in flight while "inactive" is wanted, the queued signal could
     * never go out, since request() refuses to run once destroyed is set. So it is sent here
     * first. Then everything is closed, and the pools are shut down with interrupts.
     */
    public void onDestroy() { if(activitySending&&activitySubmitted&&!activityWanted)sendActivitySignal();destroyed=true;removeSplash();timer.removeCallbacksAndMessages(null);if(photoDialog!=null)photoDialog.dismiss();if(screens!=null)screens.close();if(groups!=null)groups.close();endTabAnimation();if(screenStage!=null)screenStage.finish();if(attachments!=null)attachments.close();if(videoPlayer!=null)videoPlayer.close();if(voicePlayer!=null)voicePlayer.close();requests.close();images.shutdownNow();profiles.shutdownNow();final HttpURLConnection[] open;synchronized(connections){open=connections.toArray(new HttpURLConnection[connections.size()]);connections.clear();}
        // Open connections are copied under the set's lock and disconnected on a separate
        // CloseHTTP thread, so the main thread does not wait for them.
        new Thread(new Runnable(){public void run(){for(HttpURLConnection connection:open)connection.disconnect();}},"CloseHTTP").start();waiting.clear();loading.clear();imageFailures.evictAll();bitmaps.evictAll();super.onDestroy(); }
    /**
     * Back first closes the emoji panel, then cancels a pending reply, then leaves the
     * conversation, then returns from contacts to chats; only after that does the activity handle
     * it.
     */
    public void onBackPressed(){if(emojiPanel!=null&&emojiPanel.getVisibility()==View.VISIBLE)hideEmoji();else if(currentChat.length()>0)if(replyID.length()>0)clearReply();else backToDirectory();else if(directoryShown&&contactsMode)switchDirectory(false,0f,0f);else super.onBackPressed();}
}
