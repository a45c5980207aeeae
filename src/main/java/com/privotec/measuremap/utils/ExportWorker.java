/*
 * Exports the current polygons and spots to PNG, PDF, MMP, CSV, GPX and KML files and then offers
 * the results through a share chooser. A caller builds ExportOptions and calls export, which
 * stamps the time and either asks the map for a snapshot (PNG and PDF need one) or starts the
 * background task at once; the snapshot callback starts the same task with the bitmap. The task
 * writes each chosen format in a fixed order into one folder per export name and collects the file
 * URIs. It reports progress and file names to an optional listener and to a default dialog, then
 * shares the files. Time stamps, totals and the number format live in instance fields shared by
 * the task and the writers.
 */
package com.privotec.measuremap.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import au.com.bytecode.opencsv.CSVWriter;

import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.ExportProgressDialogFragment;
import com.privotec.measuremap.gpx.AwesomeGpx;
import com.privotec.measuremap.gpx.AwesomeGpxTrkSeg;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.CMYKColor;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.dorsadex.android.custom.kml.Kml;
import com.dorsadex.android.custom.kml.KmlCoordinates;
import com.dorsadex.android.custom.kml.KmlDocument;
import com.dorsadex.android.custom.kml.KmlPlacemark;
import com.dorsadex.android.custom.kml.KmlStyle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * Implements the snapshot callback so the map can hand its rendered bitmap back to this object,
 * which then feeds it to the export task.
 */
public class ExportWorker implements GoogleMap.SnapshotReadyCallback {

    private static final String TAG = "ExportWorker";

    /**
     * The context passed to the constructor is cast to this type, so callers must pass a
     * BaseMainActivity or construction fails with a ClassCastException; it supplies the fragment
     * manager for the progress dialog and starts the share chooser.
     */
    private BaseMainActivity mActivity;
    private App app = App.getInstance();

    /**
     * Created once in the constructor; an AsyncTask can be executed only once, so each
     * ExportWorker instance drives a single export, which is why the static export builds a new
     * worker every time.
     */
    private ExportAsyncTask worker;

    /**
     * Human-readable date text written into the PDF subtitle and the KML description; set by
     * export before the task runs.
     */
    private String mTime;
    /**
     * Compact stamp of year, month, day, hour and minute appended to every exported file name so
     * repeated exports with the same name land in separate files unless they fall in the same
     * minute.
     */
    private String longTime;

    /**
     * Filled at the start of doInBackground from the app totals and read later by the PDF and KML
     * writers, so those writers must run after that assignment.
     */
    private String totalPerimeterString;
    private String totalAreaString;

    /**
     * Courier 18 bold, used for the anchor title of every polygon and spot chapter in the PDF.
     */
    private static Font catFont = new Font(Font.FontFamily.COURIER, 18, Font.BOLD);
    private ExportOptions mOptions;
    private OnExportListener onExportListener;

    /**
     * Locale-aware formatter whose fraction-digit limit is changed by getCoordinates per
     * coordinate unit, so its setting at any moment depends on the last unit formatted.
     */
    private NumberFormat numberFormat;
    /**
     * Read once from the private preferences at construction, so a change of coordinate unit made
     * afterwards does not affect this export.
     */
    private int mCoordSystem;
    /**
     * Only created when no listener was supplied; while it stays null the internal progress
     * callbacks do nothing.
     */
    private ExportProgressDialogFragment exportProgressFragment;

    /**
     * Callbacks for progress reporting; onExportStarted, onExportProgressChanged and
     * onExportFinished are called from the task's UI-thread hooks, while onExportGeneratingFile is
     * also called from the file writers.
     */
    public interface OnExportListener {
        void onExportGeneratingFile(String filename);

        void onExportProgressChanged(int progress);

        void onExportStarted();

        void onExportFinished();
    }

    public void setOnExportListener(OnExportListener onExportListener) {
        this.onExportListener = onExportListener;
    }

    /**
     * Reads the coordinate unit and prepares a number formatter for the app locale with at most
     * four fraction digits, the setting later reused for UTM and OS grid values.
     */
    public ExportWorker(Context context) {
        mActivity = (BaseMainActivity) context;
        worker = new ExportAsyncTask();
        mCoordSystem = app.privatePrefs.getInt("coordinate-unit", 0);
        numberFormat = NumberFormat.getNumberInstance(App.currentLocale);
        numberFormat.setMaximumFractionDigits(4);
    }

    /**
     * Convenience entry point that creates a fresh worker for each call, which keeps the one-shot
     * task rule.
     */
    public static void export(Context ctx, ExportOptions exportOptions, OnExportListener callback) {
        new ExportWorker(ctx).export(exportOptions, callback);
    }

