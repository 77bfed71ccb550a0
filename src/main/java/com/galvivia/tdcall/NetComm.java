/*
 * Runs two one-shot network exchanges on worker threads and reports how each ended to the
 * constructing thread through a Handler. listen_for_server waits up to 4 s for a UDP datagram on
 * port 20001 and splits it into an address and a host name. deleteCall connects to TCP port 9000,
 * writes a table name and reads one reply line. Each worker posts a Message whose arg1 code the
 * handler turns into return_message before calling the listener, so setOnComFinishedListener must
 * be called before either start method.
 */
package com.galvivia.tdcall;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetComm {

    /**
     * Result read by the listener after onComFinished. Codes 6 and 100 replace it with a new
     * two-element array, while the other codes overwrite only index 0 of the current array, so
     * index 1 may still hold an earlier result.
     */
    String[] return_message = {""};
    WifiManager wifi;
    Context ctx;
    private OnComFinishedListener onComFinishedListener;
    ProgressDialog pd;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs NetComm, so this
     * method and its dialog and listener calls run on that thread, not on the workers.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msgs) {
            // A null array is replaced with a one-element "timeout" result.
            if (return_message == null) {
                return_message = new String[1];
                return_message[0] = "timeout";
                pd.dismiss();
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 1) {                                                          // No response from server
                pd.dismiss();
                return_message[0] = "noresponse";
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 2) {                                                          // Waiting for data
                pd.setMessage(ctx.getResources().getString(R.string.receiving));
            } else if (msgs.arg1 == 3) {                                                           // Timeout
                pd.dismiss();
                return_message[0] = "timeout";
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 5) {                                                           // Server has not been found
                pd.dismiss();
                return_message[0] = "servernotfound";
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 6) {                                                           // Server has been found
                pd.dismiss();
                Bundle bb = msgs.getData();
                return_message = new String[2];
                return_message[0] = bb.getString("1");
                return_message[1] = bb.getString("2");
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 30) {                               //No network configured
                pd.dismiss();
                return_message[0] = "nonetwork";
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 31) {                               //Wrong network selected
                pd.dismiss();
                Bundle bb = msgs.getData();
                return_message[0] = "wrongnetwork" + bb.getString("1");
                onComFinishedListener.onComFinished();
            } else if (msgs.arg1 == 100) {
                return_message = new String[2];
                return_message[0] = "OK";
                Bundle bb = msgs.getData();
                return_message[1] = bb.getString("table");
                onComFinishedListener.onComFinished();
            } else {                                                                                // Unexpected events
                pd.dismiss();
                onComFinishedListener.onComFinished();
            }
        }
    };

    public void setOnComFinishedListener(OnComFinishedListener onComFinishedListener) {
        this.onComFinishedListener = onComFinishedListener;
    }

    public interface OnComFinishedListener {
        void onComFinished();
    }

    public NetComm(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Any earlier progress dialog is dismissed and replaced by the one the handler updates and
     * dismisses for this exchange.
     */
    public void listen_for_server() {
        if (pd != null)
            pd.dismiss();
        pd = new ProgressDialog(ctx);
        Thread thread = new Thread(new ServerStatusThread("checkserver"));
        thread.start();
    }

    /**
     * Uses the same dialog handling as listen_for_server. The outcome arrives as code 100 on
     * success, 3 if the connect fails, or 1 if the exchange after connecting fails.
     */
    public void deleteCall(String ipaddress, String tabletodelete) {
        if (pd != null)
            pd.dismiss();
        pd = new ProgressDialog(ctx);
        Thread thread = new Thread(new CloseThread(ipaddress, tabletodelete));
        thread.start();
    }

    public class ServerStatusThread implements Runnable {                                // Thread to catch broadcast information from the TDServer
        String message_to_send;

        public ServerStatusThread(String msg) {
            message_to_send = msg;
        }

        public void run() {
            DatagramSocket socket = null;
            String received_message = "";
            // A null SSID means Wi-Fi is not connected or reports no SSID; code 30 is posted
            // without opening a socket.
            if (getCurrentSsid(ctx) == null) { // If no network
                Message message_to_app = new Message();
                message_to_app.arg1 = 30;
                mHandler.sendMessage(message_to_app);
                return;
            }
            try {
                // Binding fails if port 20001 is already in use, and that failure lands in the
                // catch below as a timeout (code 3).
                socket = new DatagramSocket(20001);
                socket.setSoTimeout(4000);//try for 4 sec and timeout
                // Only the first 50 bytes of a datagram are kept.
                byte[] message = new byte[50];
                DatagramPacket p = new DatagramPacket(message, message.length);
                String temp = null;
                int i;
                socket.receive(p);                                                              // This is where it waits for a message
                temp = "";
                // Leaves i at the index of the first ';' within the 50 bytes, or at 50 if there is
                // none.
                for (i = 0; (i < 50) && (message[i] != ';'); i++) {
                }                             //Get the IP in the message. Data is received as an array.        //reads until the ";"
                // Copies the bytes before the separator, stopping early at a zero byte. Each byte
                // becomes one char, so the text is read as single-byte characters.
                for (int j = 0; (j < i) && (message[j] != 0); j++) {                                 //to copy the IP numbers
                    temp += (char) message[j];
                }
                // Skips the separator. With no ';' i becomes 51, the host loop below does nothing,
                // and the host name stays empty.
                i++;
                received_message = temp;
                temp = "";
                for (; i < 50; i++) {
                    if (message[i] != 0)
                        temp += (char) message[i];                                                   //read until the terminating 0x00
                    else                                                                                        //Copy the rest to get the Windows hostname
                        break;
                }
                Message message_to_app = Message.obtain();                                              // Send the received information to the calling activity for action
                message_to_app.arg1 = 6;
                Bundle bb = new Bundle();
                bb.putString("1", received_message);
                bb.putString("2", temp);
                message_to_app.setData(bb);
                mHandler.sendMessage(message_to_app);
                socket.close();
            } catch (IOException e) {                                                            //Handle exceptions
                Message message_to_app = new Message();
                message_to_app.arg1 = 3;
                mHandler.sendMessage(message_to_app);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    public class CloseThread implements Runnable {                                           //Thread to close a call on the TDServer
        String ipaddress;
        String tabletodelete;

        public CloseThread(String ipaddr, String tab) {
            ipaddress = ipaddr;
            tabletodelete = tab;
        }

        public void run() {
            BufferedReader in = null;
            BufferedWriter out = null;
            Socket sock = new Socket();
            Message message_to_app;
            try {
                // Waits at most 2 s; any connect failure is reported as timeout code 3.
                sock.connect(new InetSocketAddress(ipaddress, 9000), 2000);
            } catch (IOException e) {
                message_to_app = new Message();
                message_to_app.arg1 = 3;                                                          //Timed out
                mHandler.sendMessage(message_to_app);
                return;
            }
            try {
                // A 2 s read timeout bounds readLine. If the server closes without sending a line,
                // readLine returns null, and that null is stored.
                sock.setSoTimeout(2000);
                in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
                out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
                // The table name is written as is, with no line ending, using the writer's default
                // charset, while replies are decoded as ISO-8859-1.
                out.write(tabletodelete);
                out.flush();
                String recv = in.readLine();
                // Written from the worker thread into the shared array just before code 100 is
                // posted.
                return_message[0] = recv;
                message_to_app = new Message();
                Bundle bb = new Bundle();
                bb.putString("table", tabletodelete);
                message_to_app.setData(bb);
                message_to_app.arg1 = 100;
                mHandler.sendMessage(message_to_app);
                sock.close();
            } catch (IOException e) {
                message_to_app = new Message();
                message_to_app.arg1 = 1;                                                          //Server did not send feedback
                mHandler.sendMessage(message_to_app);
            }
            // Closes the socket on the error path as well; any exception from closing is ignored.
            try { sock.close(); } catch (IOException ee) { }
        }
    }

    /**
     * Returns null unless the Wi-Fi network is connected and a non-empty SSID is reported;
     * otherwise returns the SSID string as the platform supplies it.
     */
    public String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }
}
