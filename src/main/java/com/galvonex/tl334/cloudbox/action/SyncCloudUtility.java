/*
 * Static helpers that call a cloud storage web API and turn its replies into data objects for the
 * app's file lists. Each request method first checks its token and arguments. It then builds a URL
 * through WebHdUtility, runs it on a new CloudConnector, and parses the body with the matching
 * response class only when the status is HTTP 200. A null token, an empty argument list, a missing
 * body, a non-200 status or a failed parse each give null, not an error code. The set...ToListInfo
 * methods turn a parsed listing into ListInfo rows and mark files that already sit in the local
 * download folder. No fields are shared between calls, so the methods do not depend on each
 * other's order except where one produces a JSON string another parses.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.ListExInfo;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdCreateFolderInfo;
import com.galvonex.tl334.cloudbox.data.WebHdDeleteFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetImageInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetLevelInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetMailPostAddressInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetMediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetQuotaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetSingleMediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetThumbnailInfo;
import com.galvonex.tl334.cloudbox.data.WebHdPutFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdRenameFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdShareFileInfo;
import com.galvonex.tl334.cloudbox.update.CloudConnector;
import com.galvonex.tl334.cloudbox.update.WebHdCreateFolderResponse;
import com.galvonex.tl334.cloudbox.update.WebHdDeleteFileResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetFileResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetImageResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetLevelResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetListResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetMailPostAddressResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetMediaResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetPrintCodeListResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetPrintCodeResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetQuotaResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetRecentListResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetSingleMediaResponse;
import com.galvonex.tl334.cloudbox.update.WebHdGetThumbnailResponse;
import com.galvonex.tl334.cloudbox.update.WebHdPutFileResponse;
import com.galvonex.tl334.cloudbox.update.WebHdRenameFileResponse;
import com.galvonex.tl334.cloudbox.update.WebHdSearchFileResponse;
import com.galvonex.tl334.cloudbox.update.WebHdShareFileResponse;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.galvonex.tl334.cloudbox.utility.WebHdUtility;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Declares no fields and only static methods, so callers use it without an instance and there is
 * no state to set up or clear.
 */
public class SyncCloudUtility {

    /**
     * Parses a JSON string, such as the one getCloudMediaResponse returns, with no network call.
     * It returns null when parse() rejects the text, so callers must null-check before use.
     */
    public static WebHdGetMediaInfo getDBMediaInfo(String jsonResult) {
        WebHdGetMediaInfo webHdGetMediaInfo = null;
        WebHdGetMediaResponse webHdGetMediaResponse = new WebHdGetMediaResponse();
        if (webHdGetMediaResponse.parse(jsonResult)) {
            webHdGetMediaInfo = webHdGetMediaResponse.getWebHdGetMediaInfo();
        }
        return webHdGetMediaInfo;
    }

    /**
     * Offline counterpart of getCloudImageResponse: turns a stored image JSON string back into a
     * WebHdGetImageInfo, or null if parse() fails.
     */
    public static WebHdGetImageInfo getDBImageInfo(String jsonResult) {
        WebHdGetImageInfo webHdGetImageInfo = null;
        WebHdGetImageResponse webHdGetImageResponse = new WebHdGetImageResponse();
        if (webHdGetImageResponse.parse(jsonResult)) {
            webHdGetImageInfo = webHdGetImageResponse.getWebHdGetImageInfo();
        }
        return webHdGetImageInfo;
    }

    /**
     * Runs the media query and returns the raw JSON body rather than a parsed object, leaving
     * parsing to getDBMediaInfo. It reads extraData entries 0 to 3, so the list needs at least
     * four items. An empty list returns null before any request is made.
     */
    public static String getCloudMediaResponse(String access_token, ArrayList<String> extraData){
        String jsonResult = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        // All four entries go to the URL builder in list order; what each one means is set by
        // WebHdUtility.getApiPrivateGetMedia.
        String uri = WebHdUtility.getApiPrivateGetMedia(access_token,extraData.get(0),extraData.get(1),extraData.get(2),extraData.get(3));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        // A null body and any status other than 200, for example 404 or 500, both collapse to
        // null, so callers cannot tell these causes apart.
        if (jsonResult == null || statuscode != HttpURLConnection.HTTP_OK){
            jsonResult = null;
        }
        return jsonResult;
    }

