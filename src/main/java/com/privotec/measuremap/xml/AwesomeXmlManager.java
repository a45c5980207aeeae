/*
 * Reads and writes polygon and spot data as XML, in files, streams, URLs and Dropbox. Saving
 * builds a DOM document through MmpHandler.createPolygonDocument and serializes it with an
 * indenting Transformer, either straight to the target stream or into memory first for the Dropbox
 * upload. Loading picks the format from the file extension. KML and KMZ go to KmlHandler, and a
 * KMZ is unzipped to a temporary KML first. MMP and GPX go through a SAX parser. A SAX handler's
 * result is collected only when it throws DataOfInterestFoundException, which is how handlers
 * signal that they are done or have hit their limits.
 */
package com.privotec.measuremap.xml;

import android.support.v7.app.AppCompatActivity;

import com.dropbox.client2.exception.DropboxServerException;
import com.privotec.measuremap.files.AwesomeDropboxFile;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.imageutils.BaseCache;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AwesomeXmlManager {

    private static final String TAG = "AwesomeXmlManager";

    /**
     * XmlPull property names for the XML declaration's version and standalone values.
     */
    public static final String PROPERTY_XML_VERSION = "http://xmlpull.org/v1/doc/properties.html#xmldecl-version";
    public static final String PROPERTY_XML_STANDALONE = "http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone";

    /******************************************/
    /*SAVE FUNCTIONS                         **/
    /******************************************/

    public static boolean saveXml(String filepath, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {
        // Stays false if the file cannot be opened; the stream overload closes the stream after a
        // successful transform.
        boolean isSuccess = false;
        try {
            isSuccess = saveXml(new FileOutputStream(filepath), polygons, spots);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static boolean saveXml(AwesomeLocalFile file, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {
        boolean isSuccess = false;
        try {
            if (file != null) {
                // A null file returns false without touching any stream.
                isSuccess = saveXml(file.getOutputStream(), polygons, spots);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns true only once the transform has finished and the stream has closed without an
     * exception; a null stream returns false.
     */
    public static boolean saveXml(OutputStream outputStream, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {
        boolean isSuccess = false;
        if (outputStream != null) {
            try {
                TransformerFactory tranFactory = TransformerFactory.newInstance();
                Transformer aTransformer = tranFactory.newTransformer();
                DOMSource src = new DOMSource(MmpHandler.createPolygonDocument(polygons, spots));
                Result dest = new StreamResult(outputStream);
                aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Two-space indentation for transformers that recognise this output key;
                // OutputKeys.INDENT alone does not set the amount.
                aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                aTransformer.transform(src, dest);
                // The stream is closed here, so callers must not reuse it after a successful save.
                outputStream.close();
                isSuccess = true;
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public static AwesomeDropboxFile saveXmlToDropbox(App app,
                                                      String path,
                                                      ArrayList<AwesomePolygon> polygons,
                                                      ArrayList<Spot> spots) {
        // Stays null when serialization fails or the upload raises DropboxServerException, so
        // callers get null for any failure.
        AwesomeDropboxFile file = null;
        try {
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();
            // Serializes into memory first so the exact byte count is known before the upload
            // call, which takes the length as an argument.
            OutputStream outputStream = new ByteArrayOutputStream();
            DOMSource src = new DOMSource(MmpHandler.createPolygonDocument(polygons, spots));
            Result dest = new StreamResult(outputStream);
            aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
            aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            aTransformer.transform(src, dest);
            outputStream.close();
            byte[] bytesArray = ((ByteArrayOutputStream)outputStream).toByteArray();
            Logger.i(TAG, "bytes length=" + bytesArray.length);
            InputStream inputStream = new ByteArrayInputStream(bytesArray);
            try {
                // Writes over any existing file at path, using the same bytes that were counted
                // above.
                file = AwesomeDropboxFile.putFileOverwrite(app.getDropboxApi(), path, inputStream, bytesArray.length, null);
            } catch (DropboxServerException e) {
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /******************************************/
    /*LOAD FUNCTIONS                          */
    /******************************************/

    public static ArrayList<AwesomeGeometry> loadFile(App app, AppCompatActivity activity, AwesomeFile file) {
        // Passing -1 for both limits loads everything, and the file is closed afterwards.
        return loadFile(app, activity, file, -1, -1, true);
    }

    /**
     * maxPolygons and maxPoints are passed to the handlers, and -1 means no limit in GpxHandler's
     * checks. closeFileAfterwards lets a caller keep the file open.
     */
    public static ArrayList<AwesomeGeometry> loadFile(App app,
                                                      AppCompatActivity activity,
                                                      AwesomeFile file,
                                                      int maxPolygons,
                                                      int maxPoints,
                                                      boolean closeFileAfterwards) {
        // Stays null unless the KML handler returns a value or a SAX handler throws
        // DataOfInterestFoundException. A SAX parse that returns normally leaves it null.
        ArrayList<AwesomeGeometry> answer = null;
        BaseSaxHandler handler = null;
        try {
            if (file != null) {
                String filename = file.getName();
                if (isKml(filename)) {
                    if (StringUtils.endsWithIgnoreCase(filename, ".kmz")) {
                        // Replaces file with the extracted KML, or with null if extraction fails.
                        // From here on the original KMZ is no longer referenced.
                        file = convertKmzToKml(app, file);
                    }
                    KmlHandler kmlHandler = new KmlHandler(app, activity, file, maxPolygons, maxPoints);
                    answer = kmlHandler.handle();
                } else {
                    // Cleared only on the SAX path; the KML path leaves canCluster untouched.
                    app.canCluster = false;
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();
                    if (StringUtils.endsWithIgnoreCase(filename, ".mmp")) {
                        handler = new MmpHandler(app, maxPolygons, maxPoints);
                    } else if (StringUtils.endsWithIgnoreCase(filename, ".gpx")) {
                        handler = new GpxHandler(maxPolygons, maxPoints);
                    }
                    if (file != null && handler != null) {
                        InputSource is = new InputSource(file.getInputStream());
                        saxParser.parse(is, handler);
                    }
                }
            }
        } catch (DataOfInterestFoundException e) {
            Logger.i(TAG, "File loaded successfully!");
            // Ending a SAX parse by throwing is the normal success path, so the result is read
            // here and not after parse returns.
            answer = handler != null ? handler.getResult() : null;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whatever file the variable holds at this point, which after KMZ conversion is
            // the extracted KML.
            if (closeFileAfterwards && file != null) {
                file.close();
            }
        }
        return answer;
    }

    /**
     * Works like the MMP branch of loadFile, but with no limits and with a caller-owned stream
     * that is not closed here.
     */
    public static ArrayList<AwesomeGeometry> loadMMPFromInputStream(App app, InputStream inputStream) {
        ArrayList<AwesomeGeometry> answer = null;
        BaseSaxHandler handler = null;
        try {
            app.canCluster = false;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            handler = new MmpHandler(app, -1, -1);
            InputSource is = new InputSource(inputStream);
            saxParser.parse(is, handler);
        } catch (DataOfInterestFoundException e) {
            Logger.i(TAG, "File loaded successfully!");
            answer = handler != null ? handler.getResult() : null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static ArrayList<AwesomeGeometry> loadMMPFromUrl(App app, String fileUrl) {
        ArrayList<AwesomeGeometry> answer = null;
        BaseSaxHandler handler = null;
        try {
            app.canCluster = false;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            handler = new MmpHandler(app, -1, -1);
            // The string is handed to SAX as a system ID, so the parser opens and reads the URL
            // itself.
            saxParser.parse(fileUrl, handler);
        } catch (DataOfInterestFoundException e) {
            Logger.i(TAG, "File loaded successfully!");
            answer = handler != null ? handler.getResult() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    private static void handleMBTilesFile(AwesomeFile file) {

    }

    // File manipulation methods

    static boolean isKml(String filename) {
        // Case-insensitive, so "map.KMZ" also counts as KML.
        return StringUtils.endsWithIgnoreCase(filename, ".kml") ||
                StringUtils.endsWithIgnoreCase(filename, ".kmz");
    }

    /**
     * The caller must close the file, because the parser keeps reading from its input stream.
     */
    static XmlPullParser createParser(AwesomeFile file) throws Exception {
        InputStream in = file.getInputStream();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser detect it from the declaration or the byte order mark.
        parser.setInput(in, null);
        // Moves past START_DOCUMENT so the parser returned is already on the first tag or text
        // event.
        parser.next();
        return parser;
    }

    /* Unzip KMZ file to KML file. Returns the extracted KML file */
    public static AwesomeFile convertKmzToKml(App app, AwesomeFile kmzFile) {
        // Returns null for a name without a .kmz extension, for an archive with no .kml entry, and
        // on any exception.
        String filename = kmzFile.getName();
        AwesomeLocalFile kmlFileTemp = null;
        if (StringUtils.endsWithIgnoreCase(filename, ".kmz")) {
            InputStream is;
            ZipInputStream zis;
            try {
                is = kmzFile.getInputStream();
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;
                // Directories are skipped. The loop stops after the first .kml entry, so any later
                // ones are ignored.
                while ((ze = zis.getNextEntry()) != null) {
                    filename = ze.getName();
                    if (ze.isDirectory()) {
                        continue;
                    }
                    if (filename.toLowerCase().endsWith(".kml")) {
                        File dir = BaseCache.getDiskCacheDir(app, "temp");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Only the entry's base name, so the file stays inside the temp dir
                        kmlFileTemp = new AwesomeLocalFile(new File(dir, new File(filename).getName()));
                        // Copying kml from zipInputStream to fileOutputStream
                        OutputStream fout = kmlFileTemp.getOutputStream();
                        // Reads until -1, the end of the current entry only, in chunks of up to
                        // 1024 bytes.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                        fout.close();
                        zis.closeEntry();
                        break;
                    }
                }
                zis.close();
            } catch (Exception e) {
                e.printStackTrace();
                kmlFileTemp = null;
            }
        }
        return kmlFileTemp;
    }
}
