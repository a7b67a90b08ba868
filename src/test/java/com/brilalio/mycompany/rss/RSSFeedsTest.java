/*
 * Tests RSS and Atom feeds at two levels: on screen and in the parser. On screen, a feed cell is
 * tapped, and the test waits for the list to fill and checks each row's date, title and
 * description. A tap must show the link in a dialog, and confirming it must hand on a view intent.
 * For the parser, snippets are built by item() and entry() and fed to a fresh RSSManager through
 * processMainDataRoot. Dates with no readable value must fall between timestamps taken before and
 * after parsing.
 */
package com.brilalio.mycompany.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brilalio.mycompany.CompanyScreens.listens;
import static com.brilalio.mycompany.CompanyScreens.mainScreen;
import static com.brilalio.mycompany.CompanyScreens.nextChosen;
import static com.brilalio.mycompany.CompanyScreens.tapCell;
import static com.brilalio.mycompany.CompanyScreens.top;
import static com.valranor.mycompany.kreuzfahrt.AppRun.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalio.mycompany.CompanyApplication;
import com.brilalio.mycompany.MainCompanyActivity;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.Company;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.io.StringReader;
import java.time.Instant;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedsTest {

    /**
     * This is the test backend's base address for the demo app. Item links and expected URLs are
     * built on it.
     */
    private static final String BASE = "http://localhost:18765/app/demo/";

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    /** The RSS and the Atom cell open their lists; a row shows date, title, description; a tap offers and opens its link. */
    @Test
    public void feedCellsOpenListsAndRowsOpenTheirLinks() throws Exception {
        MainCompanyActivity main = mainScreen();
        // openCell returns only once the list shows more than one row.
        ListView list = openCell(main, "mca_news");
        assertRow(list, 0, "02.05.2024", "Die Saison beginnt", "Am 2. Mai legt die MS Demo zur ersten Reise des Jahres ab.");
        assertRow(list, 1, "15.04.2024", "Neue Häfen im Programm", "Drei neue Häfen kommen in diesem Sommer dazu.");
        // the enclosure's image shows once downloaded; a row without one hides its image view
        AppRun.idleUntil(() -> list.getChildAt(0).findViewById(R.id.image).getVisibility() == View.VISIBLE, 30000);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image).getVisibility());
        assertTapOpens(main, list, 1, BASE + "news/ports.html");

        RSSFeedListFragment news = (RSSFeedListFragment) top(main);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        // The back key pops the list. After that, the fragment must no longer be registered with
        // the news feed manager.
        assertFalse("a closed list no longer listens", listens(news, main.getCompany().getFeedManager("mca_news")));
        ListView blog = openCell(main, "mca_blog");
        assertRow(blog, 0, "04.05.2024", "Tag 2: Auf See", "Ein ganzer Tag auf See: Sonne, Wind und Delfine.");
        assertRow(blog, 1, "03.05.2024", "Tag 1: Leinen los", "Pünktlich um 17 Uhr legt die MS Demo ab.");
        assertTapOpens(main, blog, 0, BASE + "blog/day2.html");
    }

    /** RSS items: RFC 822 dates, image enclosures only, a missing or unreadable date is now; the manager's root and title rules. */
    @Test
    public void rssItemsParseDatesImagesAndMissingFields() throws Exception {
        // before and after bracket the parse, so any date taken as "now" must fall between them.
        long before = System.currentTimeMillis();
        // A has a full date, a guid and a png enclosure. B has an unreadable date and an audio
        // enclosure. C has nothing extra, and D has only a title.
        RSSManager manager = manager("<rss><channel><title>Channel</title><link>" + BASE + "</link>"
                + item("A", "<pubDate>Thu, 02 May 2024 09:30:00 +0200</pubDate><guid>g-a</guid>"
                        + "<enclosure url='http://localhost:18765/media/rss/news_season.png' type='image/png'/>")
                + item("B", "<pubDate>someday</pubDate><enclosure url='" + BASE + "talk.mp3' type='audio/mpeg'/>")
                + item("C", "") + "<item><title>D</title></item></channel></rss>");
        long after = System.currentTimeMillis();

        assertEquals("Channel", manager.getTitle());
        RSSElement a = (RSSElement) manager.elementAt(0);
        // The +0200 offset is taken off, so 09:30 local time is 07:30 UTC.
        assertEquals(Instant.parse("2024-05-02T07:30:00Z").toEpochMilli(), a.getPubDate().getTime());
        assertEquals("g-a", a.getGuid());
        assertEquals(BASE + "A.html", a.getLink());
        assertEquals("A text", a.getDescription());
        assertTrue(a.getImageName().endsWith("news_season.png"));
        // The image enclosure is registered as extra data under the image's name, so it is
        // downloaded with the feed.
        assertTrue(manager.containsExtraData(a.getImageName()));
        // Covers B and C. The audio enclosure gives no image, and both the unreadable and the
        // missing date become the time of parsing.
        for (int i = 1; i < 3; i++) {
            AbstractRSSElement e = manager.elementAt(i);
            assertNull(e.getImageName());
            assertTrue(e.getPubDate().getTime() >= before && e.getPubDate().getTime() <= after);
        }

        // D has no description, yet its summary still holds its title.
        assertTrue("no description", manager.elementAt(3).getHtmlSummary().contains("D"));

        // With a single item, the manager's title is that item's title rather than the channel's.
        assertEquals("Only", manager("<rss><channel><title>Channel</title>" + item("Only", "") + "</channel></rss>").getTitle());
        // A root that is neither rss nor an Atom feed is rejected with false.
        assertFalse(manager.processMainDataRoot(xml("<html/>")));
    }

    /** Atom entries: HTML content (else the summary) as text, the alternate, single-attribute or self link, updated (ISO with a colon zone) else published else now. */
    @Test
    public void atomEntriesParseContentLinksAndDates() throws Exception {
        long before = System.currentTimeMillis();
        RSSManager manager = manager("<feed xmlns='http://www.w3.org/2005/Atom'><title>Blog</title>"
                + entry("<link rel='alternate' type='text/html' href='" + BASE + "alt'/><link rel='self' href='" + BASE + "self'/>"
                        + "<updated>2024-05-04T18:00:00.000+02:00</updated>")
                + entry("<link href='" + BASE + "plain'/><link rel='self' href='" + BASE + "self'/>"
                        + "<published>2024-05-03T23:30:00Z</published>")
                + entry("") + "<entry><summary>Nur kurz</summary></entry></feed>");
        long after = System.currentTimeMillis();

        AtomElement updated = (AtomElement) manager.elementAt(0);
        // The HTML content is reduced to its text, with the tags removed.
        assertEquals("Bold and plain", updated.getDescription());
        // The alternate link is chosen over self. In the second entry, the link with no rel is
        // chosen over self.
        assertEquals(BASE + "alt", updated.getLink());
        assertEquals(Instant.parse("2024-05-04T16:00:00Z").toEpochMilli(), updated.getPubDate().getTime());
        AbstractRSSElement published = manager.elementAt(1);
        assertEquals(BASE + "plain", published.getLink());
        // 23:30 UTC is 01:30 at Berlin's two-hour summer offset, so the displayed day moves
        // forward by one.
        assertEquals("04.05.2024", published.getPubDateStr()); // in Berlin
        // The third entry has no updated or published date, so its date is the time of parsing.
        long now = manager.elementAt(2).getPubDate().getTime();
        assertTrue(now >= before && now <= after);
        AbstractRSSElement untitled = manager.elementAt(3);
        // With no title and no content, the summary serves as the description.
        assertEquals("Nur kurz", untitled.getDescription());
        assertTrue(untitled.getHtmlSummary().contains("Nur kurz"));
    }

    private static String item(String title, String more) {
        // item("A", "") links to BASE + "A.html" and describes "A text". Tests compare against
        // these derived values.
        return "<item><title>" + title + "</title><link>" + BASE + title + ".html</link><description>" + title
                + " text</description>" + more + "</item>";
    }

    private static String entry(String more) {
        // Every entry carries the same escaped HTML content, whose text is "Bold and plain".
        return "<entry><title>T</title><content type='html'>&lt;p&gt;&lt;b&gt;Bold&lt;/b&gt; and plain&lt;/p&gt;</content>" + more + "</entry>";
    }

    private static RSSManager manager(String document) throws Exception {
        Company company = ((CompanyApplication) RuntimeEnvironment.getApplication()).getCompany();
        // The manager is built from a minimal feed descriptor. The document must then be accepted,
        // or the helper fails at once.
        RSSManager manager = new RSSManager(company, xml("<feed id='test' type='rss'><url>" + BASE + "test.xml</url></feed>"));
        assertTrue(manager.processMainDataRoot(xml(document)));
        return manager;
    }

    private static Element xml(String text) throws Exception {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    private static ListView openCell(MainCompanyActivity main, String feedId) throws Exception {
        tapCell(main, feedId);
        ListView list = (ListView) ((RSSFeedListFragment) top(main)).getView().findViewById(com.brilalio.utils.R.id.list);
        // More than one row means the feed has loaded. The wait is bounded at 30 s.
        AppRun.idleUntil(() -> list.getChildCount() > 1, 30000);
        return list;
    }

    private static void assertRow(ListView list, int position, String date, String title, String description) {
        // getChildAt counts visible rows, so positions assume the rows are shown from the top.
        View row = list.getChildAt(position);
        assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(description, ((TextView) row.findViewById(R.id.content)).getText().toString());
    }

    private static void assertTapOpens(Activity main, ListView list, int position, String url) {
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, shadowOf(dialog).getMessage().toString());
        // The dialog's message is the link. The positive button hands on the view intent, and
        // idling the main looper runs the work that the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = nextChosen(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
