/*
 * Runs a bundled native engine as a child process from the app's private storage and turns its
 * output into status text and notifications. onStartCommand lets only one launch run at a time,
 * and a worker thread then prepares files, stops leftover engine processes, picks a loopback port
 * and token, and starts the process. The worker reads the merged output line by line, sending
 * prefixed lines to message or call handling and writing the rest to a size-capped log. The
 * stopping flag, set by the STOP action and by onDestroy, keeps a deliberate shutdown from being
 * reported as a failure.
 */
package org.tordanex.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;

import org.json.JSONObject;

public class EngineService extends Service {
  private static final String PREF="engine";
  /**
   * Live child process, or null; it is read and written under the service monitor together with
   * starting.
   */
  private Process engine;
  /**
   * True from an accepted start command until launch's finally block, so repeated start commands
   * during preparation do not spawn a second worker.
   */
  private boolean starting=false;
  /**
   * Volatile because the main thread sets it and the worker thread reads it.
   */
  private volatile boolean stopping=false;
  private MessageNotifications messageNotifications;


  @Override public void onCreate() {
    super.onCreate();
    messageNotifications=new MessageNotifications(this);
  }

  private void state(String value) {
    // commit writes synchronously, so the status is stored before the caller goes on; each call
    // replaces the previous text.
    getSharedPreferences(PREF,MODE_PRIVATE).edit().putString("service",value).commit();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * A null intent, as after a sticky restart, is treated as a start request.
   */
  @Override public int onStartCommand(Intent intent,int flags,int id) {
    if(intent!=null && "STOP".equals(intent.getAction())) {
      // Set before stopSelf so the worker, whose process ends once onDestroy destroys it, reports
      // no failure.
      stopping=true;
      stopSelf();
      return START_NOT_STICKY;
    }
    synchronized(this) {
      if(engine!=null || starting) return START_STICKY;
      starting=true;
    }
    stopping=false;
    BackgroundPolicy.enter(this);
    state("Preparazione motore ARMv7...");
    new Thread(new Runnable() { public void run() { launch(); } },"LocalEngine").start();
    return START_STICKY;
  }

  private void asset(String name,File out) throws IOException {
    InputStream in=getAssets().open(name);
    OutputStream output=new FileOutputStream(out);
    try {
      // Copies in 32 KiB chunks, overwriting any existing output file.
      byte[] data=new byte[32768]; int count;
      while((count=in.read(data))!=-1) output.write(data,0,count);
    } finally { in.close(); output.close(); }
  }

  /**
   * Matches only when argv[0] is data/engine or starts with data/engine-v, as in engine-v42, and
   * the real UID is this app's; any read or parse error, such as a process that has already
   * exited, gives false.
   */
  private boolean isOwnHelper(File process,File data) {
    try {
      InputStream input=new FileInputStream(new File(process,"cmdline"));
      byte[] buffer=new byte[4096]; int count=input.read(buffer); input.close();
      if(count<=0) return false;
      // cmdline separates arguments with NUL bytes, so scanning to the first zero isolates the
      // executable path.
      int length=0; while(length<count && buffer[length]!=0) length++;
      String command=new String(buffer,0,length,"UTF-8");
      if(!command.equals(new File(data,"engine").getAbsolutePath()) &&
         !command.startsWith(new File(data,"engine-v").getAbsolutePath())) return false;
      BufferedReader reader=new BufferedReader(new FileReader(new File(process,"status")));
      try {
        for(String line;(line=reader.readLine())!=null;) if(line.startsWith("Uid:")) {
          String[] fields=line.trim().split("\\s+");
          // The Uid line lists real, effective, saved and filesystem UIDs; fields[1] is the real
          // one.
          return fields.length>1 && Integer.parseInt(fields[1])==android.os.Process.myUid();
        }
      } finally { reader.close(); }
    } catch(Exception ignored) {}
    return false;
  }

  /**
   * Scans the numeric /proc entries and kills each matching process, then polls up to 20 times at
   * 50 ms, about one second per process, until it no longer matches.
   */
  private void stopOrphanHelpers(File data) {
    File[] processes=new File("/proc").listFiles();
    if(processes==null) return;
    for(File process:processes) {
      String name=process.getName();
      if(!name.matches("[0-9]+") || !isOwnHelper(process,data)) continue;
      try {
        android.os.Process.killProcess(Integer.parseInt(name));
        for(int i=0;i<20 && isOwnHelper(process,data);i++) Thread.sleep(50);
      } catch(Exception ignored) {}
    }
  }

  private void launch() {
    try {
      boolean armv7=false;
      // Either ABI slot naming armeabi-v7a or arm64-v8a passes the check.
      for(String abi:new String[]{Build.CPU_ABI,Build.CPU_ABI2}) if(abi!=null &&
          (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a"))) armv7=true;
      if(!armv7) throw new IOException("Questa build richiede ARMv7 (armeabi-v7a)");
      final String version=System.getProperty("os.version","");
      File directory=new File(getFilesDir(),"local-engine");
      if(!directory.exists() && !directory.mkdirs()) throw new IOException("Impossibile creare la cartella privata");
      // Leftover engines are stopped before the executable is replaced and a new port is
      // published.
      stopOrphanHelpers(directory);
      getSharedPreferences(PREF,MODE_PRIVATE).edit().putInt("port",0).commit();
      int buildCode=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
      // The name is tied to versionCode, e.g. 42 gives engine-v42, which fits isOwnHelper's prefix
      // check.
      File executable=new File(directory,"engine-v"+buildCode);
      File temporary=new File(directory,"engine-v"+buildCode+".tmp"); File rootsFile=new File(directory,"ca-bundle.crt");
      // The copy goes to a .tmp file and is renamed afterwards, so the final path never holds a
      // partly written binary.
      asset("engine-armv7",temporary);
      if(!temporary.setExecutable(true,true)) throw new IOException("Impossibile preparare il motore");
      if(!temporary.renameTo(executable))
        throw new IOException("Impossibile aggiornare il motore locale");
      asset("ca-bundle.crt",rootsFile);
      if(!executable.setExecutable(true,true)) throw new IOException("Impossibile rendere eseguibile il motore");
      SharedPreferences preferences=getSharedPreferences(PREF,MODE_PRIVATE);
      String token=preferences.getString("token","");
      // A stored token of at least 32 characters is reused; otherwise 32 random bytes become 64
      // hex digits, e.g. byte -1 masked with 255 gives "ff".
      if(token.length()<32) {
        byte[] random=new byte[32]; new SecureRandom().nextBytes(random); StringBuilder builder=new StringBuilder();
        for(int i=0;i<random.length;i++) builder.append(String.format("%02x",random[i]&255)); token=builder.toString();
      }
      // Binding port 0 on loopback lets the system choose a free port, which is released here and
      // passed to the engine to bind.
      ServerSocket socket=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1")); int port=socket.getLocalPort(); socket.close();
      preferences.edit().putInt("port",port).putString("token",token).commit();
      ProcessBuilder builder=new ProcessBuilder(executable.getAbsolutePath(),"-data",directory.getAbsolutePath(),"-listen","127.0.0.1:"+port,"-dns",NetworkDns.servers(this));
      // Merged stderr means one reader drains all output, so the child cannot block on a full
      // error pipe.
      builder.directory(directory); builder.redirectErrorStream(true); builder.environment().put("TORDANEX_TOKEN",token);
      builder.environment().put("SSL_CERT_FILE",rootsFile.getAbsolutePath());
      // Cap the Go runtime's memory and parallelism.
      builder.environment().put("GOMEMLIMIT","96MiB");
      builder.environment().put("GOMAXPROCS","2");
      builder.environment().put("TMPDIR",getCacheDir().getAbsolutePath());
      // Checking stopping and starting under the same monitor onDestroy uses means the process is
      // either never started or is visible to onDestroy for destruction.
      synchronized(this) { if(stopping) return; engine=builder.start(); }
      state("Prova di avvio su kernel "+version+". Compatibilit\u00e0 da verificare.");
      BufferedReader reader=new BufferedReader(new InputStreamReader(engine.getInputStream(),"UTF-8"));
      File log=new File(directory,"engine.log");
      // written counts logged bytes against the 256 KiB limit; a line that would reach it is
      // skipped, though a later shorter line can still fit.
      FileOutputStream output=null; int limit=256*1024; int written=0; String line; String last="";
      // The log is opened inside the try, so a log that fails to open or write still closes the reader.
      try { output=new FileOutputStream(log);
      output.write(("Kernel rilevato: "+version+"\nBuild di prova: requisito ufficiale Go >=3.2; nessun port del runtime effettuato.\n").getBytes("UTF-8"));
      // Prefix lengths 12, 12 and 11 strip "NEW_MESSAGE ", "CALL_UPDATE " and "CALL_EVENT "; those
      // lines are neither logged nor kept in last, while ENGINE_READY lines are.
      while((line=reader.readLine())!=null) { if(line.startsWith("NEW_MESSAGE ")) { notifyMessage(line.substring(12)); continue; } if(line.startsWith("CALL_UPDATE ")) { callUpdate(line.substring(12)); continue; } if(line.startsWith("CALL_EVENT ")) { notifyCall(line.substring(11)); continue; } if(line.startsWith("ENGINE_READY")) state("Motore locale avviato"); byte[] bytes=(line+"\n").getBytes("UTF-8"); if(written+bytes.length<limit){output.write(bytes);written+=bytes.length;} last=line; }
      } finally { reader.close(); if(output!=null) output.close(); }
      // The loop ends at end of stream, so waitFor then returns the exit code; last adds the final
      // plain output line to the status.
      int code=engine.waitFor(); if(!stopping) state("Motore terminato ("+code+"). "+last);
    } catch(Exception error) { if(!stopping) state("Avvio fallito: "+error.getClass().getSimpleName()+": "+error.getMessage()); }
    // An engine still running after a failure is destroyed, so none is left untracked.
    finally { synchronized(this){if(engine!=null)engine.destroy();engine=null;starting=false;} stopForeground(true); stopSelf(); }
  }

  private void notifyMessage(String value) {
    if(messageNotifications!=null) messageNotifications.offer(value);
  }

  /**
   * A terminal update cancels the notification under tag "calls" and the id's hash, the key
   * notifyCall posts with; the update then goes to the running CallService, if any. Malformed JSON
   * is ignored.
   */
  private void callUpdate(String value) {
    try {
      JSONObject update=new JSONObject(value);
      if(CallState.terminal(update)) ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel("calls",update.optString("id").hashCode());
      CallService current=CallService.current; if(current!=null) current.engineUpdate(update);
    } catch(Exception ignored) {}
  }
  private void notifyCall(String value) {
    try {
      // Video events produce no notification.
      JSONObject event=new JSONObject(value); if(event.optBoolean("video")) return;
      String id=event.optString("id"); boolean ringing=event.optBoolean("answerable"); Intent open;
      // An answerable call also starts CallService with "attach" and opens CallActivity; other
      // events open MainActivity with the calls extra.
      if(ringing) { startService(CallService.intent(this,id,"attach")); open=CallActivity.intent(this,id,event.optString("chat"),event.optString("name")); }
      else { open=new Intent(this,MainActivity.class); open.putExtra(CallNotifications.EXTRA,true); }
      // The per-call action keeps intents for different calls distinct, so FLAG_UPDATE_CURRENT
      // does not merge their pending intents.
      open.setAction("calls:"+id); open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent page=PendingIntent.getActivity(this,id.hashCode(),open,PendingIntent.FLAG_UPDATE_CURRENT);
      // ts is in seconds and setWhen takes milliseconds, e.g. 5 becomes 5000.
      Notification.Builder builder=new Notification.Builder(this).setSmallIcon(MessageNotifications.icon(this)).setContentTitle(event.optString("name")).setContentText(L.tr(this,ringing?"Chiamata in arrivo":"Evento di chiamata ricevuto")).setContentIntent(page).setWhen(event.optLong("ts")*1000L).setAutoCancel(true);
      // Request codes hash, hash+1 and hash+2 keep the page, answer and reject pending intents
      // apart; the reject intent's unique data URI separates it per call.
      if(ringing) { builder.setFullScreenIntent(page,true); if(Build.VERSION.SDK_INT>=16){Intent accept=new Intent(open);accept.setAction("answer:"+id);accept.putExtra("answer",true);Intent reject=CallService.intent(this,id,"reject");reject.setData(Uri.parse("legacycall:reject/"+id));PendingIntent answerPage=PendingIntent.getActivity(this,id.hashCode()+1,accept,PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent rejectPage=PendingIntent.getService(this,id.hashCode()+2,reject,PendingIntent.FLAG_UPDATE_CURRENT);CallNotifications.actions(builder,answerPage,rejectPage,L.tr(this,"Rispondi"),L.tr(this,"Rifiuta"));} }
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify("calls",id.hashCode(),builder.getNotification());
    } catch(Exception ignored) {}
  }

  private static class CallNotifications {
    /**
     * Extra key marking MainActivity as opened from a call notification.
     */
    static final String EXTRA="notificationCalls";
    static void actions(Notification.Builder builder,PendingIntent answer,PendingIntent reject,String acceptText,String rejectText) {
      builder.addAction(android.R.drawable.sym_action_call,acceptText,answer);
      builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,rejectText,reject);
    }
  }

  /**
   * Destroying the process ends the worker's read loop, and stopping, set first, keeps its exit
   * from being reported as a crash.
   */
  @Override public void onDestroy() {
    if(messageNotifications!=null) messageNotifications.close();
    stopService(new Intent(this,CallService.class)); stopping=true;
    synchronized(this) { if(engine!=null) { state("Motore arrestato"); engine.destroy(); } }
    stopForeground(true); super.onDestroy();
  }
}
