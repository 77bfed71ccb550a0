package com.galvivia.tdcall;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    NetComm servercomm;
    NetComm deletecomm;

    Timer tid;
    TimerTask tt;

    boolean use_notifications=false; //whether to play the phone's default notification sound instead of the app's own sounds

    boolean vibrate=false;
    String override_ip="";
    int override_connection_counter=0; //tracks errors when using override ip


    static String serverip="";
    Drawable originalbg;

    static boolean running=false;
    Handler timerHandler=new Handler();
    Runnable timerRunnable= new Runnable() {
        @Override
        public void run() {

            servercomm.listen_for_server(); //polls for the server


            timerHandler.postDelayed(this, 5000L);
        }
    };


    String lastcallstring="";
    int playsound=0; //control flag for playing the sound
    BroadcastReceiver rec;
    static String TCP_COMM="TCP communication";

    static int id_counter=10000;
    static int font_size=0;
    static int last_wifi_state=0;

    MediaPlayer soundplayer;

    ViewTreeObserver.OnGlobalLayoutListener ongloballyssnare= new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            Button button1=findViewById(R.id.startstopbutton);
            //because we can now calculate the font size to use
            font_size=Math.round(button1.getPaint().getTextSize());

            //kill the listener
            removeOnGlobalLayoutListener(button1,ongloballyssnare);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button1 = findViewById(R.id.startstopbutton);
        button1.setOnClickListener(onStartClicked);
        //getting the orginal background for later
        TextView servertext=findViewById(R.id.serverip);
        originalbg=servertext.getBackground();

        //load and check settings
        LoadSettings();

        servercomm = new NetComm(this);
        servercomm.setOnComFinishedListener(commfinished);

        deletecomm = new NetComm(this);
        deletecomm.setOnComFinishedListener(deletelistener);

        soundplayer= new MediaPlayer();

        final ViewTreeObserver viewTreeObserver = button1.getViewTreeObserver();
        if(viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener((ongloballyssnare));
        }

        //checking the incoming alarm intent
        String incoming_string="";
        String error_signal="";
        Bundle extras= getIntent().getExtras();

        if (extras!=null) {
            incoming_string=extras.getString("TDLIST"); //name of the property sent along here
            error_signal=extras.getString("ERROR");
        }
        if (incoming_string==null) {
            incoming_string="";
        }
        if (error_signal==null) {
            error_signal="";
        }


        //to see if the activity is called through error
        if (!error_signal.equals("")) {
            int error_code=Integer.parseInt(error_signal);
            if (error_code>=10){

                playsound=1;

                //do the sound thing
                if (!use_notifications) { //if sound should not be default notification sounds
                    soundplayer.release(); //frees the player of the previous sound
                    soundplayer= MediaPlayer.create(this,R.raw.fail);
                    soundplayer.start();
                } else {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (vibrate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                    }
                }


            }

        }

        //to see if the activity is called through action (intent)
        if (!incoming_string.equals("") && !incoming_string.equals("TDCALLS:;") && !error_signal.equals("ERROR")) {
            updateUI(incoming_string);
        }


        //this is where human readable info comes in
        rec=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("intent startat","qwerty");
                Bundle extras=intent.getExtras();
                String incoming=extras.getString("message");
                String sender=extras.getString("sender");

                Button button=findViewById(R.id.startstopbutton);
                button.setEnabled(true);

                if (incoming.contains("TDCALLS")) {//reset counter for error checking (override connection)
                    override_connection_counter=0;
                } else {
                    override_connection_counter+=1;
                }

                if (!incoming.contains("TDCALLS") && ! sender.equals("error")) {

                    if (incoming.equals("servernotfound")) {

                        button=findViewById(R.id.startstopbutton);
                        running=false;
                        button.setText(R.string.start);
                        button.setTextColor(getResources().getColor(R.color.green));

                        AlertDialog alert=DialogMessages.createTextDialog(MainActivity.this,getResources().getString(R.string.servernotfound),
                                getResources().getString(R.string.error));

                        alert.show(); //makes it safe to adjust buttons on dialog

                        Button b= alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b!=null) {
                            b.setBackground(getResources().getDrawable(R.drawable.redbutton));
                        }


                    } else if (incoming.equals("serverstarted")) {
                        //nothing to do
                    } else if (incoming.equals("serverstopped")) {

                        AlertDialog alert=DialogMessages.createTextDialog(MainActivity.this,getResources().getString(R.string.disconnected),
                                getResources().getString(R.string.status));

                        alert.show(); //makes it safe to adjust buttons on dialog

                        Button b= alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b!=null) {
                            b.setBackground(getResources().getDrawable(R.drawable.redbutton));
                        }

                    }

                } else {

                    PowerManager pw=(PowerManager) getSystemService(POWER_SERVICE);

                    if (pw.isScreenOn()) {


                        if (!sender.equals("error")) { //an error count is no call list
                            updateUI(incoming);
                        }

                        if (!running) {
                            return; //no need to bother
                        }

                        ImageView net=findViewById(R.id.networksymbol);
                        TextView tdcalltext=findViewById(R.id.tdcalltext);

                        if (sender.equals("error")) {
                            if (Integer.parseInt(incoming)==0) {
                                net.setImageDrawable(getResources().getDrawable(R.drawable.wifigreen2));
                                last_wifi_state=3;
                                tdcalltext.setText(getResources().getString(R.string.tdcalls));
                            } else {
                                if (Integer.parseInt(incoming)<5) { //warning zone!
                                    net.setImageDrawable(getResources().getDrawable(R.drawable.wifiyellow2));
                                    last_wifi_state=2;
                                    tdcalltext.setText(getResources().getString(R.string.tdcalls) + " " + getResources().getString(R.string.na));
                                } else {
                                    net.setImageDrawable(getResources().getDrawable(R.drawable.wifired2));
                                    last_wifi_state=1;
                                    tdcalltext.setText(getResources().getString(R.string.tdcalls)+" "+getResources().getString(R.string.na));
                                }
                            }

                            return; //no need to go further if there is an error
                        }

                    } else {

                        if (incoming.equals("TDCALLS:;")) {
                            updateUI(incoming);
                            return; //an empty call list should not wake the phone
                        }

                        if (sender.equals("error")) {
                            if (Integer.parseInt(incoming) >= 10) {

                                Intent alarmintent = new Intent(MainActivity.this, MainActivity.class);
                                alarmintent.putExtra("ERROR", incoming);

                                last_wifi_state=1;

                                alarmintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                MainActivity.this.startActivity(alarmintent);

                                //the new activity checks the extras in onCreate
                                MainActivity.this.finish();
                            }
                        } else if (incoming.contains("TDCALLS")) {
                            //setting off an alarm keyword

                            Intent alarmintent = new Intent(MainActivity.this, MainActivity.class);
                            alarmintent.putExtra("TDLIST", incoming);

                            alarmintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            MainActivity.this.startActivity(alarmintent);

                            //the new activity checks the extras in onCreate
                            MainActivity.this.finish();

                        }

                    }

                }

            }
            //ends onreceive function
        };


        IntentFilter filter = new IntentFilter(TCP_COMM);
        registerReceiver(rec, filter);

        //setting up help button
        Button helpbutton=findViewById(R.id.helpbutton);
        helpbutton.setOnTouchListener(helplistener);

    }