    /**
     * Same request flow as the media call but with three extraData entries (0 to 2). The body is
     * parsed once only to confirm it is well formed. The original string, not the parsed object,
     * is returned.
     */
    public static String getCloudImageResponse(String access_token, ArrayList<String> extraData){
        String jsonResult = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetImage(access_token,extraData.get(0),extraData.get(1),extraData.get(2));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if (jsonResult != null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetImageResponse webHdGetImageResponse = new WebHdGetImageResponse();
            // This throwaway parse acts as a gate: if it fails, the method falls through to return
            // null even though the status was 200.
            if (webHdGetImageResponse.parse(jsonResult)) {
                return jsonResult;
            }
        }
        return null;
    }


    /**
     * Search sends four extraData entries and returns a WebHdGetListInfo, the same type a folder
     * listing yields. Search hits can therefore go through setHdInfoToListInfo like any directory.
     */
    public static WebHdGetListInfo searchCloudFile(String access_token, ArrayList<String> extraData){
        WebHdGetListInfo hdGetListInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateSearchFile(access_token,extraData.get(0),extraData.get(1),extraData.get(2),extraData.get(3));
        // A new connector is built for each call. The body and status are read from it only after
        // connect() has run.
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        // Both conditions must hold: a 200 reply with no body, or a body with an error status,
        // each leaves the result null.
        if (jsonResult != null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdSearchFileResponse webHdSearchFileResponse = new WebHdSearchFileResponse();
            if (webHdSearchFileResponse.parse(jsonResult)) {
                hdGetListInfo = webHdSearchFileResponse.getWebHdSearchFileInfo();
            }
        }
        return hdGetListInfo;
    }

