/*
 * Static helpers: an int check, a descending sort of poker cards, and a blocking HTTP POST that
 * returns an HttpResponse instead of throwing.
 */
package com.belrato.hd.gold;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {

    /** Whether the text is a whole number that fits an int; null is not. */
    public static boolean isParsable(String text) {
        // Integer.parseInt throws NumberFormatException for null as well, so null, "12a" and
        // "2147483648" all give false.
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Poker cards (0..51, rank (card + 1) % 13 with 0 the king and 1 the ace, suit card / 13)
     * from the highest rank down, aces high; ties keep the given order.
     */
    public static List<Integer> getSortedPokerCards(String[] cards) {
        List<Integer> sorted = new ArrayList<>();
        for (String card : cards) {
            sorted.add(Integer.parseInt(card));
        }
        // Collections.sort is stable, so equal ranks keep their input order; b minus a puts the
        // highest rank first.
        Collections.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return pokerRank(b) - pokerRank(a);
            }
        });
        return sorted;
    }

    private static int pokerRank(int card) {
        // Card 13 gives 14 (the top) and card 5 gives 6; remainders 1..12 map to 2..13.
        return card % 13 == 0 ? 14 : card % 13 + 1;
    }

    public static HttpResponse postHTTP(String url) {
        return postHTTP(url, "");
    }

    /**
     * Posts the body to the url. A failed connection gives status code -1 with the error text.
     */
    public static HttpResponse postHTTP(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Both timeouts are 15 seconds; a hang longer than that ends as an exception and
            // status -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Codes 400 and above carry their body on the error stream, which may be null, and
            // then the text is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResponse(code, content.toString("UTF-8"));
        } catch (Exception e) {
            return new HttpResponse(-1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