/////////////////////////////////**********************///////////////////////////////////////
////////////////////////////////******* Subroutines ********///////////////////////////////
///////////////////////////////*******************************/////////////////////////////
//////////////////////////******************************************////////////////////




    View.OnClickListener closebutton=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //telling the server to delete the call from record in order to remove it
            String namestring="-TDCALL:"+ v.getTag(R.id.table);

            //sending this namestring to server
            if (override_ip.equals("")) {
                deletecomm.deleteCall(serverip,namestring);
            } else {
                deletecomm.deleteCall(override_ip,namestring);
            }

        }
    };

    void updateUI(String incoming) {

        String[] tdarray=incoming.split(";");

        if (lastcallstring.equals(incoming)) {
            return; //skipping this one
        }
        lastcallstring=incoming;

        //the layout that will hold the buttons
        LinearLayout holdlayout=findViewById(R.id.tdcallbuttons);

        //setting network is good
        ImageView net=findViewById(R.id.networksymbol);
        net.setImageDrawable(getResources().getDrawable(R.drawable.wifigreen2));

        //looping through tdarray: updating existing calls and creating a row for each new one

        for (int i=1;i<tdarray.length;i++) { //don't want to check the header line

            if (tdarray[i].equals("\r\n")) {
                break;
            }
            String[] callarray= (tdarray[i].split(":"));

            //have to check if a call already has a row
            Boolean found=false;
            int matchspot=0;
            for (int s=0;s<holdlayout.getChildCount();s++) {
                if (holdlayout.getChildAt(s).getTag(R.id.table).equals(callarray[0])) { //if the item is already there
                    if (callarray[0].equals("")) { //empty names never count as found
                        break;
                    }
                    found=true;
                    matchspot=s; //linking which one to update the time for
                    break;
                }
            }

            if (found){ //if call was found in list, update time

                //updating time for found call
                TextView tx=findViewById(holdlayout.getChildAt(matchspot).getId()+1);
                tx.setText((Integer.parseInt(callarray[1])/60) + " m " +(Integer.parseInt(callarray[1])%60)+" s");

            } else {  //if call wasn't there, add a new one

                //programmatically adding the row

                //the main ***linear layout***, horizontal
                LinearLayout linlay= new LinearLayout(this);
                linlay.setBackgroundColor(getResources().getColor(R.color.green));
                linlay.setTag(R.id.table,callarray[0]); //for faster searching later
                linlay.setId(id_counter++);

                LinearLayout.LayoutParams layoutparam= new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                layoutparam.topMargin=5;

                linlay.setLayoutParams(layoutparam);

                //first, straight directly into LinearLayout***
                TextView textview= new TextView(this);
                textview.setText(callarray[0]);

                LinearLayout.LayoutParams textparam=new LinearLayout.LayoutParams(0,WRAP_CONTENT);
                textparam.weight=3;
                textparam.width=0;

                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX,2.4f*font_size);
                textview.setTextColor(getResources().getColor(R.color.black));

                textview.setLayoutParams(textparam);

                linlay.addView(textview);

                //and in the center a vertical linear layout with the text STATUS and below TIME
                LinearLayout centerlay=new LinearLayout(this);
                LinearLayout.LayoutParams centerparams= new LinearLayout.LayoutParams(0,MATCH_PARENT);
                centerparams.weight=4;
                centerlay.setGravity(Gravity.CENTER);
                centerlay.setOrientation(LinearLayout.VERTICAL);

                centerlay.setLayoutParams(centerparams);
                //filling out center lay

                LinearLayout.LayoutParams statusparams= new LinearLayout.LayoutParams(MATCH_PARENT,0);
                statusparams.weight=1;

                TextView statusview=new TextView(this);
                statusview.setGravity(Gravity.CENTER);
                statusview.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.6f *font_size);
                statusview.setTextColor(getResources().getColor(R.color.black));
                statusview.setText(getResources().getString(R.string.waited));

                statusview.setLayoutParams(statusparams);

                //adding to centerview
                centerlay.addView(statusview);

                LinearLayout.LayoutParams timeparams= new LinearLayout.LayoutParams(MATCH_PARENT,0);
                timeparams.weight=2;

                TextView timeview=new TextView(this);
                timeview.setTextSize(TypedValue.COMPLEX_UNIT_PX,1.2f*font_size);
                timeview.setTextColor(getResources().getColor(R.color.black));
                timeview.setGravity(Gravity.CENTER);
                timeview.setId(id_counter++);

                timeview.setText((Integer.parseInt(callarray[1])/60) + " m " +(Integer.parseInt(callarray[1])%60)+" s");

                timeview.setLayoutParams(timeparams);

                //adding to centerview
                centerlay.addView(timeview);

                //adding final centerview to main linearlay
                linlay.addView(centerlay);


                //finally adding a close button to the right

                Button xbutton= new Button(this);
                xbutton.setText("X");
                xbutton.setId(id_counter++);
                xbutton.setTag(R.id.table,callarray[0]);
                xbutton.setBackground(getResources().getDrawable(R.drawable.redbutton));

                //button actions
                xbutton.setOnClickListener(closebutton);
                //end of button actions

                xbutton.setTextSize(TypedValue.COMPLEX_UNIT_PX,1.4f*font_size);

                LinearLayout.LayoutParams xparams=new LinearLayout.LayoutParams(0,MATCH_PARENT);
                xparams.weight=2;
                xparams.width=0;

                xbutton.setLayoutParams(xparams);

                linlay.addView(xbutton);

                //and finally adding main linear layout to the top group
                holdlayout.addView(linlay);

                // Play sound
                playsound=2; //sound

                if (!use_notifications) { //if sound should not be default notification sounds
                    soundplayer.release(); //frees the player of the previous sound
                    soundplayer= MediaPlayer.create(this,R.raw.message);
                    soundplayer.start();
                } else {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                if (vibrate) {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                    }
                }

            }

        }

        //removing rows whose calls are no longer in the list
        for (int i=0; i<holdlayout.getChildCount(); i++) {
            int toremove=1;
            for (int s=1; s<tdarray.length; s++) { //looping through tdarray instead (with split)

                if (tdarray[s].equals("\r\n")) {
                    break;
                }

                String [] callarray=tdarray[s].split(":");

                if (holdlayout.getChildAt(i).getTag(R.id.table).equals(callarray[0])) {
                    toremove=0;
                    break;
                }

            }

            if (toremove==0) { //0, exists in list
                //fine -> it was matched and we can keep it
            } else { //1, was not matched!
                //remove it!
                holdlayout.removeViewAt(i);
                i--; //the next child has moved into this index
            }
        }

        //for safety (if user has opened settings)
        Button rebutton=findViewById(R.id.startstopbutton);

        if (running) {
            rebutton.setText(R.string.stop);
            rebutton.setBackground(getResources().getDrawable(R.drawable.redbutton));
        } else {
            rebutton.setText(R.string.start);
            rebutton.setBackground(getResources().getDrawable(R.drawable.greenbutton));
        }

    }


    @Override
    protected void onResume() {

        if (!running) {		
		    //start the listening loop again
            timerHandler.postDelayed(timerRunnable, 0);
        }
		
        //showing the server address
        if (!override_ip.equals("")) {

            TextView server=findViewById(R.id.serverip);
            server.setText(override_ip);
            server.setBackgroundColor(getResources().getColor(R.color.red));
            server.setTextColor(getResources().getColor(R.color.white));
            server.setGravity(Gravity.CENTER_HORIZONTAL);
            server.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f *font_size);

        } else {
            //text for server address
            TextView servertext=findViewById(R.id.serverip);
            servertext.setText(serverip);
            servertext.setGravity(Gravity.CENTER_HORIZONTAL);
            servertext.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f *font_size);

            //for safety (if user has opened settings)
            servertext.setBackground(originalbg);
            servertext.setTextColor(getResources().getColor(R.color.black));

        }
		

        //reset network symbol image to last state
        ImageView net=findViewById(R.id.networksymbol);

        switch (last_wifi_state) {
            case 1:
                net.setImageDrawable(getResources().getDrawable(R.drawable.wifired2));
                break;
            case 2:
                net.setImageDrawable(getResources().getDrawable(R.drawable.wifiyellow2));
                break;
            case 3:
                net.setImageDrawable(getResources().getDrawable(R.drawable.wifigreen2));
                break;
        }

        //setting main button to correct state
        Button button=findViewById(R.id.startstopbutton);

        if (!running) {
            button.setText(R.string.start);
            button.setEnabled(false);
            button.setBackground(getResources().getDrawable(R.drawable.disabledbutton));

        } else {
        	button.setText(R.string.stop);
            button.setBackground(getResources().getDrawable(R.drawable.redbutton));
        	button.setEnabled(false);
        }

        //show over the lock screen, turn the screen on and keep it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        super.onResume();

    }

    @Override
    protected void onPause() {

        timerHandler.removeCallbacks(timerRunnable);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(rec);
        super.onDestroy();
    }

    //button pressed