    /**
     * Thumbnail request using extraData entries 0 to 2. It returns null on a null token, an empty
     * list, a non-200 status or a failed parse.
     */
    public static WebHdGetThumbnailInfo getThumbnail(String access_token, ArrayList<String> extraData) {
        WebHdGetThumbnailInfo webHdGetThumbnailInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateThumbnail(access_token,extraData.get(0),extraData.get(1),extraData.get(2));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetThumbnailResponse webHdGetThumbnailResponse = new WebHdGetThumbnailResponse();
            if (webHdGetThumbnailResponse.parse(jsonResult)) {
                webHdGetThumbnailInfo = webHdGetThumbnailResponse.getWebHdGetThumbnailInfo();
            }
        }
        return webHdGetThumbnailInfo;
    }

    /**
     * Reads only entries 0 and 1 of extraData, so a two-item list is enough for this call.
     */
    public static WebHdGetSingleMediaInfo getSingleMedia(String access_token, ArrayList<String> extraData) {
        WebHdGetSingleMediaInfo webHdGetSingleMediaInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateSingleMedia(access_token, extraData.get(0), extraData.get(1));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetSingleMediaResponse webHdGetSingleMediaResponse = new WebHdGetSingleMediaResponse();
            if (webHdGetSingleMediaResponse.parse(jsonResult)) {
                webHdGetSingleMediaInfo = webHdGetSingleMediaResponse.getWebHdSingleMediaInfo();
            }
        }
        return webHdGetSingleMediaInfo;
    }


    /**
     * Sends entries 0, 1 and 3 and skips index 2. The list must still hold at least four items
     * even though the third is not used here.
     */
    public static WebHdShareFileInfo shareCloudFile(String access_token, ArrayList<String> extraData){
        WebHdShareFileInfo hdShareFileInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateShareFile(access_token,extraData.get(0),extraData.get(1),extraData.get(3));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdShareFileResponse webHdShareFileResponse = new WebHdShareFileResponse();
            if (webHdShareFileResponse.parse(jsonResult)) {
                hdShareFileInfo = webHdShareFileResponse.getWebHdShareFileInfo();
            }
        }
        return hdShareFileInfo;
    }

    /**
     * Needs only the token. A null token returns null without any network traffic.
     */
    public static WebHdGetLevelInfo getCloudLevel(String access_token){
        WebHdGetLevelInfo hdGetLevelInfo = null;

        if (access_token == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetLevelUri(access_token);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){

            WebHdGetLevelResponse webHdGetLevelResponse = new WebHdGetLevelResponse();
            if (webHdGetLevelResponse.parse(jsonResult)) {
                hdGetLevelInfo = webHdGetLevelResponse.getWebHdGetLevelInfo();
            }
        }
        return hdGetLevelInfo;
    }

    /**
     * The size of extraData selects the request form. Exactly ten items means a shared-file
     * download that also sends entries 8 and 9. Any other nonzero size sends only entries 0 and 1,
     * with null in the last two URL slots.
     */
    public static WebHdGetFileInfo prepareGetFile(String access_token, ArrayList<String> extraData){
        WebHdGetFileInfo webHdGetFileInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }

        String uri;
        // Only a size of exactly 10 counts: a list of 10 uses indices 0, 1, 8 and 9, while a list
        // of 9 or 11 takes the normal branch and its entries at 8 and 9 are ignored.
        if (extraData.size() == 10) { //Share File Get
            uri = WebHdUtility.getApiPrepareGetFileUrl(access_token, extraData.get(0), extraData.get(1), extraData.get(8), extraData.get(9));
        } else { //Normal Get
            uri = WebHdUtility.getApiPrepareGetFileUrl(access_token, extraData.get(0), extraData.get(1), null, null);
        }
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetFileResponse cloudGetFileResponse = new WebHdGetFileResponse();
            if (cloudGetFileResponse.parse(jsonResult)) {
                webHdGetFileInfo = cloudGetFileResponse.getWebHdGetFileInfo();
            }
        }
        return webHdGetFileInfo;
    }

    /**
     * Only extraData entry 0 is sent. The returned WebHdPutFileInfo comes from the server's reply,
     * and null means no usable reply was received.
     */
    public static WebHdPutFileInfo preparePutFile(String access_token, ArrayList<String> extraData){
        WebHdPutFileInfo webHdPutFileInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPreparePutFileUrl(access_token,extraData.get(0));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdPutFileResponse cloudPutFileResponse = new WebHdPutFileResponse();
            if (cloudPutFileResponse.parse(jsonResult)) {
                webHdPutFileInfo = cloudPutFileResponse.getWebHdPutFileInfo();
            }
        }
        return webHdPutFileInfo;
    }


    /**
     * Delete sends entries 0 and 1. A null result does not distinguish a non-200 status from a
     * reply that failed to parse.
     */
    public static WebHdDeleteFileInfo deleteCloudFile(String access_token, ArrayList<String> extraData){
        WebHdDeleteFileInfo deleteFileInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateDeleteFile(access_token,extraData.get(0),extraData.get(1));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdDeleteFileResponse deleteFileResponse = new WebHdDeleteFileResponse();
            if (deleteFileResponse.parse(jsonResult)) {
                deleteFileInfo = deleteFileResponse.getWebHdDeleteFileInfo();
            }
        }
        return deleteFileInfo;
    }

    /**
     * Rename passes four entries (0 to 3) to the URL builder in order. Their meaning is set by
     * WebHdUtility.getApiPrivateRenameFile.
     */
    public static WebHdRenameFileInfo renameCloudFile(String access_token, ArrayList<String> extraData) {
        WebHdRenameFileInfo hdRenameFileInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateRenameFile(access_token,extraData.get(0),extraData.get(1),extraData.get(2),extraData.get(3));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if(jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdRenameFileResponse webHdRenameFileResponse = new WebHdRenameFileResponse();
            if (webHdRenameFileResponse.parse(jsonResult)) {
                hdRenameFileInfo = webHdRenameFileResponse.getWebHdRenameFileInfo();
            }
        }
        return hdRenameFileInfo;
    }


    /**
     * Quota lookup needs only the token; nothing else is validated or sent.
     */
    public static WebHdGetQuotaInfo getCloudQuota(String access_token){
        WebHdGetQuotaInfo quotaInfo = null;

        if (access_token == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetQuotaUrl(access_token);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetQuotaResponse cloudGetQuotaResponse = new WebHdGetQuotaResponse();

            if (cloudGetQuotaResponse.parse(jsonResult)) {
                quotaInfo = cloudGetQuotaResponse.getWebHdGetQuotaInfo();
            }
        }
        return quotaInfo;
    }

    /**
     * Sends extraData entry 0 to the address-setting URL. The reply is parsed with the same
     * response class as getMailPostAddress, so both methods return the same info type.
     */
    public static WebHdGetMailPostAddressInfo setMailPostAddress(String access_token, ArrayList<String> extraData) {
        WebHdGetMailPostAddressInfo webHdGetMailPostAddressInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }

        String uri = WebHdUtility.setApiPrivateMailPostAddress(access_token, extraData.get(0));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetMailPostAddressResponse webHdGetMailPostAddressResponse = new WebHdGetMailPostAddressResponse();
            if (webHdGetMailPostAddressResponse.parse(jsonResult)) {
                webHdGetMailPostAddressInfo = webHdGetMailPostAddressResponse.getWebHdMailPostAddressInfo();
            }
        }
        return webHdGetMailPostAddressInfo;
    }

    /**
     * Read-only counterpart of setMailPostAddress; it needs only the token.
     */
    public static WebHdGetMailPostAddressInfo getMailPostAddress(String access_token) {
        WebHdGetMailPostAddressInfo webHdGetMailPostAddressInfo = null;
        if (access_token == null) {
            return null;
        }

        String uri = WebHdUtility.getApiPrivateMailPostAddress(access_token);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();

        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetMailPostAddressResponse webHdGetMailPostAddressResponse = new WebHdGetMailPostAddressResponse();
            if (webHdGetMailPostAddressResponse.parse(jsonResult)) {
                webHdGetMailPostAddressInfo = webHdGetMailPostAddressResponse.getWebHdMailPostAddressInfo();
            }
        }

        return webHdGetMailPostAddressInfo;
    }


    /**
     * Folder creation sends entries 0 and 1. A non-null result means the reply was 200 and parsed,
     * not necessarily anything more.
     */
    public static WebHdCreateFolderInfo createCloudFolder(String access_token, ArrayList<String> extraData) {
        WebHdCreateFolderInfo hdCreateFolderInfo = null;
        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateCreateFolder(access_token, extraData.get(0), extraData.get(1));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statusCode = con.getStatusCode();

        if (jsonResult != null && statusCode == HttpURLConnection.HTTP_OK){
            WebHdCreateFolderResponse webHdCreateFolderResponse = new WebHdCreateFolderResponse();
            if (webHdCreateFolderResponse.parse(jsonResult)) {
                hdCreateFolderInfo = webHdCreateFolderResponse.getWebHdCreateFolderInfo();
            }
        }
        return hdCreateFolderInfo;
    }

    /**
     * Only the token and extraData2 are checked for null; extraData1 and extraData3 may be null
     * and go straight to the URL builder. The reply is parsed with WebHdGetRecentListResponse, the
     * same parser getCloudRecentList uses, not WebHdGetListResponse.
     */
    public static WebHdGetListInfo getCloudFavoriteList(String access_token, String extraData1, String extraData2, String extraData3){

        WebHdGetListInfo hdGetListInfo = null;

        if (access_token == null || extraData2 == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetFavoriteFileUrl(access_token,extraData1,extraData2,extraData3);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK) {
            WebHdGetRecentListResponse webHdGetListResponse = new WebHdGetRecentListResponse();
            if (webHdGetListResponse.parse(jsonResult)) {
                hdGetListInfo = webHdGetListResponse.getWebHdGetListInfo();
            }
        }

        return hdGetListInfo;
    }

    /**
     * Uses the same null rule as the list calls and returns a WebHdGetPrintCodeListInfo. That type
     * has its own setHdRecentInfoToListRecentInfo overload for turning it into rows.
     */
    public static WebHdGetPrintCodeListInfo getPrintCodeList(String access_token, String extraData1, String extraData2, String extraData3){
        WebHdGetPrintCodeListInfo hdGetListInfo = null;
        if (access_token == null || extraData2 == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateCloudboxPrintcodeList(access_token,extraData1,extraData2,extraData3);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK) {
            WebHdGetPrintCodeListResponse webHdGetListResponse = new WebHdGetPrintCodeListResponse();
            if (webHdGetListResponse.parse(jsonResult)) {
                hdGetListInfo = webHdGetListResponse.getWebHdGetListInfo();
            }
        }
        return hdGetListInfo;
    }


    /**
     * Recent-files listing with the same argument checks as getCloudList, parsed by
     * WebHdGetRecentListResponse.
     */
    public static WebHdGetListInfo getCloudRecentList(String access_token, String extraData1, String extraData2, String extraData3){

        WebHdGetListInfo hdGetListInfo = null;

        if (access_token == null || extraData2 == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetRecentFileUrl(access_token,extraData1,extraData2,extraData3);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK) {
            WebHdGetRecentListResponse webHdGetListResponse = new WebHdGetRecentListResponse();
            if (webHdGetListResponse.parse(jsonResult)) {
                hdGetListInfo = webHdGetListResponse.getWebHdGetListInfo();
            }
        }

        return hdGetListInfo;
    }


    /**
     * Plain folder listing. extraData2 is the only extra value that must be non-null; the other
     * two are forwarded as given, null included.
     */
    public static WebHdGetListInfo getCloudList(String access_token, String extraData1, String extraData2, String extraData3){

        WebHdGetListInfo hdGetListInfo = null;

        if (access_token == null || extraData2 == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetListUrl(access_token,extraData1,extraData2,extraData3);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK) {
            WebHdGetListResponse webHdGetListResponse = new WebHdGetListResponse();
            if (webHdGetListResponse.parse(jsonResult)) {
                hdGetListInfo = webHdGetListResponse.getWebHdGetListInfo();
            }
        }

        return hdGetListInfo;
    }


    /**
     * shareLink and targetId are not checked and are forwarded with the three extra values. The
     * reply uses the same parser as getCloudList, so the result can be converted with
     * setHdInfoToListInfo.
     */
    public static WebHdGetListInfo getShareCloudList(String access_token, String extraData1, String extraData2, String extraData3, String shareLink, String targetId){

        WebHdGetListInfo hdGetListInfo = null;

        if (access_token == null || extraData2 == null) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivateGetShareListUrl(access_token,extraData1,extraData2,extraData3,shareLink,targetId);
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK) {
            WebHdGetListResponse webHdGetListResponse = new WebHdGetListResponse();
            if (webHdGetListResponse.parse(jsonResult)) {
                hdGetListInfo = webHdGetListResponse.getWebHdGetListInfo();
            }
        }

        return hdGetListInfo;
    }


    /**
     * Builds ListInfo rows from a parsed listing. Folders are added first as type 1 with the
     * folder icon, then files as type 2 with an icon chosen by extension. The whole list is sorted
     * by ListInfo's natural order and wrapped with the listing's parent and root. webHdGetListInfo
     * must not be null, since its getters are called at once.
     */
    public static ListExInfo setHdInfoToListInfo(Context context, WebHdGetListInfo webHdGetListInfo){

        ArrayList<ListInfo> listInfos = new ArrayList<>();
        String amaParent = webHdGetListInfo.getParent();
        String root = webHdGetListInfo.getRoot();
        String key, parent, path, name, version, share_link, target_id, owner;
        String createdDate, summary;
        int iconRsc, type, isCache;
        // size is set to 0 here and is not reset inside the folder loop. Because folders are
        // handled before any file, every folder row gets 0; running the file loop first would
        // carry the last file's size into folder rows.
        long size = 0;
        long lastModify = 0;

        ArrayList<HashMap<String, String>> dirInfoList = webHdGetListInfo.getDirInfoToList();
        for (HashMap<String, String> map: dirInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            share_link = map.get("share_link");
            target_id = map.get("target_id");
            // Folders carry no version. share_link, target_id and owner are copied from the map
            // and are null when the key is absent.
            version = null;
            owner = map.get("owner");
            lastModify = 0;
            // mtime is treated as seconds and multiplied by 1000 to match the milliseconds of
            // File.lastModified: "1500" becomes 1500000. A missing or non-numeric value leaves
            // lastModify at 0, which is still formatted into the summary.
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 1;
            summary = createdDate;
            isCache = 0;
            iconRsc = R.drawable.ic_format_folder;
            // Folder rows pass null as the mime type; the boolean true is passed for every row,
            // folders and files alike.
            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,null,type,summary,iconRsc,isCache,true, version, share_link, target_id, owner));
        }

        ArrayList<HashMap<String, String>> fileInfoList = webHdGetListInfo.getFileInfoToList();
        for (HashMap<String, String> map: fileInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            version = map.get("version");
            share_link = map.get("share_link");
            target_id = map.get("target_id");
            owner = map.get("owner");
            size = 0;
            // A missing or non-numeric size stays 0, so the row shows zero bytes instead of
            // failing.
            try {
                if (map.get("size") == null) size = 0;
                else size = Long.parseLong(map.get("size"));
            } catch (NumberFormatException ignored) {
            }
            lastModify = 0;
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            // The extension is the text after the last dot, lowercased: "Report.PDF" gives "pdf".
            // With no dot, lastIndexOf returns -1, so the whole name is used ("README" gives
            // "readme"). A name ending in a dot gives an empty string. This value is stored as the
            // mime type and picks the icon.
            String mimeType = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 2;
            // The summary joins the formatted date and APUtility's byte-unit text for the size,
            // separated by " , ".
            summary = createdDate + " , " + APUtility.getByteUnitString(size);
            iconRsc = MimeTypeUtility.getFileExtensionResource(mimeType);
            isCache = 0;
            // Cache state is checked only when the status-icon setting is on; otherwise every file
            // keeps 0. The local path is the download-folder preference, then the server path, a
            // slash and the name.
            if(APUtility.showFileStatusIcon(context)) {
                File filename = new File(APUtility.getPreferenceDownloadFolder(context) + path + "/" + name);
                if (filename.exists()) {
                    // Equal length gives 1 and unequal gives -1, then a local copy older than the
                    // server time forces -1 regardless of size. Example: server 2048 bytes at 6000
                    // ms and local 2048 bytes modified at 5000 ms, so size sets 1 and the age
                    // check turns it to -1. A missing local file leaves 0.
                    if (filename.length() == size)
                        isCache = 1;
                    else
                        isCache = -1;
                    if (filename.lastModified() < lastModify) {
                        isCache = -1;
                    }
                }
            }
            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,mimeType,type,summary,iconRsc,isCache, true, version, share_link, target_id, owner));

        }
        // Sorting relies on ListInfo's compareTo, so folders stay ahead of files afterwards only
        // if that comparison keeps them there.
        Collections.sort(listInfos);

        ListExInfo listExInfos = new ListExInfo();
        listExInfos.setAmaParent(amaParent);
        listExInfos.setListInfos(listInfos);
        listExInfos.setRoot(root);

        return listExInfos;
    }


    /**
     * Overload for print-code listings. It converts folders and files the same way as
     * setHdInfoToListInfo, but passes null for share link, target id and owner. The rows are not
     * sorted, so they keep the order the two loops add them in.
     */
    public static ListExInfo setHdRecentInfoToListRecentInfo(Context context, WebHdGetPrintCodeListInfo webHdGetListInfo){

        ArrayList<ListInfo> listInfos = new ArrayList<>();

        String amaParent = webHdGetListInfo.getParent();
        String root = webHdGetListInfo.getRoot();
        String key, parent, path, name, version;
        String createdDate, summary;
        int iconRsc, type, isCache;
        long size = 0;
        long lastModify = 0;

        ArrayList<HashMap<String, String>> dirInfoList = webHdGetListInfo.getDirInfoToList();
        for (HashMap<String, String> map: dirInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            version = null;
            lastModify = 0;
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 1;
            summary = createdDate;
            isCache = 0;
            iconRsc = R.drawable.ic_format_folder;
            // size is still its initial 0 here because the file loop has not run yet.
            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,null,type,summary,iconRsc,isCache,true, version, null, null, null));
        }

        ArrayList<HashMap<String, String>> fileInfoList = webHdGetListInfo.getFileInfoToList();
        for (HashMap<String, String> map: fileInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            version = map.get("version");
            size = 0;
            try {
                if (map.get("size") == null) size = 0;
                else size = Long.parseLong(map.get("size"));
            } catch (NumberFormatException ignored) {
            }
            lastModify = 0;
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            String mimeType = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 2;
            summary = createdDate + " , " + APUtility.getByteUnitString(size);
            iconRsc = MimeTypeUtility.getFileExtensionResource(mimeType);
            isCache = 0;
            // Same cache rule as setHdInfoToListInfo: 1 for a same-size local copy that is not
            // older, -1 otherwise, 0 when the file is absent or the setting is off.
            if(APUtility.showFileStatusIcon(context)) {
                File filename = new File(APUtility.getPreferenceDownloadFolder(context) + path + "/" + name);
                if (filename.exists()) {
                    if (filename.length() == size)
                        isCache = 1;
                    else
                        isCache = -1;
                    if (filename.lastModified() < lastModify) {
                        isCache = -1;
                    }
                }
            }

            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,mimeType,type,summary,iconRsc,isCache,true,version , null, null, null));

        }

        // Unlike the WebHdGetListInfo overload, the rows are wrapped without sorting.
        ListExInfo listExInfos = new ListExInfo();
        listExInfos.setAmaParent(amaParent);
        listExInfos.setListInfos(listInfos);
        listExInfos.setRoot(root);

        return listExInfos;
    }

    /**
     * Overload for WebHdGetListInfo results such as recent or favorite lists. It converts like
     * setHdInfoToListInfo but drops share link, target id and owner by passing null for each.
     * Unlike the print-code overload, it sorts the rows.
     */
    public static ListExInfo setHdRecentInfoToListRecentInfo(Context context, WebHdGetListInfo webHdGetListInfo){

        ArrayList<ListInfo> listInfos = new ArrayList<>();

        String amaParent = webHdGetListInfo.getParent();
        String root = webHdGetListInfo.getRoot();
        String key, parent, path, name, version;
        String createdDate, summary;
        int iconRsc, type, isCache;
        long size = 0;
        long lastModify = 0;

        ArrayList<HashMap<String, String>> dirInfoList = webHdGetListInfo.getDirInfoToList();
        for (HashMap<String, String> map: dirInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            version = null;
            lastModify = 0;
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 1;
            summary = createdDate;
            isCache = 0;
            iconRsc = R.drawable.ic_format_folder;
            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,null,type,summary,iconRsc,isCache,true, version, null, null, null));
        }

        ArrayList<HashMap<String, String>> fileInfoList = webHdGetListInfo.getFileInfoToList();
        for (HashMap<String, String> map: fileInfoList) {
            key = map.get("key");
            parent = map.get("parent");
            path = map.get("path");
            name = map.get("name");
            version = map.get("version");
            size = 0;
            try {
                if (map.get("size") == null) size = 0;
                else size = Long.parseLong(map.get("size"));
            } catch (NumberFormatException ignored) {
            }
            lastModify = 0;
            try {
                if (map.get("mtime") == null) lastModify = 0;
                else lastModify = Long.parseLong(map.get("mtime")) * 1000;

            } catch (NumberFormatException ignored) {
            }
            // Same extension rule as above: text after the last dot, lowercased, or the whole name
            // when there is no dot.
            String mimeType = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
            createdDate = APUtility.getDefaultDateFormat(lastModify);
            type = 2;
            summary = createdDate + " , " + APUtility.getByteUnitString(size);
            iconRsc = MimeTypeUtility.getFileExtensionResource(mimeType);
            isCache = 0;
            if(APUtility.showFileStatusIcon(context)) {
                File filename = new File(APUtility.getPreferenceDownloadFolder(context) + path + "/" + name);
                if (filename.exists()) {
                    if (filename.length() == size)
                        isCache = 1;
                    else
                        isCache = -1;
                    if (filename.lastModified() < lastModify) {
                        isCache = -1;
                    }
                }
            }

            listInfos.add(new ListInfo(key,parent,path,name,size,lastModify,mimeType,type,summary,iconRsc,isCache,true,version, null, null, null));

        }
        // Sorted with ListInfo's natural order, matching setHdInfoToListInfo.
        Collections.sort(listInfos);

        ListExInfo listExInfos = new ListExInfo();
        listExInfos.setAmaParent(amaParent);
        listExInfos.setListInfos(listInfos);
        listExInfos.setRoot(root);

        return listExInfos;
    }


    /**
     * Print-code request sending extraData entries 0 and 1. It returns null on a null token, an
     * empty list, a non-200 status or a failed parse.
     */
    public static WebHdGetPrintCodeInfo getPrintCode(String access_token, ArrayList<String> extraData){

        // The local variable carries the same name as its type; in the expressions below that name
        // refers to the variable.
        WebHdGetPrintCodeInfo WebHdGetPrintCodeInfo = null;

        if (access_token == null || extraData.size() <= 0) {
            return null;
        }
        String uri = WebHdUtility.getApiPrivatePrintCode(access_token,extraData.get(0),extraData.get(1));
        CloudConnector con = new CloudConnector(uri);
        con.connect();
        String jsonResult = con.getResponseBody();
        int statuscode = con.getStatusCode();
        if (jsonResult!=null && statuscode == HttpURLConnection.HTTP_OK){
            WebHdGetPrintCodeResponse webHdGetPrintCodeResponse = new WebHdGetPrintCodeResponse();
            if (webHdGetPrintCodeResponse.parse(jsonResult)) {
                WebHdGetPrintCodeInfo = webHdGetPrintCodeResponse.getWebHdGetPrintCodeInfo();
            }
        }
        return WebHdGetPrintCodeInfo;
    }


}
