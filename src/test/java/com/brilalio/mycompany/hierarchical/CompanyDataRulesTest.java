/*
 * Tests the rules that turn the sample company and ship feed into screen data. The setup copies
 * both XML files into the files directory with the network off and loads them through
 * loadLocalData, so every test works from files alone. Helpers parse XML snippets into JDOM
 * elements and print element trees as kind names. With these, the tests check colours, cell
 * overrides, contact parsing, the hierarchical tree, node-to-element rules and image path
 * rewriting.
 */
package com.brilalio.mycompany.hierarchical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;

import com.brilalio.mycompany.CompanyApplication;
import com.brilalio.mycompany.contact.ContactDescriptor;
import com.brilalio.mycompany.contact.ContactFragment;
import com.brilalio.mycompany.model.CellDescriptor;
import com.brilalio.mycompany.model.Company;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the screens rest on, on the sample data (stubs/backend) as the app loads it from its files,
 * offline: colours, cells, contact, the hierarchical tree and its HTML.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyDataRulesTest {

    /**
     * The company is loaded from the copied files before each test. ship is its mca_ship feed,
     * cast to HierarchicalManager.
     */
    private Company company;
    private HierarchicalManager ship;

    @Before
    public void loadSampleData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network keeps the load offline, so only the copied files can feed
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        Files.copy(Paths.get("stubs/backend/app/demo/company_main.xml"), app.getFilesDir().toPath().resolve("company_main.xml"));
        Files.copy(Paths.get("stubs/backend/app/demo/feeds/ship.xml"), app.getFilesDir().toPath().resolve("ship.xml"));
        company = ((CompanyApplication) app).getCompany();
        // loadLocalData must return true, or every test would run on an empty company.
        assertTrue(company.loadLocalData());
        ship = (HierarchicalManager) company.getFeedManager("mca_ship");
    }

    /**
     * The subclass exposes the protected getFormattedAddress. It is never attached to a screen and
     * only formats descriptors.
     */
    static class Contact extends ContactFragment {
        String address(ContactDescriptor d) { return getFormattedAddress(d); }
    }

    /**
     * Parses the text and returns its root element, as the managers take it.
     */
    private static Element xml(String text) throws Exception {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    /** The kinds of the elements and of their children, e.g. "[Table[DataCollection[Person]]]". */
    private static String kinds(List<HierarchicalElement> elements) {
        List<String> kinds = new ArrayList<String>();
        for (HierarchicalElement e : elements) {
            kinds.add(e == null ? null : e.getClass().getSimpleName().replace("Element", "")
                    + (e.getChildren().isEmpty() ? "" : kinds(e.getChildren())));
        }
        return kinds.toString();
    }

    @Test
    public void oneColourPaintsPlainSeveralPaintAGradientAndAlphaScales() {
        // A single header colour yields a plain ColorDrawable. Two cell colours yield a
        // top-to-bottom GradientDrawable.
        assertEquals(1, company.getHeaderColor().count());
        assertEquals(0xFF00468C, ((ColorDrawable) company.getHeaderColor().getDrawable()).getColor());
        GradientDrawable cell = (GradientDrawable) company.getCellColor().getDrawable();
        assertArrayEquals(new int[] {0xFFFFFFFF, 0xFFD6E4F2}, cell.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, cell.getOrientation());
        // sectionColor has alpha 0.8
        assertEquals(0xCC0078BE, company.getDefaultFeedColor().getFirstColor());
    }

    @Test
    public void feedCellKeepsTheCompanysSettingsUnlessItsDataCellOverridesThem() throws Exception {
        CellDescriptor cell = ship.getCellDescriptor();
        // Before configure, the cell carries the company's settings: type Multiple2x2 with 5
        // images.
        assertEquals(CellDescriptor.CellType.Multiple2x2, cell.getCellType());
        assertEquals(5, cell.getImages().size());
        // The data cell replaces the title and type. Its image list replaces the old one, and the
        // entry with an empty url is dropped, which leaves 1.
        cell.configure(xml("<cell><title>Neu</title><cellType>Single</cellType>"
                + "<images><image><url>http://localhost:18765/media/cells/cell_news.png</url></image><image><url/></image></images></cell>"));
        assertEquals("Neu", cell.getTitle());
        assertEquals(CellDescriptor.CellType.Single, cell.getCellType());
        assertEquals(1, cell.getImages().size());
        assertTrue(cell.getImages().getKeyAt(0).endsWith("cell_news.png"));
    }

    @Test
    public void contactDialsPlusAsZerosAndMissingPartsAreLeftOut() throws Exception {
        // Each '+' is dialled as "00", so "+1+2" becomes "00"+"1"+"00"+"2" = "001002". An empty
        // latitude reads as 0.0. With no address the formatted address is empty, and with no
        // images there are no bitmaps.
        ContactDescriptor bare = new ContactDescriptor(company, xml("<footer><map><coordinate><latitude/><longitude>9.5</longitude></coordinate></map>"
                + "<contact><overlay><title>T</title><phone>+1+2</phone></overlay></contact></footer>"));
        assertEquals("001002", bare.getPhone());
        assertEquals(0.0, bare.getLatitude(), 0);
        assertEquals(9.5, bare.getLongitude(), 0);
        assertNull(bare.getAddressStreet());
        assertEquals(0, bare.getBitmaps().size());
        assertEquals("", new Contact().address(bare));
        ContactDescriptor town = new ContactDescriptor(company, xml("<footer><map><coordinate><latitude/><longitude/></coordinate></map>"
                + "<contact><overlay><phone/><address><street>Musterkai</street><city>Hafenstadt</city></address></overlay></contact></footer>"));
        // Only street and city are given. They are joined by a newline, and the missing parts
        // leave no blank lines.
        assertEquals("Musterkai\nHafenstadt", new Contact().address(town));
    }

    @Test
    public void sampleFeedBuildsItsTreeAndPathsFindItsElements() {
        // The root table holds three collections: one with a single article, one with two persons,
        // and one with a Facebook element.
        assertEquals("[Table[DataCollection[GalleryArticle], DataCollection[Person, Person], DataCollection[Facebook]]]", kinds(ship.allElements()));
        HierarchicalElement table = ship.getRootElement();
        List<HierarchicalElement> collections = table.getChildren();

        // a collection of one stands for its child, a collection of several for itself
        assertEquals("Die Decks", collections.get(0).getValidTitle());
        // The single child's attachment is counted on the collection, just as its title is.
        assertEquals(1, collections.get(0).getAttachments().size());
        assertEquals("Ansprechpartner", collections.get(1).getValidTitle());

        PersonElement ben = (PersonElement) collections.get(1).getChildAt(1);
        // The path {1, 1} is child 1 of the root table, then child 1 of that collection.
        // getElementForPath walks it back to the same instance, and a null path gives the root.
        assertArrayEquals(new int[] {1, 1}, ben.getNavigationPath());
        assertSame(ben, ship.getElementForPath(ben.getNavigationPath()));
        assertSame(table, ship.getElementForPath(null));
    }

    @Test
    public void nodesBecomeElementsByNameAndContentType() throws Exception {
        HierarchicalElement table = ship.getRootElement();
        List<HierarchicalElement> made = new ArrayList<HierarchicalElement>();
        for (String node : new String[] {
                "<dataDetails><firstName>Rezeption</firstName><cv>x</cv></dataDetails>",
                "<dataDetails contentType=''><divdescription>x</divdescription></dataDetails>",
                "<dataDetails contentType='fb'><description/></dataDetails>",
                "<dataDetails contentType='video'/>",
                "<data><table><sections><section/></sections></table></data>",
                "<data><dataDetails contentType='fb'/><table/></data>",
                "<data/>",
                "<title>x</title>",
                "<dataDetails><title>no text</title></dataDetails>",
                "<dataCollection><data><dataDetails><divdescription>sole</divdescription></dataDetails></data></dataCollection>"}) {
            made.add(ship.initializeElementForXMLNode(xml(node), table));
        }
        // Traced by node: firstName makes a Person. An empty contentType with divdescription makes
        // a GalleryArticle, and 'fb' makes a Facebook element. 'video' without content gives null.
        // data holding a table gives a Table, while data holding fb details and a table gives
        // Facebook, so the details win. Empty data and an unknown tag give null. Details with only
        // a title give an article. A collection of one wraps its article.
        assertEquals("[Person, GalleryArticle, Facebook, null, Table, Facebook, null, null, GalleryArticle, DataCollection[GalleryArticle]]", kinds(made));
        assertEquals("", ((GalleryArticleElement) made.get(8)).getArticle());
        assertNull("an untitled sole child of an untitled collection", made.get(9).getChildAt(0).getValidTitle());
        assertEquals("", ((FacebookElement) made.get(2)).getURLString());
        assertNull(((PersonElement) made.get(0)).getImagePath());
        assertEquals("Rezeption", ((PersonElement) made.get(0)).getFullName());

        GalleryArticleElement video = (GalleryArticleElement) ship.initializeElementForXMLNode(xml(
                "<dataDetails><divdescription>&lt;iframe src=\"https://video.example/1\"&gt;&lt;/iframe&gt;</divdescription>"
                + "<attachments><attachment id='mca_v' filetype='video'><url>http://localhost:18765/media/files/v.mp4</url></attachment></attachments></dataDetails>"), table);
        // The URL comes from the src of an iframe inside the escaped description. The next case
        // shows single quotes work too, even after an img tag.
        assertEquals("https://video.example/1", video.getURLString());
        GalleryArticleElement quoted = (GalleryArticleElement) ship.initializeElementForXMLNode(xml(
                "<dataDetails><divdescription>&lt;img src=\"deck.png\"&gt;&lt;iframe src='https://video.example/2'&gt;&lt;/iframe&gt;</divdescription></dataDetails>"), table);
        assertEquals("https://video.example/2", quoted.getURLString());
        assertTrue(video.getDisplayFragment() instanceof WebViewDetailFragment);
        assertEquals(HierarchicalElement.DisplayMode.ExternalFile, video.getPreferredDisplayMode());
        // A video attachment is shown in a WebView as an external file. It is not part of the
        // manager update, so it is fetched apart from the feed.
        assertFalse(video.getAttachments().get(0).getExtraData().isIncludedInManagerUpdate());
    }

    @Test
    public void companyWhoseStylesheetAddressIsInvalidLoadsWithoutIt() throws Exception {
        Path main = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("company_main.xml");
        String text = new String(Files.readAllBytes(main), StandardCharsets.UTF_8);
        // The regex replaces the cssHome text, up to the next '<', with an unusable address. The
        // load must still succeed, with no common.css extra data and all 4 feeds.
        Files.write(main, text.replaceAll("<cssHome>[^<]*<", "<cssHome>no address<").getBytes(StandardCharsets.UTF_8));
        assertTrue(company.loadLocalData());
        assertFalse(company.containsExtraData("common.css"));
        assertEquals(4, company.count());
    }

    @Test
    public void imagePathsResolveByIdOrFileNameElseFromTheAssets() {
        String tourIcon = ship.getBitmapManager().getAbsolutePathForKey("ship__tour_icon.png");
        // A bitmap key resolves to an absolute file URL whose name ends in the key.
        assertTrue(tourIcon, tourIcon.matches("file:///.*/ship__tour_icon.png"));
        // Runs of whitespace collapse to one space, so "a  b\tc" becomes "a b c". 111.png and the
        // file name both resolve to the tour icon's file, which shows lookup by id as well as by
        // name. An unknown path falls back to the app's assets.
        assertEquals("<p>a b c</p><img src=\"" + tourIcon + "\"><img src=\"" + tourIcon + "\"><img src=\"file:///android_asset/photos/egg.png\" alt=\"\">",
                HierarchicalElement.ReplaceImagePaths("<p>a  b\tc</p><img src=\"111.png\"><img src=\"ship__tour_icon.png\"><img src=\"photos/egg.png\" alt=\"\">", ship.getBitmapManager()));
    }
}
