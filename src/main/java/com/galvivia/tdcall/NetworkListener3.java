package com.galvivia.tdcall;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Started service that polls one server over TCP every 5 s. Each reply is rebroadcast as a "TCP
 * communication" intent with "sender" and "message" extras.
 */
public class NetworkListener3 extends Service {
    static String TCP_COMM = "TCP communication";
    DatagramSocket socket;

    Socket tcp_socket;
    BufferedReader in;
    BufferedWriter out;
    int errorcounter = 0;
    Thread TCPThread;
    String senderIP = "";

    private Boolean shouldRestartSocketListen = true;
    WifiManager.WifiLock mlock = null;
    PowerManager.WakeLock wakeLock = null;


    private void listenAndWaitAndThrowIntent(InetAddress serverIP, Integer TCPPort) throws Exception {                 //Polls the server over TCP and broadcasts the reply
        InetSocketAddress tcp_socket_address = new InetSocketAddress(serverIP, TCPPort);

        //1. Connect TCP socket
        if (tcp_socket == null || tcp_socket.isClosed()) {
            tcp_socket = new Socket();
            // The socket is reused across polls and reopened only once closed. Connect and read
            // each wait up to 2000 ms.
            tcp_socket.connect(tcp_socket_address, 2000);
            tcp_socket.setSoTimeout(2000);
            in = new BufferedReader(new InputStreamReader(tcp_socket.getInputStream(), "ISO-8859-1"));
            out = new BufferedWriter(new OutputStreamWriter(tcp_socket.getOutputStream()));
        }

        //2. Prime connection
        out.write("tdtest");
        // Each poll sends "tdtest" and expects one reply line.
        out.flush();

        //3. Wait for data
        String recv = in.readLine();
        // An empty or missing line becomes a placeholder that lacks "TDCALLS:", so it is reported
        // as error "0".
        if (recv == null || (recv.equals("") == true))
            recv = "no msg received";
        Log.d("msg", recv);
        // Any line received resets the failure count.
        errorcounter = 0;
        if (recv.contains("TDCALLS:") == true)
            broadcastIntent(serverIP.toString(), recv);                                                            //Message center for broadcast intents
        else
            broadcastIntent("error", "0");
    }



    private void broadcastIntent(String sender, String message) {               //Format of intent "sender" + "message"
        Intent intent = new Intent(TCP_COMM);
        intent.putExtra("sender", sender);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    void startTCP(String senderip)   {
        senderIP = senderip;
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Integer TCPPort = 9000;

                try{
                    // Wi-Fi and CPU locks are taken before the loop and released only by
                    // stopListen.
                    holdWifiLock();                                                                     //Get lock on WiFi system and CPU
                    holdWakelock();
                    // The flag is read again after the 5 s sleep, so a stopListen during the
                    // sleep ends the loop without another poll. The address is resolved after the
                    // sleep too, so an address that fails is also retried only every 5 s.
                    while (shouldRestartSocketListen) {
                        Thread.sleep(5000);                                                             //Sleep for 5 sec
                        if (shouldRestartSocketListen) {
                            InetAddress serverIP = InetAddress.getByName(senderIP);
                            listenAndWaitAndThrowIntent(serverIP, TCPPort);
                        }
                    }
                }
                catch(Exception e){
                    errorcounter++;
                    Log.d("TCP", "Error: "+e.getMessage());
                    if (tcp_socket != null && !tcp_socket.isClosed())   {
                        try {
                            tcp_socket.close();
                        }
                        catch (Exception f)   {
                            Log.d("tcp error", "couldn't close tcp socket");
                        }
                    }
                    broadcastIntent("error", Integer.toString(errorcounter));
                    // A failure closes the socket, reports the running failure count and, unless
                    // stopListen was called, starts a fresh thread; this thread then ends. Retries
                    // are at least 5 s apart because each thread sleeps first.
                    if (shouldRestartSocketListen)
                        startTCP(senderIP);
                }
            }
        });
        TCPThread.start();
    }

    void stopListen() {
        shouldRestartSocketListen = false;
        // Sent before the sockets close, so receivers learn of the stop first.
        broadcastIntent("", "serverstopped");                                                          //Broadcast to MainActivity

        releaseWifiLock();
        releaseWakelock();

        if (socket != null && !socket.isClosed())   {
            socket.close();
        }
        if (tcp_socket != null && !tcp_socket.isClosed())   {
            try {
                tcp_socket.close();
            }
            catch (Exception e) {
                Log.d("stoplistener", "couldn't close tcp socker");
            }
        }
    }

    @Override
    public void onCreate()  {
    }

    @Override
    public void onDestroy()   {
        stopListen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        shouldRestartSocketListen = true;                                                               //Make sure that the flag is true
        // START_STICKY restarts deliver a null intent, which has no ip, so no polling thread
        // starts then. Each start with an ip launches another thread.
        Bundle b = intent != null ? intent.getExtras() : null;                                          //Intent is null when the system restarts the service
        if(b != null)   {
            senderIP = b.getString("ip");
            startTCP(senderIP);                                                                             //Connect to a specific address
            broadcastIntent("", "serverstarted");                                                           //No error ==> error variable = ""
            Log.d("UDP", "Service started");
        }
        else    {
            Log.d("UDP", "Service was not started. Missing IP");
        }
        return START_STICKY;
    }


//-------- WiFi and CPU lock section ------
    private void holdWakelock() {
        PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock == null)   {
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BridgeTD::wakelock");
        }
        // Acquired only when not held, so repeated startTCP calls do not stack holds.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }


    private void releaseWakelock() {
        if (wakeLock == null) {
            Log.w("wakelock", "#releaseWakelock wakeLock was not created previously");
        }
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }


    private void holdWifiLock()   {
            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (mlock == null)  {
                mlock =  manager.createWifiLock("lockWifi");
            }
            // Not reference counted, so one release undoes any number of acquires.
            mlock.setReferenceCounted(false);
            if (!mlock.isHeld())    {
                mlock.acquire();
            }
    }

    private void releaseWifiLock()  {
        if (mlock == null)  {
            Log.w("wifilock", "#releaseWifiLock mWifiLock was not created previously");
        }
        if (mlock != null && mlock.isHeld())
            mlock.release();
    }
//------------------------------------------

        @Override
        public IBinder onBind(Intent intent)    {
        // Start-only service; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
