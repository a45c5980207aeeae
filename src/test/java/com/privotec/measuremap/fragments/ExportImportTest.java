/*
 * Loads files onto the map through the file browser, from local storage and from the Dropbox
 * folder. It also adds and removes an MBTiles tile layer, and checks the files written by export.
 * Tests write their input files to external storage, open the browser from a menu item, and click
 * its rows by label. waitFor alternates real sleeps with main-looper time, so that background
 * loading and the looper work it posts can both finish. StandInServer is started once for the
 * whole class, before any activity is built.
 */
package com.privotec.measuremap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.privotec.standin.StandInServer;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import au.com.bytecode.opencsv.CSVReader;

/** Files loaded through the file browser (local and Dropbox), MBTiles layers, export. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Two polygons, Huerta and Bancal, with three points each, and one spot, Pozo, in the app's
     * XML format. Each point is written lat first, then lon.
     */
    private static final String MMP = "<POLYGONS><POLYGON><NAME>Huerta</NAME><POINTS>" + point(39.47, -0.38)
            + point(39.47, -0.37) + point(39.48, -0.37) + "</POINTS></POLYGON><POLYGON><NAME>Bancal</NAME><POINTS>"
            + point(39.46, -0.36) + point(39.46, -0.35) + point(39.45, -0.35) + "</POINTS></POLYGON>"
            + "<SPOT><NAME>Pozo</NAME><LAT>39.475</LAT><LONG>-0.375</LONG></SPOT></POLYGONS>";
    /**
     * Template for a one-placemark KML with the placemark name filled in by String.format. KML
     * coordinates run lon,lat, so the first vertex is at lat 39.3, lon -0.2.
     */
    private static final String KML = "<kml><Placemark><name>%s</name><Polygon><outerBoundaryIs><LinearRing>"
            + "<coordinates>-0.2,39.3 -0.1,39.3 -0.1,39.4</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></kml>";

    private BaseMainActivity mActivity;
    private App mApp;

    /**
     * Resolves path under the external storage root. Both the local browser and the Dropbox tests
     * read from there.
     */
    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static String point(double lat, double lon) {
        return "<POINT><LAT>" + lat + "</LAT><LONG>" + lon + "</LONG></POINT>";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts once per class, before any test's activity is built.
        StandInServer.start();
    }

    @Before
    public void start() {
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = (App) mActivity.getApplication();
    }

    /**
     * Polls up to 500 times. Each round sleeps 20 ms of real time and advances the looper 50 ms,
     * so the wait lasts about 10 s real and 25 s looper time. It then fails the test if done is
     * still false.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private static File write(File f, String text) throws Exception {
        // Creates missing parent folders first, so nested paths such as projects/campo.mmp work.
        // The text is written as UTF-8.
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * Clicks the menu item and returns the browser fragment it shows. The cast yields null if
     * nothing was added under FileBrowserFragment.TAG.
     */
    private FileBrowserFragment openBrowser(int menuId) {
        shadowOf(mActivity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return (FileBrowserFragment) mActivity.getSupportFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);
    }

    /** The browser's row showing name, once its folder is listed. */
    private View row(FileBrowserFragment browser, String name) throws InterruptedException {
        // Waits until the spinner is gone, meaning the folder listing has arrived.
        waitFor(() -> browser.pbLoading.getVisibility() == View.GONE);
        RecyclerView rv = browser.rvFiles;
        // Forces a measure and layout at 1000×1500 px so that the RecyclerView creates and binds
        // its row views. Without this pass getChildCount can stay 0. Only rows that fit in 1500 px
        // are searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1500);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Labels are matched exactly. Folders carry a trailing slash, as in "imports/", and
            // the parent entry reads "..".
            if (((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(name)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Clicks each label in turn, so folder names lead down to a file. Then it waits for the
     * browser to be removed, which the click on a file is expected to cause.
     */
    private void load(int menuId, String... path) throws InterruptedException {
        FileBrowserFragment browser = openBrowser(menuId);
        for (String name : path) {
            row(browser, name).performClick();
        }
        waitFor(() -> !browser.isAdded());
    }

    /**
     * The titles of all polygons, sorted and with duplicates removed. Load order therefore does
     * not matter when comparing.
     */
    private TreeSet<String> titles() {
        TreeSet<String> titles = new TreeSet<>();
        for (AwesomePolygon p : mApp.getPolygons()) {
            titles.add(p.title);
        }
        return titles;
    }

    @Test
    public void checkedFilesOfEachFormatLoadOntoTheMap() throws Exception {
        File dir = storage("imports");
        write(new File(dir, "campo.mmp"), MMP);
        write(new File(dir, "ruta.gpx"), "<gpx><trk><name>Ruta</name><trkseg><trkpt lat=\"39.4\" lon=\"-0.3\"/>"
                + "<trkpt lat=\"39.41\" lon=\"-0.31\"/></trkseg></trk></gpx>");
        write(new File(dir, "lago.kml"), String.format(KML, "Lago"));
        // A KMZ is a zip archive. Its single entry doc.kml holds the Isla placemark.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(dir, "isla.kmz").toPath()))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(String.format(KML, "Isla").getBytes(StandardCharsets.UTF_8));
        }

        FileBrowserFragment browser = openBrowser(R.id.action_open_file);
        // Enters the folder. Waiting for the ".." row confirms that the new listing has loaded
        // before any files are picked.
        row(browser, "imports/").performClick();
        row(browser, "..");
        // The long click starts the multi-selection with campo.mmp. The plain clicks that follow
        // add the other three files, giving 4 selected.
        row(browser, "campo.mmp").performLongClick();
        for (String name : new String[]{"ruta.gpx", "lago.kml", "isla.kmz"}) {
            row(browser, name).performClick();
        }
        assertEquals(4, mApp.selectedFiles.size());
        // The action button loads all selected files at once. The browser then closes.
        browser.btnAction.performClick();
        waitFor(() -> !browser.isAdded());

        // Huerta and Bancal come from the MMP, Ruta from the GPX track, Lago from the KML and Isla
        // from the KMZ.
        assertEquals(new TreeSet<>(Arrays.asList("Bancal", "Huerta", "Isla", "Lago", "Ruta")), titles());
        assertEquals("Pozo", mApp.getSpots().get(0).name);
        // One map polygon per title. They may be drawn after the model is filled, hence the wait.
        waitFor(() -> mApp.mMap.getAdded(Polygon.class).size() == 5);
    }

    @Test
    public void anMBTilesLayerIsAddedAndDeleted() throws Exception {
        File f = storage("valle.mbtiles");
        // A minimal MBTiles file: only a metadata table, with a name and bounds
        // (west,south,east,north). It has no tiles table.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("INSERT INTO metadata VALUES ('name', 'Valle'), ('bounds', '-0.5,39.3,-0.2,39.6')");
        db.close();
        // The overlay count before loading, since the map may already hold others.
        int overlays = mApp.mMap.getAdded(TileOverlay.class).size();

        load(R.id.action_open_file, "valle.mbtiles");
        assertEquals("Valle", mApp.mbTilesProviders.get(0).getName());
        assertEquals(overlays + 1, mApp.mMap.getAdded(TileOverlay.class).size());

        // The remove menu lists the layers. Clicking item 0 picks Valle, and OK confirms.
        shadowOf(mActivity).clickMenuItem(R.id.action_remove_mbtiles);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mApp.mbTilesProviders.isEmpty());
        // Removing the layer deletes its file from storage, as well as dropping its provider and
        // overlay.
        assertFalse(f.exists());
        assertEquals(overlays, mApp.mMap.getAdded(TileOverlay.class).size());
    }

    @Test
    public void dropboxListsLoadsAndSaves() throws Exception {
        // The Dropbox browser is expected to list this folder in storage as the account root.
        File account = storage("Dropbox");
        write(new File(account, "projects/campo.mmp"), MMP);

        load(R.id.action_open_dropbox, "projects/", "campo.mmp");
        assertEquals(2, mApp.getPolygonsCount());
        assertEquals(1, mApp.getSpotsCount());

        FileBrowserFragment browser = openBrowser(R.id.action_save_dropbox);
        // Only waits for the root listing; it does not enter the folder. The copy is therefore
        // saved at the account root.
        row(browser, "projects/");
        // Typed without an extension; the save is expected to add .mmp.
        browser.etFilename.setText("copia");
        browser.btnAction.performClick();
        waitFor(() -> !browser.isAdded());
        assertTrue(new File(account, "copia.mmp").exists());

        load(R.id.action_open_dropbox, "copia.mmp");
        // The second load adds to the first two polygons. Polygon 2 is therefore the copy's first
        // one, Huerta.
        assertEquals(4, mApp.getPolygonsCount());
        assertEquals("Huerta", mApp.getPolygons().get(2).title);
    }

    @Test
    public void exportWritesSixReadableFilesAndShares() throws Exception {
        write(storage("campo.mmp"), MMP);
        load(R.id.action_open_file, "campo.mmp");
        // Polygons keep file order, so index 0 is Huerta.
        AwesomePolygon huerta = mApp.getPolygons().get(0);

        shadowOf(mActivity).clickMenuItem(R.id.action_export);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog export = shadowOf(ShadowDialog.getLatestDialog());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.export_filename_et)).setText("campo");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // A one-element array, so that the lambda can store the chooser it finds.
        Intent[] chooser = new Intent[1];
        waitFor(() -> {
            // Drains the queue of started activities and skips any intent that is not
            // ACTION_CHOOSER. Intents consumed here cannot be fetched again.
            for (Intent i; chooser[0] == null && (i = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i : null;
            }
            return chooser[0] != null;
        });
        assertTrue(export.hasBeenDismissed());
        // The chooser wraps the share intent. That intent's EXTRA_STREAM holds one URI per
        // exported file.
        ArrayList<Uri> uris = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One URI for each of pdf, png, csv, kml, gpx and mmp, the six formats read below.
        assertEquals(6, uris.size());
        // file:// URIs are shared, which Android 7 refuses to apps that target it
        assertEquals("file", uris.get(0).getScheme());
        assertTrue(mApp.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.export_progress_filename_tv);
        // The progress dialog stays open after the export, reading "done!" (or its translation)
        // with OK enabled.
        assertEquals(mApp.getString(R.string.done) + "!", progress.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).isEnabled());

        PdfReader pdf = new PdfReader(file(uris, ".pdf").getPath());
        String text = "";
        // iText numbers pages from 1, so the loop runs through getNumberOfPages inclusive.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text += PdfTextExtractor.getTextFromPage(pdf, page);
        }
        assertTrue(text.contains("Huerta") && text.contains("Pozo"));
        assertTrue(file(uris, ".png").length() > 0);

        List<LatLng> csv = new ArrayList<>();
        for (String[] row : new CSVReader(new FileReader(file(uris, ".csv"))).readAll()) {
            // A point row has 8 columns and a numeric first column, with lat in column 1 and lon
            // in column 2. Only the first three are kept: Huerta's points.
            if (row.length == 8 && row[0].matches("\\d+") && csv.size() < 3) {
                csv.add(new LatLng(Double.parseDouble(row[1]), Double.parseDouble(row[2])));
            }
        }
        assertEquals(huerta.getPoints(), csv);

        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        // KML writes lon,lat, so Huerta's first point (39.47, -0.38) appears as "-0.38,39.47".
        assertTrue(xml.newDocumentBuilder().parse(file(uris, ".kml")).getElementsByTagName("coordinates")
                .item(0).getTextContent().startsWith("-0.38,39.47"));
        // Namespace awareness must be on for the GPX namespace and the NS lookups below. It stays
        // off for the KML parse above.
        xml.setNamespaceAware(true);
        Document gpx = xml.newDocumentBuilder().parse(file(uris, ".gpx"));
        assertEquals("http://www.topografix.com/GPX/1/1", gpx.getDocumentElement().getNamespaceURI());
        assertEquals(1, gpx.getElementsByTagNameNS("http://www.topografix.com/GPX/1/1", "metadata").getLength());
        Element trkpt = (Element) gpx.getElementsByTagNameNS("http://www.topografix.com/GPX/1/1", "trkpt").item(0);
        assertEquals(huerta.getPoints().get(0), new LatLng(Double.parseDouble(trkpt.getAttribute("lat")),
                Double.parseDouble(trkpt.getAttribute("lon"))));

        // The .mmp is read back with the app's own loader. This gives 3 geometries: the two
        // polygons and the spot, with Huerta first.
        ArrayList<AwesomeGeometry> back = AwesomeXmlManager.loadFile(mApp, mActivity, new AwesomeLocalFile(file(uris, ".mmp")));
        assertEquals(3, back.size());
        assertEquals(huerta.title, ((AwesomePolygon) back.get(0)).title);
        assertEquals(huerta.getPoints(), ((AwesomePolygon) back.get(0)).getPoints());
    }

    /**
     * Returns the first shared file whose path ends with ext, or fails naming the extension.
     * ".kml" does not match ".kmz".
     */
    private static File file(List<Uri> uris, String ext) {
        for (Uri uri : uris) {
            if (uri.getPath().endsWith(ext)) {
                return new File(uri.getPath());
            }
        }
        throw new AssertionError(ext);
    }
}
