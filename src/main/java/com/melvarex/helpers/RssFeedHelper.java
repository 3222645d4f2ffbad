/*
 * Loads articles for one or more RSS feed URLs in two passes that run one after the other. The
 * first pass reads each feed's encrypted cached dump from external storage, parses it and fills
 * that source's article list. The second pass requests each feed through the shared Volley queue
 * and replaces both the list and the dump when the parsed result differs. Two count-down latches
 * act as cursors, so each pass handles one source at a time. Each pass ends by posting a
 * RssFeedLoadedEvent on the default EventBus, and callers then read the merged articles through
 * getRssArticleList.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Xml;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssArticle;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extending ContextWrapper lets it pass itself as the Context to the task and file helpers and
 * read string and plural resources directly.
 */
public class RssFeedHelper extends ContextWrapper {
    /**
     * A dump file name is this prefix plus the MD5 of a source's urlTag, as built in
     * getFeedDumpFileTitle.
     */
    private static final String RSS_DUMP_FILE_FORMAT = "rss_dump_file_%s";

    /**
     * Nothing ever waits on these latches; the source count minus the remaining count gives the
     * index of the source the cache pass is on.
     */
    private CountDownLatch localFileDownLatch;
    /**
     * Works as the cursor for the network pass in the same way, and refreshRssFeeds resets it.
     */
    private CountDownLatch rssRequestDownLatch;

    // Flag to know if an update is found during the HTTP requests
    private boolean updateAvailable;

    /**
     * Both passes and getRssArticleList share this list; each load call rebuilds it, while
     * refreshRssFeeds keeps it.
     */
    private List<RSSFeedSource> feedSourceList = new ArrayList<>();

    public RssFeedHelper(Context base) {
        super(base);
    }

    /*
     * PUBLIC
     */
    public void loadRssFeed(String feedURL) {
        // Clearing drops earlier sources and their articles, so later events and getRssArticleList
        // cover only this URL.
        if (!feedSourceList.isEmpty()) {
            feedSourceList.clear();
        }

        RSSFeedSource feedSource = new RSSFeedSource(feedURL);
        feedSourceList.add(feedSource);

        beforeGettingRssFeed();
    }

    /**
     * The order of the URLs sets both the processing order and the order of the merged articles;
     * duplicate URLs give two sources that share one dump file name.
     */
    public void loadRssFeeds(List<String> feedURLList) {
        if (!feedSourceList.isEmpty()) {
            feedSourceList.clear();
        }

        for (String feedURL : feedURLList) {
            RSSFeedSource feedSource = new RSSFeedSource(feedURL);
            feedSourceList.add(feedSource);
        }

        beforeGettingRssFeed();
    }

    private void beforeGettingRssFeed() {
        // Both latches start at the source count; for an empty list both are zero,
        // getDumpedRssFeed returns at once and no event is posted.
        localFileDownLatch = new CountDownLatch(feedSourceList.size());
        rssRequestDownLatch = new CountDownLatch(feedSourceList.size());

        getDumpedRssFeed();
    }

    /**
     * Concatenates each source's articles in source order into a new list; callbacks later change
     * the per-source lists in place, so the result is a snapshot.
     */
    public List<RssArticle> getRssArticleList() {
        List<RssArticle> articleList = new ArrayList<>();
        for (RSSFeedSource feedSource : feedSourceList) {
            articleList.addAll(feedSource.rssArticleList);
        }
        return articleList;
    }


