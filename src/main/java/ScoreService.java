/*
 * Builds URL query strings for a remote score, ad and resource service and sends them with an HTTP
 * connection, recording the outcome on a ScoreService instance. Every request builder starts with
 * the shared header, adds its own fields and ends with the MISCPAYLOAD field. The static host,
 * port, path, gameId, gameVersion, locale and userId are read when a string is built or sent, so
 * they must be set first. A null value there is appended as the text "null". sendRequest moves the
 * instance's state field forward and fills status and responseBody, which the caller reads
 * afterwards.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreService {
    /**
     * Stays -1 until a send finishes. After a send it holds 0 for a server success, 23 for any
     * other server code, the HTTP code for a non-OK reply, 25 for a null connection or any other
     * throwable, and 26 when no connection can be found.
     */
    public int status = -1;
    public byte[] responseBody = null;
    /**
     * Steps are 1 ready, 2 connecting, 3 HTTP 200 received, 4 body read, 5 body parsed, 6 failed,
     * and 7 for a send attempted when not ready.
     */
    public int state = 1;
    /**
     * These values are static, so every instance and every builder uses the same ones.
     */
    public static String host = null;
    public static String port = null;
    public static String path = null;
    public static String gameId = null;
    public static String gameVersion = null;
    public static String locale = null;
    public static String userId = null;

    /**
     * Joins each key and value, both URL-encoded, as key|value and separates the pairs with
     * commas. For example {a=1, b=2} gives "MISCPAYLOAD=a|1,b|2", with the pair order taken from
     * the Hashtable enumeration. An empty table gives "MISCPAYLOAD=". Keys and values must be
     * Strings or the casts throw.
     */
    private static String buildMiscPayload(Hashtable misc) {
        StringBuffer s = new StringBuffer();
        StringBuffer pairs = new StringBuffer();
        Enumeration keys = misc.keys();
        int count = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) misc.get(key);
            if (count >= 1) {
                pairs.append(",");
            }
            pairs.append(UrlEncoder.urlEncode(key));
            pairs.append("|");
            pairs.append(UrlEncoder.urlEncode(value));
            count++;
        }
        s.append("MISCPAYLOAD");
        s.append("=");
        s.append(pairs.toString());
        return s.toString();
    }

    /**
     * gameId and gameVersion are appended without URL encoding. The MUID field appears only when
     * userId is non-null.
     */
    private static String buildHeader(String trans) {
        StringBuffer s = new StringBuffer();
        s.append("TRANS");
        s.append("=");
        s.append(trans);
        s.append("&");
        s.append("VER");
        s.append("=");
        s.append("1.0");
        s.append("&");
        s.append("GAMEID");
        s.append("=");
        s.append(gameId);
        s.append("&");
        s.append("GAMEVER");
        s.append("=");
        s.append(gameVersion);
        if (userId != null) {
            s.append("&");
            s.append("MUID");
            s.append("=");
            s.append(userId);
        }
        return s.toString();
    }

    /**
     * For example, levels {"1","2"} and numPerLevel 5 append
     * "&LEVELS=1,2&NUMPERLVL=5&MISCPAYLOAD=...". An empty array leaves "LEVELS=" with no value.
     */
    public static String buildGetScoresRequest(String[] levels, int numPerLevel, Hashtable misc) {
        StringBuffer s = new StringBuffer();
        s.append(buildHeader("GETHS"));
        StringBuffer levelList = new StringBuffer();
        for (int i = 0; i < levels.length; i++) {
            if (i >= 1) {
                levelList.append(",");
            }
            levelList.append(UrlEncoder.urlEncode(levels[i]));
        }
        s.append("&");
        s.append("LEVELS");
        s.append("=");
        s.append(levelList.toString());
        s.append("&");
        s.append("NUMPERLVL");
        s.append("=");
        s.append(String.valueOf(numPerLevel));
        s.append("&");
        s.append(buildMiscPayload(misc));
        return s.toString();
    }

    /**
     * Each score is URL-encoded before the scores are joined with commas, so a comma inside a
     * score cannot split the list.
     */
    public static String buildPostScoresRequest(String[] scores, Hashtable misc) {
        StringBuffer s = new StringBuffer();
        s.append(buildHeader("POSTHS"));
        StringBuffer scoreList = new StringBuffer();
        for (int i = 0; i < scores.length; i++) {
            if (i >= 1) {
                scoreList.append(",");
            }
            scoreList.append(UrlEncoder.urlEncode(scores[i]));
        }
        s.append("&");
        s.append("SCORES");
        s.append("=");
        s.append(scoreList.toString());
        s.append("&");
        s.append(buildMiscPayload(misc));
        return s.toString();
    }

    /**
     * pkgId is appended as given, without URL encoding.
     */
    public static String buildAdRequest(String pkgId, Hashtable misc) {
        StringBuffer s = new StringBuffer();
        s.append(buildHeader("ADGENREQ"));
        s.append("&");
        s.append("ADPKGID");
        s.append("=");
        s.append(pkgId);
        s.append("&");
        s.append(buildMiscPayload(misc));
        return s.toString();
    }

    /**
     * Unlike the other builders, the caller picks the transaction name. locale goes in raw, while
     * phone, uid and userName are URL-encoded.
     */
    public static String buildRegisterRequest(String trans, String phone, String uid, String userName, Hashtable misc) {
        StringBuffer s = new StringBuffer();
        s.append(buildHeader(trans));
        s.append("&");
        s.append("ADLOCALE");
        s.append("=");
        s.append(locale);
        s.append("&");
        s.append("PHONE");
        s.append("=");
        s.append(UrlEncoder.urlEncode(phone));
        s.append("&");
        s.append("USERID");
        s.append("=");
        s.append(UrlEncoder.urlEncode(uid));
        s.append("&");
        s.append("UNAME");
        s.append("=");
        s.append(UrlEncoder.urlEncode(userName));
        s.append("&");
        s.append(buildMiscPayload(misc));
        return s.toString();
    }

    /**
     * resourceName is appended without URL encoding.
     */
    public static String buildGetRezRequest(String resourceName, Hashtable misc) {
        StringBuffer s = new StringBuffer();
        s.append(buildHeader("GETREZ"));
        s.append("&");
        s.append("REZNAME");
        s.append("=");
        s.append(resourceName);
        s.append("&");
        s.append(buildMiscPayload(misc));
        return s.toString();
    }

    /**
     * Indices 0 to 4 and 6 are read, so adInfo needs at least seven entries. A type other than
     * ADREQNEW or ADUPDATE yields an empty string.
     */
    public static String buildAdUpdateRequest(String[] adInfo, String[] adStats, Hashtable misc) {
        String type = adInfo[0];
        String packageId = adInfo[1];
        String lastUpdate = adInfo[2];
        String phone = adInfo[3];
        String adsId = adInfo[4];
        String gamesPlayed = adInfo[6];
        StringBuffer s = new StringBuffer();
        // ADREQNEW reads only phone (index 3) and adsId (index 4) from adInfo and ignores adStats.
        if (type.equals("ADREQNEW")) {
            s.append(buildHeader("ADREQNEW"));
            s.append("&");
            s.append("ADLOCALE");
            s.append("=");
            s.append(locale);
            s.append("&");
            s.append("PHONE");
            s.append("=");
            s.append(UrlEncoder.urlEncode(phone));
            s.append("&");
            s.append("USERID");
            s.append("=");
            s.append(UrlEncoder.urlEncode(adsId));
            s.append("&");
            s.append(buildMiscPayload(misc));
        } else if (type.equals("ADUPDATE")) {
            s.append(buildHeader("ADUPDATE"));
            s.append("&");
            s.append("ADLOCALE");
            s.append("=");
            s.append(locale);
            s.append("&");
            s.append("ADPKGID");
            s.append("=");
            s.append(packageId);
            s.append("&");
            s.append("LASTUPDATE");
            s.append("=");
            s.append(lastUpdate);
            s.append("&");
            s.append("GAMESPLAYED");
            s.append("=");
            s.append(gamesPlayed);
            s.append("&");
            StringBuffer statList = new StringBuffer();
            for (int i = 0; i < adStats.length; i++) {
                if (i >= 1) {
                    statList.append(",");
                }
                statList.append(adStats[i]);
            }
            s.append("ADSTATS");
            s.append("=");
            s.append(statList.toString());
            s.append("&");
            s.append(buildMiscPayload(misc));
        }
        return s.toString();
    }

    // The response starts with a 4-byte big-endian status code followed by the body
    private void parseResponse(byte[] data) {
        // Masking each byte with 255 stops sign extension. For example, the bytes 0,0,1,2 give
        // 258. Data shorter than four bytes throws here, and sendRequest's Throwable handler then
        // records status 25.
        this.status = ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255);
        if (this.status == 0) {
            this.responseBody = new byte[data.length - 4];
            System.arraycopy(data, 4, this.responseBody, 0, this.responseBody.length);
            return;
        }
        // Every nonzero server code becomes 23, but the body after the four status bytes is still
        // kept.
        this.status = 23;
        this.responseBody = new byte[data.length - 4];
        System.arraycopy(data, 4, this.responseBody, 0, this.responseBody.length);
    }

    public final void sendRequest(String request) {
        // An instance sends only once, from state 1. Any later call sets state 7 and returns
        // without touching the network.
        if (this.state != 1) {
            this.state = 7;
            return;
        }
        try {
            GolfCanvas.showMessageAndRepaint(null, "Making Connection", false);
            this.state = 2;
            // true requests timeout exceptions.
            HttpConnection connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(host)
                    .append(":").append(port).append(path).append("?").append(request).toString(), Connector.READ_WRITE, true);
            GolfCanvas.showMessageAndRepaint(null, "Connected", false);
            if (connection != null) {
                GolfCanvas.showMessageAndRepaint(null, "Waiting for Network", false);
                // The call waits for the server's reply. The progress messages before and after it
                // tell the user which stage is running.
                int responseCode = connection.getResponseCode();
                GolfCanvas.showMessageAndRepaint(null, "Downloading", false);
                if (responseCode == HttpConnection.HTTP_OK) {
                    // State 3 is set before reading, so if the stream or the data is null, state
                    // stays at 3 and status stays unchanged.
                    this.state = 3;
                    InputStream stream = connection.openInputStream();
                    if (stream != null) {
                        byte[] data = GolfCanvas.readStream(stream, true, connection.getHeaderField("content-length"));
                        if (data != null) {
                            this.state = 4;
                            parseResponse(data);
                            this.state = 5;
                        }
                    }
                } else {
                    connection.getResponseMessage();
                    // A non-OK reply stores the raw HTTP code as status, so status can hold HTTP
                    // codes as well as this class's own codes.
                    this.status = responseCode;
                    this.state = 6;
                }
                connection.close();
                GolfCanvas.showMessageAndRepaint(null, "Connection Closed", false);
            } else {
                GolfCanvas.showMessageAndRepaint(null, "Failed Connection", false);
                this.status = 25;
                this.state = 6;
            }
        } catch (ConnectionNotFoundException e) {
            // This case is handled before the general Throwable handler, so a missing connection
            // gets its own status, 26.
            GolfCanvas.showMessage(null, "Failed Connection");
            this.status = 26;
            this.state = 6;
        } catch (Throwable e) {
            GolfCanvas.showMessage(null, "Failed Connection");
            this.status = 25;
            this.state = 6;
        }
    }

    // Formats as MMddyyyyHHmm in the default time zone
    public static String formatTimestamp(Date timestamp) {
        try {
            // Calendar months count from 0, hence month + 1. For example, month 0 and day 5 begin
            // the result with "0105". Month, day, hour and minute are padded to two digits, and
            // the year is appended without padding.
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getDefault());
            c.setTime(timestamp);
            StringBuffer s = new StringBuffer();
            int month = c.get(Calendar.MONTH);
            if (month + 1 < 10) {
                s.append("0");
            }
            s.append(month + 1);
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                s.append("0");
            }
            s.append(day);
            s.append(c.get(Calendar.YEAR));
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                s.append("0");
            }
            s.append(hour);
            int minute = c.get(Calendar.MINUTE);
            if (minute < 10) {
                s.append("0");
            }
            s.append(minute);
            return s.toString();
        } catch (Exception e) {
            // Any exception from the Calendar calls returns this fixed fallback string instead of
            // failing.
            return "10181970010101";
        }
    }
}
