package com.jaldalix.onesongaday;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Learns today's date from a web server, so that the day does not follow the device's clock.
 */
public class ReadWebPageEx {
    /** The server asked for the date; runs and tests point it at a server on this machine. */
    public static String url = "https://example.com/";

    /** Returns the date of the server's answer (its Date header) as dd-MM-yyyy. */
    public String ReadWebPage() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getDate() is 0 when the server can't be reached or sends no Date header.
            long date = connection.getDate();
            if (date == 0) {
                throw new IOException("No date from " + url);
            }
            return new SimpleDateFormat("dd-MM-yyyy").format(new Date(date));
        } finally {
            connection.disconnect();
        }
    }
}