    /*
     * PRIVATE
     */
    private void getDumpedRssFeed() {
        // With three sources, a count of 3 gives index 0, and after one countDown a count of 2
        // gives index 1, so each completion moves on one source and files are read strictly in
        // sequence.
        final int currentIndex = (int) (feedSourceList.size() - localFileDownLatch.getCount());

        // Stops the chain once the count has reached zero.
        if (currentIndex >= feedSourceList.size()) {
            return;
        }

        final RSSFeedSource currentRssFeedSource = feedSourceList.get(currentIndex);
        final String rssFeedDumpFileTitle = getFeedDumpFileTitle(currentRssFeedSource.urlTag);

        Utils.executeTask(this, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                try {
                    // Runs through Utils.executeTask; a read IOException becomes an empty string
                    // and is treated like a missing dump.
                    return GenericFileUtils.readEncryptedFileFromExternalStorage(AppParameters.CACHE_FILES_PATH, rssFeedDumpFileTitle);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            @Override
            public void executeOnCompletion(String rssFeedContent) {
                // Empty content leaves the source's current articles as they are.
                if (!Utils.isEmptyString(rssFeedContent)) {
                    if (!currentRssFeedSource.rssArticleList.isEmpty()) {
                        currentRssFeedSource.rssArticleList.clear();
                    }

                    // The content goes back to bytes in the platform default charset; parseRssFeed
                    // returns an empty list on a parse error, so an unreadable dump leaves this
                    // source with no articles.
                    currentRssFeedSource.rssArticleList.addAll(parseRssFeed(rssFeedContent.getBytes()));
                }

                // The countDown comes after the list is filled, so the next index computed is the
                // following source.
                localFileDownLatch.countDown();
                // After the last file, one event is posted with the last source's tag and true,
                // and the network pass then starts from the request latch set in
                // beforeGettingRssFeed.
                if (localFileDownLatch.getCount() == 0) {
                    // When all dumped feeds are read, notify listeners
                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedSourceList.get(currentIndex).urlTag, true));
                    // Then launch updates request
                    launchRssRequest();
                } else {
                    // Get next dumped feed
                    getDumpedRssFeed();
                }
            }
        });
    }

    /**
     * Hashing urlTag rather than feedURL keeps the same dump file after a redirect changes
     * feedURL.
     */
    private String getFeedDumpFileTitle(String feedUrlTag) {
        return String.format(RSS_DUMP_FILE_FORMAT, Utils.md5(feedUrlTag));
    }


    /**
     * Resets only the request latch and keeps the sources and their articles; before any load call
     * the list is empty and nothing is requested.
     */
    public void refreshRssFeeds() {
        rssRequestDownLatch = new CountDownLatch(feedSourceList.size());
        launchRssRequest();
    }

    private void launchRssRequest() {

        // Uses the same cursor scheme as the cache pass: each response, or each error that is not
        // a redirect, counts down and calls this again for the next source.
        final int currentIndex = (int) (feedSourceList.size() - rssRequestDownLatch.getCount());
        if (currentIndex >= feedSourceList.size()) {
            return;
        }

        final RSSFeedSource currentRssFeedSource = feedSourceList.get(currentIndex);
        final String rssFeedDumpFileTitle = getFeedDumpFileTitle(currentRssFeedSource.urlTag);

        InputStreamRequest imageRequest = new InputStreamRequest(currentRssFeedSource.feedURL, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // Decoded with the platform default charset; this string, not the raw bytes, is
                // what gets saved as the dump.
                String xmlFeed = new String(response);

                List<RssArticle> parsedRssArticleList;
                try {
                    // Parses straight from the received bytes, so the articles shown come from the
                    // same body that is cached.
                    parsedRssArticleList = parseFeed(new ByteArrayInputStream(response));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    // An unparseable body keeps the current articles and cached dump
                    parsedRssArticleList = currentRssFeedSource.rssArticleList;
                }

                // List.equals compares element by element through RssArticle.equals, so a changed
                // article, a new order or a different count all count as an update.
                if (!currentRssFeedSource.rssArticleList.equals(parsedRssArticleList)) {
                    if (!currentRssFeedSource.rssArticleList.isEmpty()) {
                        currentRssFeedSource.rssArticleList.clear();
                    }

                    currentRssFeedSource.rssArticleList.addAll(parsedRssArticleList);

                    // Update latest content version
                    GenericFileUtils.saveEncryptedDataInExternalStorageAsynchronously(RssFeedHelper.this, AppParameters.CACHE_FILES_PATH, rssFeedDumpFileTitle, xmlFeed, null);
                    // Stays true until the final event of this pass posts it, so one changed feed
                    // among several is still reported.
                    updateAvailable = true;
                }

                rssRequestDownLatch.countDown();
                // The last response posts the last source's tag with the accumulated flag and
                // clears the flag for the next refresh.
                if (rssRequestDownLatch.getCount() == 0) {
                    EventBus.getDefault().post(new RssFeedLoadedEvent(currentRssFeedSource.urlTag, updateAvailable));
                    updateAvailable = false;
                } else {
                    launchRssRequest();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse can be null, for example on a timeout; the code then takes the
                // counting branch.
                NetworkResponse networkResponse = error.networkResponse;
                // Check for a redirection to update feed url
                if (networkResponse != null && (networkResponse.statusCode == 301 || networkResponse.statusCode == 302)) {
                    // The latch is not counted down, so the next launchRssRequest picks the same
                    // index and requests the Location URL; urlTag stays unchanged, so the dump
                    // name stays the same.
                    currentRssFeedSource.feedURL = networkResponse.headers.get("Location");

                    launchRssRequest();
                } else {
                    // Any other failure keeps the source's current articles and moves on to the
                    // next source.
                    rssRequestDownLatch.countDown();
                    // When the last source fails, the pass ends with an event that reports false.
                    if (rssRequestDownLatch.getCount() == 0) {
                        EventBus.getDefault().post(new RssFeedLoadedEvent(currentRssFeedSource.urlTag, false));
                    } else {
                        launchRssRequest();
                    }
                }
            }
        });

        // Sets a 10000 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the current URL lets the queue cancel this request by tag.
        imageRequest.setTag(currentRssFeedSource.feedURL);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(imageRequest);
    }

    /**
     * Used by the cache pass, it turns parse exceptions into an empty list, so a corrupt dump
     * yields no articles instead of an exception.
     */
    private List<RssArticle> parseRssFeed(byte[] response) {
        List<RssArticle> parsedRssArticleList = new ArrayList<>();

        InputStream inputStream = new ByteArrayInputStream(response);
        try {
            parsedRssArticleList = parseFeed(inputStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return parsedRssArticleList;
    }

    /**
     * Picks the largest unit the elapsed time strictly exceeds and counts whole units of it. For
     * example, 90 days is 7776000000 ms, which exceeds 2592000000, so the result is 3 months.
     * Exactly 86400000 ms is not more than a day, so it shows 24 hours. A timestamp in the future
     * gives a negative elapsed time and a negative number of seconds.
     */
    public String getElapsedTimeFormatted(long publishedOnDate) {
        long elapsedTime = System.currentTimeMillis() - publishedOnDate;

        StringBuilder result = new StringBuilder();
        result.append(getString(R.string.since));
        result.append(" ");

        // Years of 365 days, months of 30 days
        if (elapsedTime > 31536000000L) {
            int nbYears = (int) (elapsedTime / 31536000000L);
            result.append(getResources().getQuantityString(R.plurals.years, nbYears, nbYears));
        } else if (elapsedTime > 2592000000L) {
            int nbMonths = (int) (elapsedTime / 2592000000L);
            result.append(getResources().getQuantityString(R.plurals.months, nbMonths, nbMonths));
        } else if (elapsedTime > 604800000L) {
            int nbWeeks = (int) (elapsedTime / 604800000L);
            result.append(getResources().getQuantityString(R.plurals.weeks, nbWeeks, nbWeeks));
        } else if (elapsedTime > 86400000L) {
            int nbDays = (int) (elapsedTime / 86400000L);
            result.append(getResources().getQuantityString(R.plurals.days, nbDays, nbDays));
        } else if (elapsedTime > 3600000L) {
            int nbHours = (int) (elapsedTime / 3600000L);
            result.append(getResources().getQuantityString(R.plurals.hours, nbHours, nbHours));
        } else if (elapsedTime > 60000L) {
            int nbMinutes = (int) (elapsedTime / 60000L);
            result.append(getResources().getQuantityString(R.plurals.minutes, nbMinutes, nbMinutes));
        } else {
            int nbSeconds = (int) (elapsedTime / 1000L);
            result.append(getResources().getQuantityString(R.plurals.seconds, nbSeconds, nbSeconds));
        }
        return result.toString();
    }

    // *** HELPERS
    private Date parseRssDateString(String rssDateString) {
        Date date = null;
        try {
            // Split date by white space
            String[] dates = rssDateString.split(" ");

            // Position of each date component, depending on the number of parts
            int dayIndex;
            int yearIndex = 4;
            int timeIndex = 3;
            int timeZoneIndex = 6;

            if (dates.length == 5) {
                dayIndex = 0;
                yearIndex = 2;
                timeZoneIndex = 4;
            } else if (dates.length == 7) {
                dayIndex = 2;
                timeIndex = 5;
            } else if (dates.length < 5 || dates.length > 6) {
                throw new Exception("Invalid date format: " + rssDateString);
            } else {
                dayIndex = 2;
                yearIndex = 5;
                timeZoneIndex = 4;
            }

            int dayOfMonth = Integer.parseInt(dates[dayIndex]);
            String monthString = dates[1];

            String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            int month = 0;
            for (int i = 0; i < 12; i++) {
                if (monthString.equals(months[i])) {
                    month = i;
                }
            }

            // 2006;
            int year = Integer.parseInt(dates[yearIndex]);

            if (year < 100) {
                year += 2000;
            }

            // 09:04:05;
            String timeString = dates[timeIndex];
            String[] times = timeString.split(":");

            int hours = Integer.parseInt(times[0]);
            int minutes = Integer.parseInt(times[1]);
            int seconds = Integer.parseInt(times[2]);

            // GMT
            String timeZone = dates[timeZoneIndex];

            // Set Calendar to date, time and timezone
            date = getCal(dayOfMonth, month, year, hours, minutes, seconds, timeZone);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("parseRssDate error while converting date string to object: " + rssDateString, e.toString());
        }
        return date;
    }

    private Date getCal(int date, int month, int year, int hour, int minutes, int seconds, String timezoneGMT_extension) {
        String GMT_String = "GMT" + timezoneGMT_extension;

        TimeZone tz = TimeZone.getTimeZone(GMT_String);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        return cal.getTime();
    }


    /**
     * Parses the feed flat: any element is matched by name wherever it is nested, and each item
     * end tag emits an article from the held values. Parse and IO exceptions reach the caller.
     */
    private List<RssArticle> parseFeed(InputStream inputStream) throws XmlPullParserException, IOException {
        String title;
        String description;
        long publishedOn = 0;
        String enclosureUrl;
        String guid = null;
        String articleLink = null;
        String articleFreeLink = null;
        String articlePaidLink = null;

        List<RssArticle> articleList = new ArrayList<>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns names with their prefix, so only
            // unprefixed names match the checks below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);

            title = description = enclosureUrl = null;

            // Go to first tag
            parser.nextTag();

            int eventType;
            String name;
            // Iterate on tags
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Get event type
                eventType = parser.getEventType();

                // Get tag name
                name = parser.getName();

                // If empty, just continue
                if (Utils.isEmptyString(name)) {
                    // Whitespace text between tags and other events without a name are skipped.
                    continue;
                }

                // Skip the opening "item"-tag
                if (name.equalsIgnoreCase("item") && (eventType == XmlPullParser.START_TAG)) {
                    // Opening item tags carry no data; the values collected so far are kept until
                    // the closing tag.
                    continue;
                }

                // Attributes must be read while the parser is still on the start tag
                String enclosureAttribute = null;
                if (name.equalsIgnoreCase("enclosure") && (eventType == XmlPullParser.START_TAG)) {
                    enclosureAttribute = parser.getAttributeValue(null, "url");
                }

                // Stays empty when the element has no text, as for a self-closing enclosure, where
                // next() lands directly on the end tag.
                String content = "";
                // Get text content
                if (parser.next() == XmlPullParser.TEXT) {
                    // nextTag then lands on the element's end tag, so the loop's next() steps past
                    // it. At an item end tag these extra steps pass over whitespace onto the next
                    // tag, usually the next item start, which the loop would skip anyway.
                    content = parser.getText();

                    // Skip to next tag
                    parser.nextTag();
                }

                // The guid and link values are trimmed; title and description are kept exactly as
                // read.
                if (name.equalsIgnoreCase("guid")) {
                    guid = content.trim();
                } else if (name.equalsIgnoreCase("title")) {
                    // Get <title>
                    title = content;
                } else if (name.equalsIgnoreCase("link")) {
                    // Get <link>
                    articleLink = content.trim();
                } else if (name.equalsIgnoreCase("link_free")) {
                    // Get <link_free>
                    articleFreeLink = content.trim();
                } else if (name.equalsIgnoreCase("link_paid")) {
                    // Get <link_paid>
                    articlePaidLink = content.trim();
                } else if (name.equalsIgnoreCase("description")) {
                    // Get <description>
                    description = content;
                } else if (name.equalsIgnoreCase("pubDate")) {
                    if (Utils.isEmptyString(content)) {
                        // If no publish date, use right now
                        publishedOn = System.currentTimeMillis();
                    } else {
                        // Date received ex: 2017-10-24T01:39:00+00:00 or Tue, 24 Oct 2017 01:39:00 GMT

                        // Convert date to timestamp
                        publishedOn = convertRssDateToTimestamp(content);
                    }
                } else if (name.equalsIgnoreCase("enclosure")) {
                    // Get <enclosure>, contains image url
                    enclosureUrl = enclosureAttribute.trim();
                }

                // Means we reached the end of "item"-tag containing the needed data
                if (name.equalsIgnoreCase("item") && (eventType == XmlPullParser.END_TAG)) {
                    // Builds the article from whatever the holders contain at this point; fields
                    // missing from the item stay null, and publishedOn stays 0.
                    RssArticle currentArticle = new RssArticle(guid);
                    currentArticle.title = title;
                    currentArticle.description = description;
                    currentArticle.imageLink = enclosureUrl;
                    currentArticle.publishedOn = publishedOn;
                    currentArticle.articleLink = articleLink;
                    currentArticle.articleFreeLink = articleFreeLink;
                    currentArticle.articlePaidLink = articlePaidLink;
                    articleList.add(currentArticle);

                    // The reset keeps one item's values from carrying over into the next.
                    guid = title = articleLink = articleFreeLink = articlePaidLink = description = enclosureUrl = null;
                    publishedOn = 0;
                }
            }
        } finally {
            // Closes the stream both on success and when parsing throws.
            inputStream.close();
        }
        return articleList;
    }

    /**
     * Tries an ISO style pattern first and an RFC 822 style pattern second. For
     * "2017-10-24T01:39:00+00:00", the regex removes the offset colon to give "+0000", which Z
     * accepts.
     */
    private long convertRssDateToTimestamp(String rssDateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        // The current time is returned when neither pattern matches.
        Date date = new Date();

        try {
            // Try with first format
            // Z reads the offset without its colon, as in +0100
            date = simpleDateFormat.parse(rssDateString.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2"));
        } catch (ParseException e) {
            e.printStackTrace();

            try {
                // Try with 2nd format
                simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
                date = simpleDateFormat.parse(rssDateString);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }

        // Get a calendar instance
        Calendar cal = Calendar.getInstance();
        // Set the calendar instance to a date
        cal.setTime(date);

        // Return date timestamp
        return cal.getTimeInMillis();
    }

    // *** HELPER CLASS
    private static class RSSFeedSource {
        /**
         * The current request URL, which a redirect's Location header replaces.
         */
        String feedURL;
        String urlTag;
        /**
         * Both passes fill this list in place, and getRssArticleList reads it.
         */
        List<RssArticle> rssArticleList;

        RSSFeedSource(String feedURL) {
            this.feedURL = feedURL;
            this.urlTag = feedURL; // feedURL can be modified in case of redirection, urlTag keeps track of the base url
            this.rssArticleList = new ArrayList<>();
        }
    }
}
