package com.selvebex.blewatch.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for reading the exif orientation of an image URI and building the matching rotation.
 *
 */
public class ExifUtil {

    private ExifUtil() {}

    /**
     * Returns the exif orientation.
     * 0: unknown
     * 1: 0 degree
     * 3: 180 degree
     * 6: 90 degree
     * 8: 270 degree
     * @param context  The context.
     * @param filePath A local url path.
     * @return the exif orientation
     */
    public static int getOrientation(Context context, Uri filePath) {
        if (filePath == null) {
        	return 0;
        }
        int exifOrientation = getExifOrientationFromDatabase(context, filePath);
        if (exifOrientation == 0) {
            return getExifOrientationFromStream(context, filePath);
        }
        return exifOrientation;
    }

    /**
     * Gets the orientation from the first bytes of the stream.
     * @param context  The context.
	 * @param filePath The local url path.
	 * @return the exif orientation
     */
    private static int getExifOrientationFromStream(Context context, Uri filePath) {
        int result = 0;
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            try {
                InputStream is = cr.openInputStream(filePath);
                if (is != null) {
                    byte[] data = new byte[100];
                    int offset = 0;
                    boolean isLittleEndian = false;

                    int length;
                    try {
                        length = is.read(data, offset, data.length - offset);
                    } finally {
                        is.close();
                    }
                    offset = 6;
                    boolean found = false;
                    while (offset < length - 4 && !found) {
                        if (data[offset] == 0x45
                                && data[offset + 1] == 0x78
                                && data[offset + 2] == 0x69
                                && data[offset + 3] == 0x66) {
                            found = true;
                        }
                        offset++;
                    }
                    if (found) {
                        offset += 5; // set data byte order
                        found = false;
                        while (offset < length - 2 && !found) {
                            if (data[offset] == 0x49 && data[offset + 1] == 0x49) {
                                isLittleEndian = true;
                                found = true;
                            } else if (data[offset] == 0x4D && data[offset + 1] == 0x4D) {
                                isLittleEndian = false;
                                found = true;
                            }
                            offset++;
                        }
                    }
                    if (found) {
                        offset += 3; // set the four bytes of offset to find the pos of IFD0
                        found = false;
                        if (isLittleEndian) {
                            if (data[offset] == 0x08) {
                                found = true;
                            }
                        } else {
                            if (data[offset + 3] == 0x08) {
                                found = true;
                            }
                        }
                    }
                    if (found) {
                        // once find the IFD0, find Orientation tag and then get the result;
                        // 18 01: tag; 03 00: type, short integer; 01 00 00 00: count, 1
                        found = false;
                        while (offset < length - 10 && !found) {
                            if (isLittleEndian) {
                                if (data[offset] == 0x12
                                        && data[offset + 1] == 0x01
                                        && data[offset + 2] == 0x03
                                        && data[offset + 3] == 0x00
                                        && data[offset + 4] == 0x01
                                        && data[offset + 5] == 0x00
                                        && data[offset + 6] == 0x00
                                        && data[offset + 7] == 0x00) {
                                    found = true;
                                    result = data[offset + 8];
                                }
                            } else {
                                if (data[offset] == 0x01
                                        && data[offset + 1] == 0x12
                                        && data[offset + 2] == 0x00
                                        && data[offset + 3] == 0x03
                                        && data[offset + 4] == 0x00
                                        && data[offset + 5] == 0x00
                                        && data[offset + 6] == 0x00
                                        && data[offset + 7] == 0x01) {
                                    found = true;
                                    result = data[offset + 9];
                                }
                            }
                            offset++;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("ExifUtil", "File not found: " + filePath.toString());
            } catch (IOException e) {
                Log.e("ExifUtil", "Failed to read file: " + filePath.toString());
            }
        }
        return result;
    }

    /**
     * Gets the orientation from the database.
     * @param context  The context.
	 * @param filePath The local url path.
	 * @return the exif orientation
     */
    private static int getExifOrientationFromDatabase(Context context, Uri filePath) {
        int result = 0;
        if (!isMediaUri(filePath)) {
        	return result;
        }
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            Cursor c = null;
            try {
                String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
                c = context.getContentResolver().query(filePath, projection, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int orientation = c.getInt(0);
                    result = angleToExifOrientation(orientation);
                }
            }
            catch (Exception e) {
            }
            finally {
                if (c != null) {
                	c.close();
                }
            }
        }
        return result;
    }

    /**
     * Transforms the angle to exif orientation.
     * @param angle the angle.
     * @return the exif orientation.
     */
    private static int angleToExifOrientation(int angle) {
        switch(angle) {
        case 90:
            return 6;
        case 180:
            return 3;
        case 270:
            return 8;
        default:
            return 1;
        }
    }

    /**
     * Checks if the uri is media uri.
     * @param uri the target uri.
     * @return true if the media uri.
     */
    private static boolean isMediaUri(Uri uri) {
        return MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Return Matrix to rotate bitmap based on exif orientation.
     * @param orientation the exif orientation.
     * @return the transformation matrix.
     */
    public static Matrix getTransformationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
        case 3:
            matrix.setRotate(180);
            break;
        case 6:
            matrix.setRotate(90);
            break;
        case 8:
            matrix.setRotate(270);
            break;
        }
        return matrix;
    }

}
