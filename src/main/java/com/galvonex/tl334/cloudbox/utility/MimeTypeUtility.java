package com.galvonex.tl334.cloudbox.utility;

import android.webkit.MimeTypeMap;

import com.galvonex.tl334.cloudbox.R;

public class MimeTypeUtility {

    /**
     * No extension appears in two groups, so branch order does not change the result; e.g. JPG in
     * capitals matches nothing and gets ic_format_others.
     */
    public static int getFileExtensionResource(String extension) {

        // key, pages and numbers share the document icon with the Word extensions.
        if (extension.equals("doc") || extension.equals("dot") || extension.equals("word")
            || extension.equals("key") || extension.equals("pages") || extension.equals("numbers")
            || extension.equals("docx")) {

            return R.drawable.ic_format_doc;

        }
        else if (extension.equals("mp3") || extension.equals("aiff") || extension.equals("m4a") 
                || extension.equals("wav") || extension.equals("aac") || extension.equals("ogg")
                || extension.equals("wma") || extension.equals("amr")) {
                    
            return R.drawable.ic_format_music;

        }
        else if (extension.equals("flv") || extension.equals("mov") || extension.equals("mp4")
                || extension.equals("m4v") || extension.equals("3gp") || extension.equals("mkv")
                || extension.equals("avi") || extension.equals("mpeg") || extension.equals("mpg")
                || extension.equals("rmvb") || extension.equals("rm")) {
            
            return R.drawable.ic_format_video;

        }
        else if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif")
                || extension.equals("png") || extension.equals("tiff") || extension.equals("bmp")) {

            return R.drawable.ic_format_pic;

        }
        else if (extension.equals("ppt") || extension.equals("pot") || extension.equals("pps")
                || extension.equals("ppa") || extension.equals("pwz") || extension.equals("pptx")) {

            return R.drawable.ic_format_ppt;

        }
        else if (extension.equals("xls") || extension.equals("xlc") || extension.equals("xlm")
                || extension.equals("xlb") || extension.equals("xll") || extension.equals("xlsx")
                || extension.equals("csv")) {

            return R.drawable.ic_format_xls;

        }
        else if (extension.equals("pdf")) {

            return R.drawable.ic_format_pdf;

        }
        else if (extension.equals("zip") || extension.equals("rar") || extension.equals("7z")
                || extension.equals("tar") || extension.equals("gz") || extension.equals("tgz")
                || extension.equals("bz2") || extension.equals("dmg")) {

            return R.drawable.ic_format_zip;

        }
        else if (extension.equals("txt")) {

            return R.drawable.ic_format_txt;

        }
        else {
            // Any extension not listed in the groups above gets this generic icon.
            return R.drawable.ic_format_others;
        }
    }

    public static String getMimeType(String extension) {
        
        // The platform answer wins whenever it is non-null, so the table below only fills gaps in
        // the platform map.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        
        // Fall back to generic types when the platform map has no entry
        if (mimeType == null) {
            if (extension.equals("flv")) {
                mimeType = "video/*";
            }
            else if (extension.equals("mpg") || extension.equals("mpeg")) {
                mimeType = "video/*";
            }
            else if (extension.equals("mp4")) {
                mimeType = "video/*";
            }
            else if (extension.equals("mkv")) {
                mimeType = "video/*";
            }
            else if (extension.equals("3gp")) {
                mimeType = "video/*";
            }
            else if (extension.equals("avi")) {
                mimeType = "video/*";
            }
            else if (extension.equals("rm") || extension.equals("rmvb")) {
                mimeType = "video/*";
            }
            else if (extension.equals("mp3")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("m4a")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("wav")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("aac")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("ogg")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("wma")) {
                mimeType = "audio/*";
            }
            else if (extension.equals("png")) {
                mimeType = "image/*";
            }
            else if (extension.equals("bmp")) {
                mimeType = "image/*";
            }
            else if (extension.equals("jpeg")) {
                mimeType = "image/*";
            }
            else if (extension.equals("jpg")) {
                mimeType = "image/*";
            }
            else if (extension.equals("gif")) {
                mimeType = "image/*";
            }
            else if (extension.equals("txt")) {
                mimeType = "text/plain";
            }
            else if (extension.equals("html") || extension.equals("htm")) {
                mimeType = "text/html";
            }
            else if (extension.equals("doc") || extension.equals("dot") || extension.equals("word")) {
                mimeType = "application/msword";
            }
            else if (extension.equals("docx")) {
                mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
            else if (extension.equals("ppt") || extension.equals("pot") || extension.equals("pps")
                    || extension.equals("ppa") || extension.equals("pwz")) {
                    mimeType = "application/vnd.ms-powerpoint";
            }
            else if (extension.equals("pptx")) {
                mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            else if (extension.equals("xls") || extension.equals("xlc") || extension.equals("xlm")
                    || extension.equals("xlb") || extension.equals("xll") ) {
                    mimeType = "application/vnd.ms-excel";
            }
            else if (extension.equals("xlsx")) {
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            else if (extension.equals("pdf")) {
                mimeType = "application/pdf";
            }
            else if (extension.equals("apk") || extension.equals("dmg")) {
                mimeType = "application/vnd.android.package-archive";

            }
            else {
                // Anything unmatched ends here when the platform has no entry, e.g. aiff, tiff,
                // amr, mov or csv, which have icons but no fallback type.
                mimeType = "application/*";
            }
        }
        
        // Never null: either the platform value or one of the strings set above.
        return mimeType;
    }
}