/////////////////////*******Press start/stop button*****/////////////////////////
/////////////////////////////////////////////////////////////////////////////////

    View.OnClickListener onStartClicked=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(MainActivity.this, NetworkListener3.class);
            if (override_ip.equals("")) {
                intent.putExtra("ip", serverip);
            } else {
                intent.putExtra("ip", override_ip);
            }

            Button button1=findViewById(R.id.startstopbutton);
            if (!running) {
                 //start the listener
                startService(intent);
                button1.setText(R.string.stop);
                button1.setBackground(getResources().getDrawable(R.drawable.redbutton));
                running=true;

                timerHandler.removeCallbacks(timerRunnable); //kill server polling loop

                //for safety (resume also sets this)
                button1.setEnabled(false);

                //play the connected sound
                soundplayer.release(); //frees the player of the previous sound
                soundplayer=MediaPlayer.create(MainActivity.this,R.raw.connected);
                soundplayer.start();


            } else {
                //stop it
                LinearLayout holdlayout=findViewById(R.id.tdcallbuttons);
                holdlayout.removeAllViews(); //removes all children (buttons) within layout
                lastcallstring=""; //so the same list shows its rows again after a restart

                stopService(intent);
                button1.setText(R.string.start);
                running=false;
                //for safety (resume also sets this)
                button1.setEnabled(false);
                button1.setBackground(getResources().getDrawable(R.drawable.disabledbutton));

                timerHandler.postDelayed(timerRunnable,0); //start server polling loop again

            }
        }
    };


    ////////////////Response from server request/////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    NetComm.OnComFinishedListener commfinished=new NetComm.OnComFinishedListener() {
        @Override
        public void onComFinished() {

            ImageView net=findViewById(R.id.networksymbol);
            Button button=findViewById(R.id.startstopbutton);
            TextView tdcalltext=findViewById(R.id.tdcalltext);

            if (override_ip.equals("")){
                if (servercomm.return_message[0].startsWith("nonetwork")) { //if there is no network
                    button.setEnabled(false);

                    last_wifi_state=1;
                    net.setImageDrawable(getResources().getDrawable(R.drawable.wifired2));
                    button.setBackground(getResources().getDrawable(R.drawable.disabledbutton));

                    tdcalltext.setText(getResources().getString(R.string.tdcalls)+" "+getResources().getString(R.string.na));
                } else {
                    if (servercomm.return_message[0].equals("timeout")) {
                        //if the server doesn't respond
                        //turn net symbol yellow

                        net.setImageDrawable(getResources().getDrawable(R.drawable.wifiyellow2));
                        button.setEnabled(false);
                        last_wifi_state=2;

                        button.setBackground(getResources().getDrawable(R.drawable.disabledbutton));
                        tdcalltext.setText(getResources().getString(R.string.tdcalls)+" "+getResources().getString(R.string.na));

                    } else {

                        //in any other case, we have a response
                        net.setImageDrawable(getResources().getDrawable(R.drawable.wifigreen2));
                        serverip=servercomm.return_message[0];
                        last_wifi_state=3;

                        //text for server address
                        TextView servertext=findViewById(R.id.serverip);
                        servertext.setText(serverip);
                        servertext.setGravity(Gravity.CENTER_HORIZONTAL);
                        servertext.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f *font_size);

                        //for safety (if user has opened settings)
                        servertext.setBackground(originalbg);
                        servertext.setTextColor(getResources().getColor(R.color.black));


                        //adjust network button color (in case when unsuccessfully turned yellow)
                        button.setBackground(getResources().getDrawable(R.drawable.greenbutton));
                        button.setEnabled(true);
                        tdcalltext.setText(getResources().getString(R.string.tdcalls));

                    }

                }

            } else {

                button.setBackground(getResources().getDrawable(R.drawable.greenbutton));
                button.setEnabled(true);

                TextView servertext=findViewById(R.id.serverip);

                servertext.setText(override_ip);

                servertext.setBackgroundColor(getResources().getColor(R.color.red));
                servertext.setTextColor(getResources().getColor(R.color.white));
                servertext.setGravity(Gravity.CENTER_HORIZONTAL);
                servertext.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f *font_size);

                last_wifi_state=3; //needed to override any of the schenanigans when returning from settings
                net.setImageDrawable(getResources().getDrawable(R.drawable.wifigreen2));

                tdcalltext.setText(getResources().getString(R.string.tdcalls));

            }

        }
    };


    //response from delete service listener
    NetComm.OnComFinishedListener deletelistener=new NetComm.OnComFinishedListener() {
        @Override
        public void onComFinished() {
            if (deletecomm.return_message[0].equals("OK")) {

                String [] killarray= deletecomm.return_message[1].split(":");

                LinearLayout holdlayout=findViewById(R.id.tdcallbuttons);

                for (int i=0;i<holdlayout.getChildCount();i++ ) {

                    String tbkey=(String) holdlayout.getChildAt(i).getTag(R.id.table);

                    if (tbkey.equals(killarray[1])) { //killarray[1] is the deleted call's name
                        holdlayout.removeViewAt(i);
                    }

                }

            }
        }
    };

    //help button


    View.OnTouchListener helplistener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            tt = new TimerTask() {
                @Override
                public void run() {
                    //press and hold provoked longclick
                    Intent intent = new Intent(MainActivity.this, Settings.class);

                    int REQUEST_CODE = 10000; //to identify what kind of request we are performing in onActivityResult()
                    startActivityForResult(intent, REQUEST_CODE);

                    tid.cancel(); //ends the timer's thread
                    tid = null;
                }
            };

            Rect r=new Rect(); //keeping track of the button boundaries while dragging the finger
            Button b=findViewById(R.id.helpbutton);

            b.getHitRect(r);
            r.inset(-r.width(), -r.height());

            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                //pushing down

                tid = new Timer();
                tid.schedule(tt, 1000); //wait a second for fulfilling press and hold

                Log.v("mainhelp","action down");

                v.setPressed(true);

            } else if (event.getAction()==MotionEvent.ACTION_UP && tid!=null && r.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY())) {
                //releasing click

                //stop timer from opening settings world
                tid.cancel();

                Log.v("mainhelp","action up inside");

                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getResources().getString(R.string.help_text));

                //a try for the webview version
                WebView webview=new WebView(MainActivity.this) {
                    @Override
                    public boolean onCheckIsTextEditor() {
                        return true;
                    }
                };

                webview.setWebViewClient(new WebViewClient() {  //----------------- This WHOLE THING needed to stop the webview from taking a keyboard away from the app (!?!?!?)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        view.loadUrl(url);
                        return true;  //-------------needed for not opening a browser application
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) { //-------------needed for not opening a sleeping keyboard
                        super.onPageFinished(view, url);

                        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                });

                //show the file contained in a folder called assets
                webview.loadUrl("file:///android_asset/help/html/call_td.html");
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setUseWideViewPort(true); //for the big screens/long lines
                //webview specific stuff end


                builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing to do
                        //just closing
                    }
                });

                AlertDialog dialog=builder.setView(webview).create();

                dialog.show(); //needs to be done prior to the giving of size specs

                //this activates fullscreen
                WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
                lp.copyFrom((dialog.getWindow().getAttributes()));
                lp.width=WindowManager.LayoutParams.MATCH_PARENT;
                lp.height=WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(lp); //has to be put after show

                //resetting button state
                v.setPressed(false);

            } else if (event.getAction()==MotionEvent.ACTION_UP && tid!=null && !r.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY())) {

                tid.cancel();

                Log.v("mainhelp","action up outside");
                v.setPressed(false);

            } else if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if (!r.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY()) && tid!=null) {
                    tid.cancel();
                    Log.v("mainhelp","action move outside");
                    v.setPressed(false);
                }
            }

            return true; //not false --- having false here, will trigger the long click event


        }
    };


    /////////////////////Loading settings/////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    public void LoadSettings() {

        //loading what server to use IP-override?

        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.contains("ip")) {
            override_ip=sp.getString("ip","");
        }

        if (sp.contains("sound")) {
            String sound_check=sp.getString("sound","default");
            if (sound_check.equals("default")) {
                use_notifications=true;
            } else {
                use_notifications=false;
            }
        } else {
            use_notifications=false;
        }


        if (sp.contains("vibration")) {

            String vibration_check=sp.getString("vibration","no");
            if (vibration_check.equals("yes")) {
                vibrate=true;
            } else {
                vibrate=false;
            }

        } else {
            vibrate=false;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==10000) {

            LoadSettings();
        }
    }


    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

}
