/*
 * Makes one blocking HTTP request with HttpURLConnection. Parameters added with AddParam are
 * URL-encoded into a query. Execute appends that query to the url for GET or sends it as a form
 * body for POST. It then stores the status code and body text for getResponseCode and getResponse.
 * Execute blocks, so on Android it has to run off the main thread, and cancelRequest can
 * disconnect it from another thread.
 */
package com.ixlebex.idolinkz;

import com.ixlebex.idolinkz.config.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RestClient {

    public enum RequestMethod {
        GET,
        POST
    }

    private static final String CHARSET = "UTF-8";

    /**
     * Name and value pairs in the order added; duplicates are kept and sent twice.
     */
    private ArrayList<String[]> params;
    private String url;
    private int responseCode;
    private String response;
    private HttpURLConnection connection;

    public RestClient(String url) {
        this.url = url;
        params = new ArrayList<String[]>();
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void Execute(RequestMethod method) throws Exception {
        String query = buildQuery();

        switch (method) {
            case GET: {
                String requestUrl = url;
                // Appends with & when the url already carries a query. Example: a url ending in
                // ?r=x with one param a=1 becomes ...?r=x&a=1. With no params the url is used
                // unchanged.
                if (query.length() > 0) {
                    requestUrl += (url.contains("?") ? "&" : "?") + query;
                }

                connection = openConnection(requestUrl);
                connection.setRequestMethod("GET");
                executeRequest();
                break;
            }
            case POST: {
                connection = openConnection(url);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);

                byte[] body = query.getBytes(CHARSET);
                // Fixed-length streaming needs the exact byte count, so the body is encoded first.
                // Example: username=a&password=b is 21 bytes.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                executeRequest();
                break;
            }
        }
    }

    public void cancelRequest() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Encodes each name and value as UTF-8 form text, so a space becomes + and & becomes %26.
     * Neither may be null.
     */
    private String buildQuery() throws Exception {
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(URLEncoder.encode(param[0], CHARSET));
            query.append("=");
            query.append(URLEncoder.encode(param[1], CHARSET));
        }
        return query.toString();
    }

    private HttpURLConnection openConnection(String requestUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        // Connect and read timeouts are set separately, each CONNECTION_TIME_OUT_SECS seconds
        // converted to milliseconds.
        conn.setConnectTimeout(Constants.CONNECTION_TIME_OUT_SECS * 1000);
        conn.setReadTimeout(Constants.CONNECTION_TIME_OUT_SECS * 1000);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    private void executeRequest() throws Exception {
        try {
            responseCode = connection.getResponseCode();

            // Codes of 400 and above are read from the error stream, so the body of a failing
            // reply still reaches getResponse. If no stream comes back, response keeps its
            // previous value, which is null on a new client.
            InputStream instream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (instream != null) {
                response = convertStreamToString(instream);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, CHARSET));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            // readLine drops line breaks, so each line gets \n back; the text always ends with a
            // newline unless the body is empty.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }
}
