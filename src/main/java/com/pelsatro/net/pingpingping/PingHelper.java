package com.pelsatro.net.pingpingping;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

/**
 * Ping Ping Ping helper methods.
 */
public class PingHelper {
    public static final String TAG = "PingHelper";


    /**
     * Convert OUI text file to Hashmap. Each line in the resource is "<key> <value>", split at the
     * first space only, so the value may itself contain spaces. Lines with no space are skipped,
     * and a later duplicate key overwrites an earlier one. The map passed in is filled and
     * returned. On a read error it comes back only partly filled, without the timing log.
     */
    public static ConcurrentHashMap<String, String> ouiFileToHash(Context c, int resourceId, ConcurrentHashMap<String, String> map) {
        long start = System.currentTimeMillis();
        InputStream inputStream = c.getResources().openRawResource(resourceId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader bufferedreader = new BufferedReader(inputreader);
        String line;
        try {
            while ((line = bufferedreader.readLine()) != null) {
                if (line.contains(" ")) {
                    String[] dat = line.split(" ",2);
                    map.put(dat[0], dat[1]);
                }
            }
        } catch (IOException e){
            return map;
        } finally {
            try { bufferedreader.close(); } catch (IOException e) {}
        }
        float elapsed = (System.currentTimeMillis() - start) * 0.001f;
        Log.i(TAG, "getOui found: " + map.size() + " elapsed: " + elapsed);
        return map;
    }

    /***
     * Use raw socket to check port
     */
    public static boolean isReachableByTcp(String host, int port, int timeout) {
        boolean reachable = false;
        Socket socket = new Socket();
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeout);
            Log.v(TAG, String.format("%s isReachableByTcp closed: %s channel %s class %d",
                    host, socket.isClosed(), socket.getChannel(), socket.getTrafficClass()));
            reachable = socket.isConnected();
        } catch (IOException e) {
            // Routine unreachable failures are not logged, so a full scan does not flood the log.
            if (!e.toString().toLowerCase().contains("no route to host") &&
                    !e.toString().toLowerCase().contains("connection timed out") &&
                    !e.toString().contains("SocketTimeoutException"))
                Log.v(TAG, "isReachableByTcp: " + e.toString() + " ip: " + host);
        } finally {
            // Closed whether or not connect succeeded.
            try { socket.close(); } catch (IOException e) {}
        }
        return reachable;
    }

    /***
     * Use raw socket to get hostname
     */
    public static String getTcpHostname(String host, int port, int timeout) {
        String hostname = null;
        Socket socket = new Socket();
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeout);
            // Returns null when the connection fails; the name comes from the address only after a
            // successful connect.
            hostname = socketAddress.getHostName();
        } catch (IOException e) {
            Log.d(TAG, "getTcpHostname: " + e.toString() + " ip: " + host + " port: " + port);
        } finally {
            try { socket.close(); } catch (IOException e) {}
        }
        return hostname;
    }

    /***
     * Use URL object to check ip (really meant for websites)
     */
    public static boolean isReachableByUrl(String urlString, int timeout) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout);
            urlc.setRequestMethod("HEAD");
            if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > 13) {
                urlc.setRequestProperty("Connection", "close");
            }
            // Any HTTP status, including errors, counts as reachable; only a response is required.
            urlc.getResponseCode();
            return true;
        } catch (java.io.EOFException e) {
            // Early EOF: something answered on the port
            Log.w(TAG, "isReachableByUrl: " + urlString + " e: " + e.toString());
            return true;
        } catch (java.net.SocketTimeoutException e) {
            // java.net.SocketTimeoutException: Read timed out
            return false;
        } catch (java.net.ConnectException e) {
            // Connection refused still means the host is there
            if (e.toString().toUpperCase().contains("ECONNREFUSED")) {
                return true;
            }
        } catch (java.io.IOException e) {
            // Unexpected end of stream: the host answered but closed the connection
            if (e.toString().toLowerCase().contains("unexpected end of stream")) {
                return true;
            }
        } catch (Exception e) {
            Log.v(TAG, "isReachableByUrl: " + urlString + " e: " + e.toString());
            return false;
        }
        return false;
    }

    /***
     * Ping check
     */
    public static boolean isReachableByPing(String host, int timeout) {
        boolean reachable = false;
        if (!host.equals("0.0.0.0")) {
            try {
                // isReachable uses ICMP when permitted and otherwise a TCP probe, so a false
                // result does not rule out the host.
                reachable = InetAddress.getByName(host).isReachable(timeout);
            } catch (Exception e) {
                Log.d(TAG, "isReachableByPing failed. ip: " + host);
            }
        }
        return reachable;
    }

    /***
     * Grab title
     */
    public static String getHttpTitle(String url, int timeout) {
        Pattern TITLE_TAG = Pattern.compile("\\<title>(.*)\\</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            ContentType contentType = getContentTypeHeader(conn);
            // Only an exact "text/html" media type is read; other types give null.
            if (contentType != null && contentType.contentType.equals("text/html")) {
                Charset charset = getCharset(contentType);
                if (charset == null) {
                    charset = Charset.defaultCharset();
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
                int n = 0, totalRead = 0;
                char[] buf = new char[1024];
                StringBuilder content = new StringBuilder();
                // Stops once at least 4096 chars are read. The last chunk can take the total up to
                // 5119, so the title must appear near the top of the page.
                try {
                    while (totalRead < 1024 * 4 && (n = reader.read(buf, 0, buf.length)) != -1) {
                        content.append(buf, 0, n);
                        totalRead += n;
                    }
                } finally {
                    // Closed on a read timeout or error too, which also closes the connection stream.
                    reader.close();
                }
                Matcher matcher = TITLE_TAG.matcher(content);
                // The greedy DOTALL group runs to the last </title>. Whitespace and angle brackets
                // are collapsed to single spaces.
                return matcher.find() ? matcher.group(1).replaceAll("[\\s\\<>]+", " ").trim() : null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static ContentType getContentTypeHeader(URLConnection conn) {
        int i = 0;
        boolean moreHeaders;
        do {
            String headerKey = conn.getHeaderFieldKey(i);
            String headerValue = conn.getHeaderField(i);
            // Header names ignore case, so "Content-type" matches too. The loop ends at the first
            // index where both key and value are null.
            if (headerKey != null && headerKey.equalsIgnoreCase("Content-Type")) {
                return new ContentType(headerValue);
            }
            i++;
            moreHeaders = headerKey != null || headerValue != null;
        } while (moreHeaders);
        return null;
    }

    private static Charset getCharset(ContentType contentType) {
        if (contentType != null && contentType.charsetName != null && Charset.isSupported(contentType.charsetName)) {
            return Charset.forName(contentType.charsetName);
        } else {
            return null;
        }
    }

    private static final class ContentType {
        private static final Pattern CHARSET_HEADER = Pattern.compile("charset=([-_a-zA-Z0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private String contentType;
        private String charsetName;
        private ContentType(String headerValue) {
            if (headerValue == null) {
                throw new IllegalArgumentException("ContentType must be constructed with a not-null headerValue");
            }
            // The charset is looked for only when the header has parameters after ';'. Otherwise
            // the whole value is the media type and charsetName stays null.
            int n = headerValue.indexOf(";");
            if (n != -1) {
                contentType = headerValue.substring(0, n);
                Matcher matcher = CHARSET_HEADER.matcher(headerValue);
                if (matcher.find()) {
                    charsetName = matcher.group(1);
                }
            } else {
                contentType = headerValue;
            }
        }
    }

    /***
     * Name server lookup
     */
    public static String reverseDnsLookup(String ip) {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Log.e(TAG, "reverseDnsLookup: " + e.toString());
            // Unresolvable input gives an empty string. Otherwise getHostName returns the address
            // text when no reverse name exists.
            return "";
        }
        return addr.getHostName();
    }

    /***
     * Grab local device's ip
     */
    public static String getInternalIp(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ipString = Integer.toBinaryString(ipAddress);
        while (ipString.length() < 32) {
            ipString = "0" + ipString;
        }
        String ip1 = ipString.substring(0, 8);
        String ip2 = ipString.substring(8, 16);
        String ip3 = ipString.substring(16, 24);
        String ip4 = ipString.substring(24, 32);
        String localIp = Integer.parseInt(ip4, 2) + "." +
                Integer.parseInt(ip3, 2) + "." +
                Integer.parseInt(ip2, 2) + "." +
                Integer.parseInt(ip1, 2);
        return localIp;
    }

    /***
     * Grab local device's mac
     */
    public static String getLocalMac(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String localMac = wifiInfo.getMacAddress();
        Log.v(TAG, "localMac: " + localMac);
        return localMac;
    }

    /***
     * Grab external (net facing) ip
     */
    public static String getExternalIp() {
        String ip = "0.0.0.0";
        try {
            ip = Jsoup.connect("http://www.checkip.org").get().
                    getElementById("yourip").select("h1").first().
                    select("span").text();
        } catch (Exception e) {
            Log.e(TAG, "getExternalIp:  ip:  " + e.toString());
        }
        return ip;
    }

    /***
     * Method to get mac address from arp table
     */
    private static ArrayList<String> getMacAndHost(String ip)
    {
        ArrayList<String> results = new ArrayList<>();
        // Matches only lowercase hex groups separated by colons. Each matching arp line adds its
        // MAC, then its host name when one was resolved.
        Pattern macpt = Pattern.compile("[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+");
        String[] cmd = {"arp", ip};
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line = reader.readLine();line!= null;line = reader.readLine()) {
                Matcher m = macpt.matcher(line);
                if (m.find()) {
                    String mac = m.group(0);
                    results.add(mac);
                    Log.v(TAG, "getMac: " + ip + " line: " + line);
                    // arp prints "?" in place of a name it could not resolve, so no host name is
                    // added for that line.
                    if (!line.startsWith("?")) {
                        String hostname = line.split(" ")[0];  //arp format:  hostname (ip) at mac on iface
                        results.add(hostname);
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Also closes the process's streams.
            if (p != null) p.destroy();
        }
        return results;
    }

    public static LinkedHashSet<String> getMacAndHostAndMfg(String ip) {
        ArrayList<String> results;
        // The device's own address is taken from the stored MAC rather than the arp command.
        if (ip.equals(MainFragment.internalIp) && MainFragment.localMac != null) {
            results = new ArrayList<>();
            results.add(MainFragment.localMac);
        } else {
            results = getMacAndHost(ip);
        }
        if (results.size() > 0) {
            String mac = results.get(0);
            // The first six hex digits of the MAC form the manufacturer key. Example:
            // "aa:bb:cc:dd:ee:ff" gives "AABBCC".
            String key = mac.replace(":", "").substring(0,6).toUpperCase();
            if (MainFragment.macLookup.containsKey(key)) {
                results.add(MainFragment.macLookup.get(key));
            }
            if (MainFragment.macToNote.containsKey(mac)) {
                results.add(MainFragment.macToNote.get(mac));
            }
        }
        // The set drops duplicates but keeps the order: MAC first, then host names, manufacturer
        // and note.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        set.addAll(results);
        return set;
    }

    public static class CheckIp {
        Thread t;
        Pattern ipPattern = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");

        public CheckIp(final String ip, final int port, final int timeout,
                       final ConcurrentHashMap<String,Integer> results,
                       final ConcurrentHashMap<String,String> extras,
                       final boolean local) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    float elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                    LinkedHashSet<String> ipExtra = new LinkedHashSet<>();
                    // Result bits: 1 means ping or HTTP answered, 2 means the port answered or a
                    // page title was found. So 3 means both and 2 means the port only.
                    int result = 0;
                    boolean isIp = ipPattern.matcher(ip).find();
                    if (PingHelper.isReachableByPing(ip, 300)) {
                        result = 1;
                        elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                        Log.v(TAG, String.format("%s: accessible by ping %.2f", ip, elapsed));
                    } else {
                        if (port == 80) {
                            // Only a 0.3 share of the timeout goes to the HTTP probe and to the
                            // title fetch. With 1000 ms, each gets 300 ms.
                            if (PingHelper.isReachableByUrl("http://" + ip, (int)(timeout*0.3))) {
                                result = 1;
                                elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                                Log.v(TAG, String.format("%s: accessible by url %.2f", ip, elapsed));
                            }
                        }
                    }
                    if (!isIp && result == 0) {
                        Log.w(TAG, String.format("%s: unable to access!!", ip));
                    }
                    if (result > 0 && port == 80) {
                        String title = PingHelper.getHttpTitle("http://" + ip, (int)(timeout*0.3));
                        elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                        // A title equal to the ip adds nothing, so it falls back to a plain TCP
                        // check of port 80 to earn bit 2.
                        if (title != null && !title.equals(ip)) {
                            Log.v(TAG, "found port 80 on: " + ip + " title: " + title + " elapsed: " + elapsed);
                            ipExtra.add(title);
                            result += 2;
                        } else if (PingHelper.isReachableByTcp(ip, port, timeout)) {
                            Log.v(TAG, "no title found port 80 on: " + ip);
                            result += 2;
                        }
                    } else if (PingHelper.isReachableByTcp(ip, port, timeout)) {
                        result += 2;
                        elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                        Log.v(TAG, String.format("%s: isReachableByTcp port %d elapsed %.1f", ip, port, elapsed));
                    }
                    if (!isIp && result == 2) {
                        Log.w(TAG, String.format("%s: unable to access by url but okay with TCP!!", ip));
                    }
                    if (isIp && result > 0 && local) {
                        try {
                            LinkedHashSet<String> results = getMacAndHostAndMfg(ip);
                            elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                            Log.v(TAG, "getMacAndHostAndMfg size: " + results.size() +
                                    " ip: " + ip + " result: " + result +
                                    " ipExtra.size: " + ipExtra.size() + " elapsed: " + elapsed);
                            if (results.size() > 0) {
                                ipExtra.addAll(results);
                            } else {
                                // For a local address with no ARP entry, a port-only answer is
                                // dropped and the host counts as not found.
                                if (result == 2) {
                                    result = 0;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "getLocalHostname: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    elapsed = (System.currentTimeMillis() - startTime) * 0.001f;
                    // The timeout is in ms and elapsed is in seconds. With 1000 ms, hosts taking
                    // over 2.0 s are logged, but only hosts ending in 254 or hosts that answered.
                    if (elapsed > timeout * 2f*.001f && (ip.endsWith("254") || result > 0)) {
                        Log.v(TAG, String.format("host %s took %.1f to scan. result: %d", ip, elapsed, result));
                    }

                    if (!isIp && result == 2) {
                        ipExtra.add("Not reliably accessible. Consider increasing timeout or switch to another host.");
                    }
                    // Hosts with no result and no extras are left out of results. An extras entry,
                    // possibly empty, is still written for every host.
                    if (result > 0 || ipExtra.size() > 0) {
                        results.put(ip, result);
                    }
                    String extraStr = TextUtils.join("\n", ipExtra);
                    extras.put(ip, extraStr);
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
        }
        /**
         * If the thread cannot be started, this host is not scanned. The one-second sleep gives
         * memory time to recover before the next host is started.
         */
        public void start() {
            try {
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
                System.gc();
                try {
                    Log.w(TAG, "CheckIp.start: " + e.toString());
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    //ignore
                }
            }
        }
    }

    /***
     * Scan ip's
     */
    public static void scanIps(Context context, HashSet<String> addresses,
                               ConcurrentHashMap<String,Integer> results,
                               ConcurrentHashMap<String,String> extras,
                               boolean local) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int port = Integer.parseInt(sharedPref.getString(context.getString(R.string.search_port_title),
                "22"));
        int timeout = Integer.parseInt(sharedPref.getString(context.getString(R.string.access_timeout_title),
                context.getString(R.string.access_timeout_default)));
        // This is the pause in ms between thread starts. A 1000 ms timeout gives 1000*0.002 + 2 =
        // 4 ms.
        int sleep_time = (int)(timeout * 0.002f) + 2;  //sleep after running
        Runtime runtime = Runtime.getRuntime();
        // The low-memory mark is fixed once, from the free memory at the start of the scan.
        long minRunningMemory = (int)(runtime.freeMemory() * .2); // 20% of free memory
        Log.v(TAG, String.format("Memory: %d/%d", runtime.freeMemory(), runtime.totalMemory()));
        ArrayList<CheckIp> sciList = new ArrayList<>();
        for (String ip : addresses) {
            try {
                CheckIp sci = new CheckIp(ip, port, timeout, results, extras, local);
                sciList.add(sci);
                sci.start();
                if (runtime.freeMemory() < minRunningMemory) {
                    // Each low-memory hit widens the pause: 4 becomes 4*1.5 + 5 = 11, then 21, and
                    // so on.
                    sleep_time = (int)(sleep_time * 1.5) + 5;
                    Log.w(TAG, String.format("Low memory %.1f for %s! Setting sleep_time to %d",
                            runtime.freeMemory()*0.001f, ip, sleep_time));
                    System.gc();
                }
                Thread.sleep(sleep_time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Wait for threads to complete.
        try {
            for (CheckIp c : sciList) {
                // Each join waits up to three timeouts. A thread still running afterwards is not
                // stopped and may write to results and extras after this returns.
                c.t.join(timeout * 3);
            }
            sciList.clear();
            System.gc();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void invokeShare(Context context, String searchExpr, int resultsNum, ArrayList<String> data) {
        String subject = String.format(context.getString(R.string.scan_results), searchExpr);
        String text = String.format(context.getString(R.string.pingable_short), resultsNum);
        text += "\n\n" + TextUtils.join("\n", data);
        text += "\n\n";
        text += String.format(context.getString(R.string.generated_by), context.getString(R.string.app_name));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        String title = String.format("%s (%d)",subject, resultsNum);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /***
     * Show ip in device's browser
     */
    public static void ipItemClick(Context context, View view) {
        try {
            TextView host = (TextView) view.findViewById(R.id.item_title);
            String url = host.getText().toString();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            // Row text may be "ip title" or "ip\nhost"; only the first token becomes the URL. The
            // scheme prefix added above has no space or newline, so it survives the split.
            if (url.contains(" "))  //title found.... lets clean that up.
                url = url.split(" ")[0];
            if (url.contains("\n"))    //HOST category
                url = url.split("\n")[0];
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browse);
        } catch (Exception e) {
            Log.w(TAG, "onItemClick: " + e.toString());
        }
    }

    private static void processMacNote(Context context, TextView extrasView, final String mac, final String extras) {
        final EditText input = new EditText(context);
        if (MainFragment.macToNote.containsKey(mac)) {
            input.setText(MainFragment.macToNote.get(mac));
        }
        new AlertDialog.Builder(context)
            .setTitle("Save note")
            .setMessage("This note will be displayed under the MAC address when the device is accessible.")
            .setView(input)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String inputStr = input.getText().toString();
                    // An empty note deletes the stored one, but the row text is left unchanged
                    // until the next scan.
                    if (inputStr.length() == 0) {
                        MainFragment.macToNote.remove(mac);
                    } else {
                        MainFragment.macToNote.put(mac, inputStr);
                        // The new note is appended under the current extras. Any older note
                        // already shown stays in the row too.
                        String newExtras = extras + "\n" + inputStr;
                        extrasView.setText(newExtras);
                        extrasView.invalidate();
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //no op
                }
            }).show();
    }
    /***
     * Lets the user store a note about the mac address shown in the item
     */
    public static boolean ipItemLongClick(Context context, final View view) {
        try {
            TextView extrasView = (TextView) view.findViewById(R.id.item_extra);
            String extras = extrasView.getText().toString();
            Log.i(TAG, "ipItemLongClick: " + extras + " length: " + extras.length());
            // No text shorter than 12 chars can hold a MAC line.
            if (extras.length() < 12)
                return false;
            for (String extra : extras.split("\n")) {
                int colonCount = StringUtils.countMatches(extra, ":");
                // A MAC line has exactly 17 chars with 5 colons, as in "aa:bb:cc:dd:ee:ff". Only
                // the first such line gets the note.
                if (colonCount == 5 && extra.length() == 17) {
                    processMacNote(context, extrasView, extra, extras);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "onItemLongClick: " + e.toString());
        }
        return false;
    }


    /***
     * Take partial scan results and merge with data structure for view
     */
    public static void setModel(String ip, ConcurrentHashMap<String,Integer> searchResults,
                                ConcurrentHashMap<String,Integer> resultCounts,
                                ConcurrentHashMap<String,String> extras,
                                ArrayList<Model>viewData) {
        try {
            // Unboxing throws when the ip has no count; the catch below then skips adding any row
            // for it.
            int count = resultCounts.get(ip);
            if (searchResults.containsKey(ip)) {
                // Bit value 2 is set only when the port or page check in CheckIp succeeded,
                // whatever the ping outcome.
                boolean tcpSuccess = (searchResults.get(ip) & 2) > 0;  //3 = ping && port, 1 = ping, 0 = nothing
                int tcpIcon = tcpSuccess ? R.drawable.ic_check : R.drawable.ic_cross;
                // The entry is consumed, so a second call for the same ip shows it as unreachable
                // unless a new result arrives.
                searchResults.remove(ip);
                Model m = new Model(ip, R.drawable.ic_check, tcpIcon, count);
                if (extras.containsKey(ip))
                    m.extras = extras.get(ip);
                viewData.add(m);
            } else {
                viewData.add(new Model(ip, R.drawable.ic_cross, R.drawable.ic_cross, count));
            }
        } catch (Exception e) {
            Log.e(TAG, "setModel: " + e.toString());
        }
    }


    /***
     * Fetches the external ip in the background
     */
    public static class GetExternalIpTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread because it fetches a web page; the result lands in a shared
            // static field.
            MainFragment.externalIp = PingHelper.getExternalIp();
            return null;
        }
    }
}
