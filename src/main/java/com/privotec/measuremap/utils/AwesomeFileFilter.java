package com.privotec.measuremap.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts readable, non-hidden files with a supported extension, and directories depending on the
 * flag.
 */
public class AwesomeFileFilter implements FileFilter {
	protected static final String TAG = "AwesomeFileFilter";
	
	private final boolean filterSubDirectories;

	public AwesomeFileFilter(boolean filterSubDirectories) {
		// When true, a directory is only accepted if it holds at least one acceptable entry; when
		// false, every readable directory passes.
		this.filterSubDirectories = filterSubDirectories;
	}

	@Override
	public boolean accept(final File f) {
		boolean accept = !f.isHidden() && f.canRead();

		if (accept) {
			if (f.isDirectory()) {
				accept = checkDirectory(f);
			} else {
				accept = checkFileExtension(f);
			}
		}
		return accept;
	}

	/***
	 * Ensure the directory contains some files
	 * @return true if the directory should be accepted
	 */
	private boolean checkDirectory(File dir) {
		boolean accept = true;
		if (filterSubDirectories) {
			// Recursive: nested directories are checked the same way, so an empty subtree is
			// rejected even when it is deep.
			final File[] listFiles = dir.listFiles(new AwesomeFileFilter(true));
			accept = (listFiles != null) && (listFiles.length > 0);
		}
		return accept;
	}

	public static boolean checkFileExtension(String fileName) {
		return checkFileExtension(new File(fileName));
	}

	public static boolean checkFileExtension(final File f) {
		boolean accept = false;
		final String ext = getFileExtension(f);
		Logger.i(TAG, "This is the file extension: "+ext);
		if (ext != null) {
			try {
				// valueOf matches enum names, and those are the upper-cased suffixes, so "kml"
				// maps to KML; unknown values throw and give false.
				final SupportedFileFormat fileFormat = SupportedFileFormat.valueOf(ext.toUpperCase());
				// Check if the file format is supported
				if (fileFormat != null) {
					SupportedFileFormat.MBTILES.equals(fileFormat);
				}
                if (fileFormat != null)
				    accept = true;
			} catch (Exception e) {
				// Most likely invalid enum value for file format
				accept = false;
			}
		}
		return accept;
	}
	public static String getFileExtension(final File f) {
		return getFileExtension(f.getName());
	}
	public static String getFileExtension(final String fileName) {
		final int i = fileName.lastIndexOf('.');
		// i > 0 means a name starting with a dot, such as ".kml", has no extension here, and a
		// trailing dot gives "".
		if (i > 0) {
			return fileName.substring(i+1).toLowerCase();
		}
		return null;
	}

	/** returns true if the file format is supported by this software **/
	public static boolean isFileFormatSupported(final String filename) {
		String ext = getFileExtension(filename);
		// Must list the same suffixes as SupportedFileFormat to agree with checkFileExtension.
		return (ext != null) && ( (ext.equals("mmp")) ||
				(ext.equals("kml")) || (ext.equals("kmz")) ||
				(ext.equals("gpx")) || (ext.equals("mbtiles")) );
	}
	
	/** this is used by checkFileExtension to see if a tile or overlay file is of a supported
	 *     format **/
	public static enum SupportedFileFormat {
		MMP("mmp"),
		KML("kml"), 
		KMZ("kmz"),
		GPX("gpx"),
		MBTILES("mbtiles");

		private String filesuffix;
		SupportedFileFormat(String filesuffix) {
			this.filesuffix = filesuffix;
		}
		public String getFilesuffix() {
			return filesuffix;
		}
	}
}
