/*
 * Static helpers that fetch account data over HTTP and open operator web pages in the
 * WebViewCAmera activity. The network methods run an AsyncTask on the application's request
 * executor. Its doInBackground calls ZangiHTTPServices, and its onPostExecute, on the main thread,
 * either toggles a progress view the caller supplied and opens a page, or posts the result through
 * NotificationCenter. The generate methods build a query string synchronously from the registered
 * user id, an MD5 token, the app version and similar values, URL-encoding each value as UTF-8.
 * Each of them ends in openAddDocumentPage, which checks connectivity before launching the
 * activity.
 */
package com.zalrebex.project.core.briliant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.briliantengine.AddDocument;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import resources.StringRes;

public class BriliantSpecificRequest {

    /**
     * Shows logUploadProgressBar before the request and hides it afterwards whatever the outcome.
     * The page opens only when the server returns a non-empty body; a null or empty result ends
     * with no toast.
     */
    public static void openBriliantGlobalPage(final ViewGroup logUploadProgressBar, final String action, final String title) {
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected void onPreExecute() {
                logUploadProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServiceResult<String> doInBackground(Void... voids) {
                // Stays null when getAddCreditUrl throws IOException, and onPostExecute treats
                // that the same as a missing body.
                ServiceResult<String> addCreditURL = null;
                try {
                    addCreditURL = ZangiHTTPServices.getInstance().getAddCreditUrl(false, action);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return addCreditURL;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> addCredit) {
                super.onPostExecute(addCredit);
                logUploadProgressBar.setVisibility(View.GONE);
                if (addCredit != null && addCredit.getBody() != null) {
                    final String url = addCredit.getBody();
                    if (!url.isEmpty()) {
                        // Uses MainApplication's main context rather than the progress view's
                        // context; openAddDocumentPage adds FLAG_ACTIVITY_NEW_TASK, which makes
                        // that work.
                        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), title);
                    }
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
    }

    /**
     * Being offline and having a null or empty url both end in the same not_connected toast, so
     * callers cannot tell them apart. Otherwise the url and title reach WebViewCAmera as the "url"
     * and "title" extras.
     */
    public static void openAddDocumentPage(String url, Context context, String title) {
        // the query part carries the user's token, so it is left out of the log
        Log.i("kjkjkjkjkkjkj","    " + (url != null ? url.split("\\?", 2)[0] : null));
        if (ZangiNetworkService.INSTANCE.isOnline()) {
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(context, WebViewCAmera.class);
                // Android requires this flag when startActivity is called on a context that is not
                // an Activity; every call in this class passes MainApplication's main context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getString(StringRes.not_connected), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(StringRes.not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs with no progress view, so the outcome reaches listeners only as a GET_DOCUMENT_STATUS
     * notification.
     */
    public static void getDocumentStatus() {
        new AsyncTask<Void, Void, ServiceResult<AddDocument>>() {

            @Override
            protected ServiceResult<AddDocument> doInBackground(Void... voids) {
                // Left null when offline or when any exception is thrown, so listeners can receive
                // null and must handle it.
                ServiceResult<AddDocument> addDocument = null;
                try {
                    String userName = ZangiEngineUtils.getCurrentRegisteredUserId();
                    if (ZangiNetworkService.INSTANCE.isOnline())
                        addDocument = ZangiHTTPServices.getInstance().getDocumentStatus(userName, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addDocument;
            }

            @Override
            protected void onPostExecute(ServiceResult<AddDocument> addCredit) {
                super.onPostExecute(addCredit);
                NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GET_DOCUMENT_STATUS, addCredit);
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
    }


    /**
     * Does nothing while offline. Otherwise it fetches the DID and posts GET_DID_NUMBERS only when
     * the value differs from the stored DID number.
     */
    public static void getDidNumber() {
        if (ZangiNetworkService.INSTANCE.isOnline()) {
            new AsyncTask<Void, Void, ServiceResult<String>>() {

                @Override
                protected ServiceResult<String> doInBackground(Void... voids) {
                    ServiceResult<String> addDocument = null;
                    try {
                        addDocument = ZangiHTTPServices.getInstance().getDidNumber(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return addDocument;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> serviceResult) {
                    super.onPostExecute(serviceResult);
                    String did = "";
                    // The server value is used only when the result is non-null, ok and has a
                    // non-empty body. Otherwise the stored identity username is the fallback, and
                    // that in turn defaults to an empty string.
                    if (serviceResult != null && !TextUtils.isEmpty(serviceResult.getBody()) && serviceResult.isOk()) {
                        did = serviceResult.getBody();
                    } else {
                        did = ZangiConfigurationService.INSTANCE.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
                    }
                    String didNumberLabel = ZangiConfigurationService.INSTANCE.getString("DID_NUMBER`com.zalrebex.zangi.core.c.b", "");
                    // Posts when nothing is stored yet or when the new value differs. For example,
                    // stored "100" and fetched "100" posts nothing, while fetched "200" posts
                    // "200"; if both are empty, an empty did is still posted.
                    if (TextUtils.isEmpty(didNumberLabel)) {
                        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GET_DID_NUMBERS, did);
                    } else if (!didNumberLabel.equals(did)) {
                        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GET_DID_NUMBERS, did);
                    }
                }
            }.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
        }
    }

    /**
     * progress_purchase may be null; each visibility change is guarded, so the purchase flow still
     * runs without a progress view.
     */
    public static void purchaseNumberDid(final RelativeLayout progress_purchase) {
        if (progress_purchase != null) {
            progress_purchase.setVisibility(View.VISIBLE);
        }
        new AsyncTask<Void, Void, ServiceResult<AddDocument>>() {

            @Override
            protected ServiceResult<AddDocument> doInBackground(Void... voids) {
                // Starts from an empty ServiceResult rather than null, so an IOException returns
                // that default object. Only IOException is caught here.
                ServiceResult<AddDocument> addDocument = new ServiceResult<AddDocument>();
                try {
                    String userName = ZangiEngineUtils.getCurrentRegisteredUserId();
                    addDocument = ZangiHTTPServices.getInstance().didPurchase(userName, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return addDocument;
            }

            @Override
            protected void onPostExecute(ServiceResult<AddDocument> addCredit) {
                super.onPostExecute(addCredit);
                if (progress_purchase != null) {
                    progress_purchase.setVisibility(View.GONE);
                }
                // The page opens only when the body and its url are both non-null; any missing
                // link in that chain shows the not_connected toast instead.
                if (addCredit != null && addCredit.getBody() != null && addCredit.getBody().getUrl() != null) {
                    final String url = addCredit.getBody().getUrl();
                    openAddDocumentPage(url, MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(StringRes.purchase_nuber_text));
                } else {
                    if (progress_purchase != null) {
                        progress_purchase.setVisibility(View.GONE);
                    }
                    Toast.makeText(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(StringRes.not_connected), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
    }


    /**
     * Builds the photo ID page address with the PhoneNumber, Appver and token parameters, in that
     * order, and opens it under the photo_id title.
     */
    public static void generatePhotoIDUrl() {
        String url = "https://appsrv.operator.example/esimservice/UserDetails/index?";
        String token = "";
        String phoneNumber = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        // replace removes every '+', not just the leading one, and runs only when the number
        // starts with '+'. For example, "+100200" becomes "100200" before it is hashed.
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }
        // The token is the MD5 of the stripped number, so stripping must come first or the hash
        // changes.
        token = ZangiStringUtils.getMD5(phoneNumber);
        String ClientVersion = "";

        try {
            // If the package lookup fails, ClientVersion stays empty and Appver is still sent,
            // with an empty value.
            PackageInfo pInfo = MainApplication.Companion.getMainContext().getPackageManager().getPackageInfo(MainApplication.Companion.getMainContext().getPackageName(), 0);
            ClientVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Each value is URL-encoded as UTF-8, so characters such as '+', '&' or spaces cannot
            // break the query string.
            url += "PhoneNumber=" + URLEncoder.encode(phoneNumber, "UTF-8");

            url += "&Appver=" + URLEncoder.encode(ClientVersion, "UTF-8");

            url += "&token=" + URLEncoder.encode(token, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Cannot happen
        }

        Log.i("BriliantLinks", " generatePhotoIDUrl");

        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getResources().getString(StringRes.photo_id));
    }

    /**
     * Opens the help page with diagnostic parameters: token, app version, language, phone number,
     * the caller's didNumber, device type, network type, last IP, signaling host and registration
     * status.
     */
    public static void generateHelpLinkAndOpen(String didNumber) {
        String url = "https://help.operator.example/app-help?";
        String token = "";
        // Unlike in the photo ID and balance links, the number keeps its '+' here. The MD5 token
        // therefore covers the '+', and URLEncoder sends it as %2B, so "+100" becomes "%2B100".
        String phoneNumber = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        token = ZangiStringUtils.getMD5(phoneNumber);
        String lang = "";
        String ClientVersion = "";
        String internet = "";
        CharSequence connectionIP = "";
        String proxy = "";
        String connection_status = "";

        // Only WIFI and MOBILE get their own labels; any other value returned is reported as None.
        int networkType = ZangiNetworkService.INSTANCE.getActiveNetworkType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            internet = "wifi";
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            internet = "MobileData";
        } else {
            internet = "None";
        }

        connectionIP = ZangiNetworkService.INSTANCE.getLastIpAddress();
        // The signaling host is sent under the proxyserver parameter.
        proxy = RegistrationService.INSTANCE.getSignalingHost();

        // Reflects whether SignalingService is registered at the moment the link is built.
        if (SignalingService.INSTANCE.isRegistered()) {
            connection_status = "OK";

        } else {
            connection_status = "FAIL";

        }


        try {
            PackageInfo pInfo = MainApplication.Companion.getMainContext().getPackageManager().getPackageInfo(MainApplication.Companion.getMainContext().getPackageName(), 0);
            ClientVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A stored "default" code, or no stored code at all, is sent as "en".
        lang = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
        if (lang.equals("default")) {
            lang = "en";
        }
        try {
            url += "uid=" + URLEncoder.encode(token, "UTF-8");

            url += "&Appver=" + URLEncoder.encode(ClientVersion, "UTF-8");

            url += "&lang=" + URLEncoder.encode(lang, "UTF-8");

            url += "&phonenumber=" + URLEncoder.encode(phoneNumber, "UTF-8");

            url += "&did=" + URLEncoder.encode(didNumber, "UTF-8");

            url += "&devicetype=" + URLEncoder.encode("android", "UTF-8");

            url += "&internettype=" + URLEncoder.encode(internet, "UTF-8");

            url += "&ip=" + URLEncoder.encode(connectionIP.toString(), "UTF-8");

            url += "&proxyserver=" + URLEncoder.encode(proxy, "UTF-8");

            url += "&connectionstatus=" + URLEncoder.encode(connection_status, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Cannot happen
        }

        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getResources().getString(StringRes.faq_title));
    }

    /**
     * Opens the balance transfer page. Its token hashes the stored DID followed by the phone
     * number, both with '+' removed.
     */
    public static void generateBAlanceTransferUrl() {
        String url = "https://appsrv.operator.example/payment/BalanceTransfer?";

        String token = "";
        String phoneNumber = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }
        String didNumber = ZangiConfigurationService.INSTANCE.getString("DID_NUMBER`com.zalrebex.zangi.core.c.b", "");
        if (didNumber.startsWith("+")) {
            didNumber = didNumber.replace("+", "");
        }
        // Order matters for the hash: DID "+200" and phone "+100" give MD5("200100"), not
        // MD5("100200"). An empty stored DID leaves the token as the MD5 of the phone number
        // alone.
        token = ZangiStringUtils.getMD5(didNumber + phoneNumber);
        String ClientVersion = "";

        try {
            PackageInfo pInfo = MainApplication.Companion.getMainContext().getPackageManager().getPackageInfo(MainApplication.Companion.getMainContext().getPackageName(), 0);
            ClientVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            url += "PhoneNumber=" + URLEncoder.encode(phoneNumber, "UTF-8");

            url += "&token=" + URLEncoder.encode(token, "UTF-8");

            // The version parameter here is lowercase appver, unlike Appver in the photo ID and
            // help links.
            url += "&appver=" + URLEncoder.encode(ClientVersion, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Cannot happen
        }

        Log.i("BriliantLinks", " generateBAlanceTransferUrl");

        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getResources().getString(StringRes.balance_tranfer_fragment_title));
    }

    /**
     * Sends only the stripped phone number; no token or version is added.
     */
    public static void generateSmsRatesUrl() {
        String url = "https://appsrv.operator.example/smsgateway/smsrate/rate4esim?";
        String phoneNumber = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }

        try {
            url += "PhoneNumber=" + URLEncoder.encode(phoneNumber, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Cannot happen
        }

        Log.i("BriliantLinks", " generateSmsRatesUrl        " + url);
        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getResources().getString(StringRes.sms_rates));
    }


    /**
     * Unlike the other builders, this one takes the page title from the caller, and it always
     * appends global=yes.
     */
    public static void generateMoreServiceLinkAndOpen(String title) {
        String url = "https://services.partner.example/ExtendedService/home/ExtendedService?";
        String token = "";
        String phoneNumber = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        // Hashes the number with any '+' still present, as the help link does.
        token = ZangiStringUtils.getMD5(phoneNumber);
        String lang = "";
        String ClientVersion = "";
        try {
            PackageInfo pInfo = MainApplication.Companion.getMainContext().getPackageManager().getPackageInfo(MainApplication.Companion.getMainContext().getPackageName(), 0);
            ClientVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        lang = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
        if (lang.equals("default")) {
            lang = "en";
        }
        try {
            url += "phonenumber=" + URLEncoder.encode(phoneNumber, "UTF-8");

            url += "&uid=" + URLEncoder.encode(token, "UTF-8");

            url += "&lang=" + URLEncoder.encode(lang, "UTF-8");

            url += "&Appver=" + URLEncoder.encode(ClientVersion, "UTF-8");

            url += "&global=" + URLEncoder.encode("yes", "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Cannot happen
        }

        openAddDocumentPage(url, MainApplication.Companion.getMainContext(), title);
    }


}