    /**
     * Exports all six formats under the given name.
     */
    public void export(String filename, OnExportListener callback) {
        export(new ExportOptions().filename(filename).createCsv(true).createGpx(true).createKml(true).createMmp(true).createPdf(true).createPng(true), callback);
    }

    /**
     * A null or empty file name is replaced by the localised no-name string before any path is
     * built, so the export folder and file names are never blank.
     */
    public void export(ExportOptions exportOptions, OnExportListener callback) {
        this.mOptions = exportOptions;
        if(mOptions.filename == null || mOptions.filename.equals("")) {
            mOptions.filename = getString(R.string.no_name);
        }
        setOnExportListener(callback);
        // Both stamps come from the same Date so the file names and the report text describe the
        // same instant.
        Date d = Calendar.getInstance(App.currentLocale).getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
        longTime = sdf.format(d);
        mTime = d.toString();
        // Only PNG and PDF use the bitmap; for the other formats the task is executed without
        // arguments, so doInBackground sees an empty bitmaps array and works with a null bitmap.
        if (mOptions.createPng || mOptions.createPdf) {
            //request for the map snapshot if we need to generate a PDF or PNG file
            app.mMap.snapshot(this);
        } else {
            //otherwise we can just go on
            worker.execute();
        }
    }

    /**
     * Called by the map once the snapshot is rendered; this is the only path that passes a bitmap
     * to the task.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        //this will be called when the map has a snapshot ready to be shared
        worker.execute(bitmap);
    }

    /**
     * Logs an analytics event with the polygon count and the chosen format list, then shows the
     * default progress dialog only when no external listener is set, so exactly one of the two
     * reports progress to the user.
     */
    public void onExportStarted() {

        Bundle b = new Bundle();
        b.putString("polygons", "" + app.getPolygonsCount());
        b.putString("formats", mOptions.getFormats());
        app.logEvent("export_start", b);

        //we have a default ExportDialog for the export progress, if the user didn't
        //set up any listener she might still want to keep track on export results
        if (onExportListener == null) {
            exportProgressFragment = new ExportProgressDialogFragment();
            exportProgressFragment.show(mActivity.getSupportFragmentManager(), "export-progress-dialog");
        }
    }

    /**
     * Forwards the name of the file being written to the default dialog when it exists; otherwise
     * it does nothing.
     */
    public void onExportGeneratingFile(String filename) {
        if (exportProgressFragment != null) {
            exportProgressFragment.setGeneratingFilename(filename);
        }
    }

    public void onExportProgressChanged(int progress) {
        if (exportProgressFragment != null) {
            exportProgressFragment.setProgress(progress);
        }
    }

    /**
     * Logs the matching finish event with the same polygon count and format list as the start
     * event.
     */
    public void onExportFinished() {

        Bundle b = new Bundle();
        b.putString("polygons", "" + app.getPolygonsCount());
        b.putString("formats", mOptions.getFormats());
        app.logEvent("export_finish", b);
    }

    /**
     * Runs the export off the UI thread; onPreExecute, onProgressUpdate and onPostExecute run on
     * the UI thread, doInBackground on a worker thread, and the result is the list of file URIs
     * that were written successfully.
     */
    class ExportAsyncTask extends AsyncTask<Bitmap, Integer, ArrayList<Uri>> {

        /**
         * Map camera bearing captured on the UI thread in onPreExecute, because the map may only
         * be queried there, and used later in the background to rotate the compass.
         */
        private float mBearing;

        int exportCount = 0;

        /**
         * Runs before doInBackground, so the bearing is read and the start callbacks fire before
         * any file is written.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Logger.i(TAG, "onPreExecute - Exporting...");

            //get the bearing of the map
            mBearing = app.mMap.getCameraPosition().bearing;

            onExportStarted();
            if (onExportListener != null) {
                onExportListener.onExportStarted();
            }
        }

        /**
         * Builds the picture to export, then writes each chosen format in the order PNG, PDF, MMP,
         * CSV, GPX, KML; a writer that returns null is left out of the result instead of stopping
         * the export.
         */
        @Override
        protected ArrayList<Uri> doInBackground(Bitmap... bitmaps) {

            Logger.i(TAG, "Exporting...");

            //get a bitmap if we have one
            Bitmap bitmap = null;

            // The array is empty when the task was started without a snapshot, in which case
            // bitmap stays null and PNG/PDF get no picture.
            if (bitmaps != null && bitmaps.length > 0) {
                Bitmap snapshot = bitmaps[0];

                // get the compass and the compass matrix
                if (app.privatePrefs.getBoolean("show-compass-in-pics", true)) {

                    //create and set up a bitmap so that we can draw the compass on it
                    int swidth = snapshot.getWidth();
                    // A new bitmap of the same size and config is needed because the snapshot is
                    // drawn onto a fresh canvas together with the compass.
                    bitmap = Bitmap.createBitmap(swidth, snapshot.getHeight(), snapshot.getConfig());
                    //get the compass bitmap
                    Bitmap compass = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_compass);
                    //get the compass matrix in order to rotate the compass in the right way
                    Matrix matrix = new Matrix();
                    // Rotates the compass about its own centre by the camera bearing, so the
                    // needle turns with the map while its centre stays put.
                    matrix.setRotate(mBearing, compass.getWidth() / 2, compass.getHeight() / 2);
                    // Then shifts it to the top-right corner; for a 1080-pixel-wide snapshot and a
                    // 96-pixel compass the image is placed at x = 984, y = 0.
                    matrix.postTranslate(swidth - compass.getWidth(), 0);
                    //draw our bitmap into a canvas, then draw the compass in the upper right part
                    Canvas canvas = new Canvas(bitmap);
                    // The snapshot is drawn first with an identity matrix so the compass is
                    // painted on top of it.
                    canvas.drawBitmap(snapshot, new Matrix(), null);
                    canvas.drawBitmap(compass, matrix, null);
                } else {
                    //if we don't want to display the compass around we can just use the snapshot
                    bitmap = snapshot;
                }
            }

            // Totals are fetched here, before any writer runs, because the PDF and KML writers
            // read these fields.
            totalAreaString = app.getTotalAreaString();
            totalPerimeterString = app.getTotalPerimeterString();

            String filename = mOptions.filename;
            ArrayList<AwesomePolygon> ps = app.getPolygons();
            ArrayList<Spot> spots = app.getSpots();

            ArrayList<Uri> uris = new ArrayList<>();

            exportCount = mOptions.getExportCount();

            // Each file advances the progress by an equal share, truncated to an integer; with six
            // formats the tick is 16, giving 16, 32, 48, 64, 80, 96 and then the final 100. With
            // no formats chosen none of the branches below run, so only 100 is published.
            int tick = (int) (100.0 / (float) exportCount);
            int currentProgress = 0;

            if (mOptions.createPng) {
                // Progress is published before the file is written, so a value marks the file
                // being started rather than one that is finished.
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createPng(filename, bitmap);
                if (uri != null) {
                    uris.add(uri);
                }
            }

            if (mOptions.createPdf) {
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createPdf(filename, bitmap, ps, spots);
                if (uri != null) {
                    uris.add(uri);
                }
            }

            if (mOptions.createMmp) {
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createMmp(filename, ps, spots);
                if (uri != null) {
                    uris.add(uri);
                }
            }
            if (mOptions.createCsv) {
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createCsv(filename, ps, spots);
                if (uri != null) {
                    uris.add(uri);
                }
            }
            if (mOptions.createGpx) {
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createGpx1dot1(filename, ps);
                if (uri != null) {
                    uris.add(uri);
                }
            }
            if (mOptions.createKml) {
                currentProgress += tick;
                publishProgress(currentProgress);
                Uri uri = createKml(filename, ps, spots);
                if (uri != null) {
                    uris.add(uri);
                }
            }
            // The final 100 triggers the done message in onProgressUpdate.
            publishProgress(100);
            return uris;
        }

        /**
         * Updates the default dialog and the listener; at 100 both are also told to show the
         * localised done text in place of a file name.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            onExportProgressChanged(progress);
            if (progress == 100) {
                onExportGeneratingFile(getString(R.string.done) + "!");
            }
            if (onExportListener != null) {
                if (progress == 100) {
                    onExportListener.onExportGeneratingFile(getString(R.string.done) + "!");
                }
                onExportListener.onExportProgressChanged(progress);
            }
        }

        /**
         * Shares whatever URIs were collected and only then fires the finish callbacks.
         */
        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {
            super.onPostExecute(uris);
            shareFiles(uris);

            onExportFinished();
            if (onExportListener != null) {
                onExportListener.onExportFinished();
            }
        }
    }

    /**
     * Compresses the bitmap to PNG in memory first, then writes the bytes to
     * appDir/export/<name>/<name>-<stamp>.png; a null bitmap or any exception yields null, so the
     * PNG is simply left out of the share list.
     */
    private Uri createPng(String filename, Bitmap b) {

        if (b != null) {
            try {

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the result.
                b.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                // Create folders and files
                File dir = new File(app.appDir + "/export/" + filename);
                // mkdirs creates any missing parent folders, so the first export into a new name
                // works without prior setup.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File f = new File(dir, filename + "-" + longTime + ".png");

                // The file name is reported before writing so the progress display shows which
                // file is in work.
                dispatchGeneratingFile(f.getName());

                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();

                return Uri.fromFile(f);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the report: a title page with name, generation text and totals, a page with the map
     * snapshot when one exists, then one numbered chapter per polygon followed by one per spot.
     * Any exception is logged and yields null; the document is closed in finally in every case.
     */
    private Uri createPdf(String filename, Bitmap snapshot, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {

        Document document = new Document();
        try {

            //Create dir
            String path = app.appDir + "/export/" + filename;
            File dir = new File(path);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, filename + "-" + longTime + ".pdf");

            dispatchGeneratingFile(file.getName());

            FileOutputStream fOut = new FileOutputStream(file);

            // The writer must be attached to the document before open, otherwise nothing added
            // later would reach the output stream.
            PdfWriter.getInstance(document, fOut);
            document.open();

            // Document Settings
            String t = getString(R.string.app_name) + " " + getString(R.string.report);
            String st = getString(R.string.generated_by) + " " + getString(R.string.app_name) + " " + getString(R.string.on) + " " + mTime;

            document.addTitle(t);
            // Adds a header entry named after the export file name with the generation text as its
            // content.
            document.addHeader(filename, st);

            //First pdf page
            Paragraph preface = new Paragraph();
            addEmptyLine(preface, 1);

            Paragraph title = new Paragraph(t, new Font(Font.FontFamily.HELVETICA, 24, Font.NORMAL, new BaseColor(0, 153, 204)));
            title.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(title);

            Paragraph subtitle = new Paragraph(filename, new Font(Font.FontFamily.COURIER, 20, Font.NORMAL, new BaseColor(0, 153, 204)));
            subtitle.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(subtitle);

            Paragraph subsubtitle = new Paragraph(st, new Font(Font.FontFamily.COURIER, 15, Font.NORMAL, CMYKColor.DARK_GRAY));
            subsubtitle.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(subsubtitle);

            addEmptyLine(preface, 2);
            document.add(preface);

            // The totals text is built before the font is set, so it is laid out with the Courier
            // 18 font afterwards.
            Paragraph totals = new Paragraph(getString(R.string.total_area) + ": " + totalAreaString + "\n" + getString(R.string.total_perimter) + ": " + totalPerimeterString);
            Font paraFont2 = new Font(Font.FontFamily.COURIER, 18, Font.NORMAL, CMYKColor.BLACK);
            totals.setAlignment(Paragraph.ALIGN_LEFT);
            totals.setFont(paraFont2);
            document.add(totals);

            // Starts the next page so the map image never shares the title page.
            document.newPage();

            //Second PDF page
            //This adds the image of the map snapshot
            if (snapshot != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The snapshot is embedded as JPEG bytes because iText's Image reads encoded image
                // data rather than an Android Bitmap.
                snapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Image myImg = Image.getInstance(stream.toByteArray());
                myImg.setAlignment(Image.MIDDLE);

                float realWidth = snapshot.getWidth();

                // Scales the image so its width matches the page width; with the default A4 page
                // of 595 points and a 1080-pixel snapshot the factor is 595 / 1080 * 100, about
                // 55.1 percent.
                myImg.scalePercent(document.getPageSize().getWidth() / realWidth * 100);

                //Add image to document
                document.add(myImg);
                document.newPage();
            }

            // Chapter numbers run on across polygons and then spots, so with three polygons the
            // first spot becomes chapter 4.
            int chapterNum = 1;

            //All the polygons and spot pages
            for (AwesomePolygon p : ps) {
                Anchor anchor = new Anchor(p.title, catFont);
                anchor.setName(p.title);
                Chapter catPart = new Chapter(new Paragraph(anchor), chapterNum++);
                catPart.add(new Paragraph(getString(R.string.area) + ": " + app.getAreaString(p.area)));
                catPart.add(new Paragraph(getString(R.string.perimeter) + ": " + app.getIntermediateDistanceString((float) p.getPerimeter())));

                catPart.add(new Paragraph(" "));
                catPart.add(new Paragraph(" "));

                //Create Table
                if (p.points != null) {
                    // Seven columns, matching the seven header cells added below and the seven
                    // cells added per point.
                    PdfPTable table = new PdfPTable(7);

                    PdfPCell c1 = new PdfPCell(new Phrase(getString(R.string.point)));
                    c1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c1);

                    PdfPCell c11 = new PdfPCell(new Phrase(getString(R.string.latitude)));
                    c11.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c11);

                    PdfPCell c12 = new PdfPCell(new Phrase(getString(R.string.longitude)));
                    c12.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c12);

                    PdfPCell c13 = new PdfPCell(new Phrase(getString(R.string.altitude)));
                    c13.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c13);

                    PdfPCell c14 = new PdfPCell(new Phrase(getString(R.string.distance_to_next)));
                    c14.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c14);

                    PdfPCell c15 = new PdfPCell(new Phrase(getString(R.string.angle)));
                    c15.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c15);

                    PdfPCell c16 = new PdfPCell(new Phrase(getString(R.string.description)));
                    c16.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c16);

                    // Marks the first row as a header so iText repeats it when the table continues
                    // on a new page.
                    table.setHeaderRows(1);

                    int index = 0;
                    for (AwesomePoint ap : p.points) {
                        // Points are numbered from 0 in list order.
                        table.addCell("n. " + index++);
                        String[] coor = getCoordinates(ap);
                        table.addCell("" + coor[0]);
                        table.addCell("" + coor[1]);
                        table.addCell("" + ap.altitude);
                        // Distance in metres from this point to the one linked by next, taken
                        // along the sphere.
                        table.addCell("" + SphericalUtil.computeDistanceBetween(ap.getPosition(), ap.next.getPosition()));
                        table.addCell("" + ap.getAngle());
                        // The description is printed only for points flagged for the report;
                        // otherwise the cell stays empty so the row keeps seven cells.
                        table.addCell(ap.showInReport ? "" + ap.descriptionText : "");
                    }
                    catPart.add(table);
                }


                document.add(catPart);
            }
            for (Spot spot : spots) {
                Anchor anchor = new Anchor(spot.name, catFont);
                anchor.setName(spot.name);
                Chapter catPart = new Chapter(new Paragraph(anchor), chapterNum++);

                // The icon drawable is looked up from the spot's icon id and re-encoded as JPEG so
                // it can be embedded like the map image.
                Bitmap spotIcon = BitmapFactory.decodeResource(app.getResources(), SpotIconFetcher.getResourceById(spot.getSpotIconId()));

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                spotIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Image myImg = Image.getInstance(stream.toByteArray());
                myImg.setAlignment(Image.LEFT);

                catPart.add(myImg);

                String[] coor = getCoordinates(spot);
                catPart.add(new Paragraph(getString(R.string.latitude) + ": " + coor[0]));
                catPart.add(new Paragraph(getString(R.string.longitude) + ": " + coor[1]));

                catPart.add(new Paragraph(" "));

                // The address and description lines are optional, controlled by a null check and
                // by the showInReport flag respectively.
                if (spot.address != null)
                    catPart.add(new Paragraph(spot.address));

                catPart.add(new Paragraph(" "));

                if (spot.showInReport)
                    catPart.add(new Paragraph("" + spot.descriptionText));

                document.add(catPart);
            }

            return Uri.fromFile(file);

        } catch (DocumentException de) {
            Logger.e("PDFCreator", "DocumentException:" + de);
            de.printStackTrace();
        } catch (IOException e) {
            Logger.e("PDFCreator", "ioException:" + e);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e("PDFCreator", "Exception:" + e.getStackTrace());
            e.printStackTrace();
        } finally {
            document.close();
        }

        return null;
    }

    /**
     * Saves polygons and spots in the app's own XML format; the save call returns no status, so
     * the existence of the file afterwards is the only sign of success.
     */
    private Uri createMmp(String filename, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        String path = app.appDir + "/export/" + filename;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, filename + "-" + longTime + ".mmp");

        dispatchGeneratingFile(f.getName());

        AwesomeXmlManager.saveXml(new AwesomeLocalFile(f), ps, spots);

        if (f.exists()) {
            return Uri.fromFile(f);
        }
        return null;
    }

    /**
     * Builds a KML document named after the file, with the totals and date as its description, one
     * polygon placemark per polygon and one point placemark per spot; any exception yields null.
     */
    private Uri createKml(String filename, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {

        String path = app.appDir + "/export/" + filename;
        Kml kml;
        try {

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File f = new File(dir, filename + "-" + longTime + ".kml");

            dispatchGeneratingFile(f.getName());

            kml = Kml.createKml();
            KmlDocument doc = kml.createAndSetDocument().withName(f.getName()).withDescription(getString(R.string.area) + ": " + totalAreaString + ";\n" + getString(R.string.perimeter) + ": " + totalPerimeterString + ";\n" + getString(R.string.date) + ": " + mTime);

            if (ps != null && ps.size() > 0) {
                for (AwesomePolygon pinfo : ps) {
                    // Each placemark carries the polygon title, its area and perimeter text, and
                    // the shape value.
                    KmlPlacemark placemark = doc.createAndAddPlacemark().withName(pinfo.title).withDescription(app.getAreaString(pinfo.area) + "; " + app.getIntermediateDistanceString((float) pinfo.getPerimeter())).withShape(pinfo.getShape());
                    KmlStyle style = placemark.createAndAddStyle();
                    // Line width is the stroke width cast to int and then divided by 5, so 12.7
                    // becomes 12 / 5 = 2; both colours are taken with their alpha channel.
                    style.createAndSetLineStyle().withWidth((int) pinfo.getStrokeWidth() / 5).withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(pinfo.getStrokeColor())));
                    style.createAndSetPolyStyle().withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(pinfo.getFillColor())));

                    // The polygon is clamped to the ground, so altitude values are not used for
                    // its outline.
                    KmlCoordinates coordinates = placemark.createAndSetPolygon().withAltitudeMode("clampToGround").createAndSetOuterBoundaryIs().createAndSetLinearRing().createAndSetCoordinates();

                    if (pinfo.points != null) {
                        // shape 1 is a circle, exported as its outline points
                        if (pinfo.getShape() == AwesomePolygon.SHAPE_CIRCLE && pinfo.points.size() >= 2) {
                            // Circles are written as a generated ring of points around the centre
                            // and radius instead of their stored points.
                            ArrayList<LatLng> points = Utils.getCirclePoints(pinfo.getCircleCenter(), pinfo.getRadius());
                            for (LatLng p : points) {
                                coordinates.addCoordinate(p.latitude, p.longitude);
                            }
                        } else {

                            // All other shapes write their stored vertices in list order, latitude
                            // and longitude only.
                            for (AwesomePoint ap : pinfo.points) {
                                coordinates.addCoordinate(ap.latitude, ap.longitude);
                            }
                        }
                    }
                }
            }
            if (spots != null) {
                for (Spot spot : spots) {
                    KmlPlacemark placemark = doc.createAndAddPlacemark().withName(spot.name).withDescription("" + spot.descriptionText);
                    // Spot points, unlike polygon vertices, include altitude.
                    placemark.createAndSetPoint().createAndSetCoordinates().addCoordinate(spot.latitude, spot.longitude, spot.altitude);
                }
            }
            // The build result is only logged; success is again judged by whether the file exists.
            boolean created = kml.build(f);
            Logger.i(TAG, "the kml is created = " + created);
            if (f.exists()) {
                return Uri.fromFile(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Uri createGpx1dot0(String filename, ArrayList<AwesomePolygon> ps) {
        String path = app.appDir + "/export/" + filename;

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = new File(dir, filename + "-" + longTime + ".gpx");
        dispatchGeneratingFile(f.getName());

        return null;
    }

    /**
     * Writes a GPX file with one track and one segment per polygon, with null titles and
     * descriptions replaced by empty text; any exception is swallowed and yields null.
     */
    private Uri createGpx1dot1(String filename, ArrayList<AwesomePolygon> ps) {
        String path = app.appDir + "/export/" + filename;
        try {

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, filename + "-" + longTime + ".gpx");
            dispatchGeneratingFile(f.getName());

            // The creator string is the localised app name followed by a fixed suffix.
            AwesomeGpx gpx = AwesomeGpx.createGpx(getString(R.string.app_name) + " - http://www.mapmaker.example/");

            gpx.setMetaData(f.getName());

            if (ps != null && ps.size() > 0) {
                for (AwesomePolygon pinfo : ps) {

                    AwesomeGpxTrkSeg trkseg = gpx.createAndSetTrk()
                            .setName(pinfo.title != null ? pinfo.title : "")
                            .setDescription(pinfo.description == null ? "" : pinfo.description)
                            .setShape(pinfo.getShape())
                            .createAndSetTrkSeg();

                    if (pinfo.points != null) {
                        // shape 1 is a circle, exported as its outline points
                        if (pinfo.getShape() == AwesomePolygon.SHAPE_CIRCLE && pinfo.points.size() >= 2) {
                            // Circles become a generated ring of outline points, which carry no
                            // altitude.
                            ArrayList<LatLng> points = Utils.getCirclePoints(pinfo.getCircleCenter(), pinfo.getRadius());
                            for (LatLng p : points) {

                                trkseg.addCoordinate(p.latitude, p.longitude);
                            }
                        } else {

                            for (AwesomePoint ap : pinfo.points) {
                                // Other shapes write their stored vertices with altitude.
                                trkseg.addCoordinate(ap.latitude, ap.longitude, ap.altitude);
                            }
                        }
                    }
                }
            }

            gpx.build(f);

            if (f.exists()) {

                return Uri.fromFile(f);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Writes a CSV in which each polygon forms a block: a header row, a row of title, area and
     * perimeter, a blank row, then an eight-column point header and one row per point, closed by a
     * blank row. Two more blank rows separate polygons from spots, and any exception yields null.
     */
    private Uri createCsv(String filename, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        String path = app.appDir + "/export/" + filename;

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = new File(dir, filename + "-" + longTime + ".csv");
        dispatchGeneratingFile(f.getName());

        try {

            // Comma separator, double-quote quoting, the NUL character meaning no escape
            // character, and plain newline line endings.
            CSVWriter writer = new CSVWriter(new FileWriter(f), ',', '"', '\0', "\n");

            ArrayList<String[]> lines = new ArrayList<String[]>();

            if (ps != null) {
                for (AwesomePolygon p : ps) {

                    lines.add(new String[]{getString(R.string.polygon), getString(R.string.area), getString(R.string.perimeter)});
                    // Area and perimeter are the same formatted strings used in the PDF and KML.
                    lines.add(new String[]{p.title, app.getAreaString(p.area), app.getIntermediateDistanceString((float) p.getPerimeter())});
                    lines.add(new String[]{""});

                    if (p.points != null) {

                        lines.add(new String[]{getString(R.string.number), getString(R.string.latitude), getString(R.string.longitude), getString(R.string.altitude), getString(R.string.distance_to_next), getString(R.string.units), getString(R.string.angle), getString(R.string.description)});
                        int index = 0;
                        for (AwesomePoint ap : p.points) {
                            String coor[] = getCoordinates(ap);
                            // Eight cells to match the header: number, latitude, longitude,
                            // altitude, distance to next, unit, angle and description.
                            String[] ss = new String[8];

                            ss[0] = "" + index++;
                            ss[1] = "" + coor[0];
                            ss[2] = "" + coor[1];
                            ss[3] = "" + ap.altitude;
                            // Same metre distance to the next point as in the PDF, which is why
                            // the unit cell below is fixed to m.
                            ss[4] = "" + SphericalUtil.computeDistanceBetween(ap.getPosition(), ap.next.getPosition());
                            ss[5] = "m";
                            ss[6] = "" + ap.getAngle();
                            // The CSV writes a point's description whenever it is set, without the
                            // showInReport check the PDF applies.
                            ss[7] = ap.descriptionText == null ? "" : ap.descriptionText;

                            lines.add(ss);
                        }
                    }
                    lines.add(new String[]{""});
                }
                lines.add(new String[]{""});
                lines.add(new String[]{""});
            }
            if (spots != null) {
                for (Spot spot : spots) {
                    String coor[] = getCoordinates(spot);

                    // Each spot becomes a short key-value block: its name on one row, then label
                    // and value pairs, then a blank row.
                    lines.add(new String[]{spot.name});
                    lines.add(new String[]{getString(R.string.latitude), "" + coor[0]});
                    lines.add(new String[]{getString(R.string.longitude), "" + coor[1]});
                    if (spot.address != null)
                        lines.add(new String[]{"Address", "" + spot.address});
                    if (spot.showInReport)
                        lines.add(new String[]{getString(R.string.description), "" + spot.descriptionText});

                    lines.add(new String[]{""});
                }
            }

            // All rows are written in one go and closing the writer flushes them to the file
            // before the URI is returned.
            writer.writeAll(lines);
            writer.close();

            return Uri.fromFile(f);

        } catch (Exception e) {
        }
        return null;
    }

    private static String addQuotes(String text) {
        return "\"" + text + "\"";
    }

    /**
     * Reports the file name to both the default dialog and the external listener, whichever exist.
     */
    private void dispatchGeneratingFile(String filename) {
        onExportGeneratingFile(filename);
        if (onExportListener != null) onExportListener.onExportGeneratingFile(filename);
    }

    /**
     * Sends all exported files in a single multi-item share intent; the wildcard MIME type lets
     * the chooser list apps for mixed file types.
     */
    private void shareFiles(ArrayList<Uri> uris) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        mActivity.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
    }

    // coordinate units: 0 decimal degrees, 1 DMS, 2 DM, 3 UTM, 4 OS grid reference
    private String[] getCoordinates(BasePoint ap) {
        // Returns a two-element array: the first entry is latitude, or easting for UTM and OS
        // grid; the second is longitude, or northing for those grids. A unit value that matches no
        // case leaves both entries empty.
        String coor[] = new String[2];
        String lat = "";
        String lon = "";
        switch (mCoordSystem) {
            case Constants.CoordinateUnit.UNIT_DECIMAL:
                // Decimal degrees get up to eight fraction digits; this setting stays on the
                // shared formatter until UTM or OS formatting sets it back to four.
                numberFormat.setMaximumFractionDigits(8);
                lat = "" + numberFormat.format(ap.latitude);
                lon = "" + numberFormat.format(ap.longitude);
                break;
            case Constants.CoordinateUnit.UNIT_DMS:
                lat = Utils.decimalToDMS(ap.latitude);
                lon = Utils.decimalToDMS(ap.longitude);
                break;
            case Constants.CoordinateUnit.UNIT_DM:
                lat = Utils.decimalToDM(ap.latitude);
                lon = Utils.decimalToDM(ap.longitude);
                break;
            case Constants.CoordinateUnit.UNIT_UTM:
                numberFormat.setMaximumFractionDigits(4);
                // The preferred datum index selects matching entries from the radius and
                // eccentricity tables, so both tables must have an entry at that index.
                int dIndex = app.privatePrefs.getInt("utm-datum-index", 0);
                UTMRef utm = Utils.toUTMRef(ap.getPosition(), Constants.Ellipsoide.EQUATORIAL_RADIUS[dIndex], Constants.Ellipsoide.ECCENTRICITY_SQUARED[dIndex]);
                lat = "" + numberFormat.format(utm.getEasting());
                // The UTM zone, longitude zone number followed by latitude band, is appended to
                // the northing after two spaces, so the second column carries the zone.
                lon = "" + numberFormat.format(utm.getNorthing()) + "  " + utm.getLngZone() + utm.getLatZone();
                break;
            case Constants.CoordinateUnit.UNIT_OS:
                numberFormat.setMaximumFractionDigits(4);
                // The jcoord library's own LatLng type is needed for its OS grid conversion, hence
                // the fully qualified name beside the Maps LatLng.
                uk.me.jstott.jcoord.LatLng pOs = new uk.me.jstott.jcoord.LatLng(ap.latitude, ap.longitude);
                OSRef osRef = pOs.toOSRef();
                lat = "" + numberFormat.format(osRef.getEasting());
                lon = "" + numberFormat.format(osRef.getNorthing());
                break;
        }
        coor[0] = lat;
        coor[1] = lon;
        return coor;
    }

    private String getString(int stringId) {
        return app.getString(stringId);
    }

    /**
     * Adds the given number of single-space paragraphs as vertical spacing; zero or a negative
     * count adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Fluent builder of export choices; every setter returns the same instance so calls can be
     * chained, and all formats are off until set.
     */
    public static class ExportOptions {

        String filename;
        boolean createMmp, createPdf, createKml, createPng, createCsv, createGpx;

        public ExportOptions filename(String filename) {
            this.filename = filename;
            return this;
        }

        public ExportOptions createMmp(boolean createMmp) {
            this.createMmp = createMmp;
            return this;
        }

        public ExportOptions createPdf(boolean createPdf) {
            this.createPdf = createPdf;
            return this;
        }

        public ExportOptions createKml(boolean createKml) {
            this.createKml = createKml;
            return this;
        }

        public ExportOptions createPng(boolean createPng) {
            this.createPng = createPng;
            return this;
        }

        public ExportOptions createCsv(boolean createCsv) {
            this.createCsv = createCsv;
            return this;
        }

        public ExportOptions createGpx(boolean createGpx) {
            this.createGpx = createGpx;
            return this;
        }

        /**
         * Counts the chosen formats; the task divides 100 by this number to size each progress
         * step.
         */
        public int getExportCount() {
            int exportCount = 0;
            if (createPng) exportCount++;
            if (createPdf) exportCount++;
            if (createMmp) exportCount++;
            if (createCsv) exportCount++;
            if (createGpx) exportCount++;
            if (createKml) exportCount++;
            return exportCount;
        }

        /**
         * Lists the chosen formats in the same order the task writes them, each followed by a
         * space, so PNG plus KML gives "png kml " with a trailing space; used only as analytics
         * event text.
         */
        public String getFormats() {
            String formats = "";
            if (createPng) formats += "png ";
            if (createPdf) formats += "pdf ";
            if (createMmp) formats += "mmp ";
            if (createCsv) formats += "csv ";
            if (createGpx) formats += "gpx ";
            if (createKml) formats += "kml ";
            return formats;
        }
    }
}
