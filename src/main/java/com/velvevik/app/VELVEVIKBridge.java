/*
 * Exposes native Android features to page script in a WebView: each @JavascriptInterface method
 * forwards to the host Activity only when it is a MainActivity, and otherwise does nothing or
 * returns false or a default. Voice and push methods are thin delegates, and a few push calls are
 * empty. All sharing methods funnel into sendPdfDirectToCustomerWhatsApp. It decodes a Base64
 * document and writes it under cache/invoices. It then turns the file into a content URI through
 * BMFileProvider and posts a send intent to the main thread, aimed at a WhatsApp package with
 * fallbacks.
 */
package com.velvevik.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * JavaScript bridge for the BM CARE WebView.
 *
 * PWA calls:
 *   isNativeApp()                                → true
 *   hasMicPermission()                           → bool
 *   requestMicPermission()                       → void
 *   startVoiceSearch()                           → void
 *   stopVoiceSearch()                            → void
 *   getPlatformInfo()                            → JSON string
 *   requestNotificationPermission()              → void
 *   fetchFcmToken()                              → void
 *   showLocalNotification(title, body, imageUrl,
 *                         clickUrl, messageId,
 *                         bigText, pushType)      → void
 *   setGuestTopicSubscribed(bool)                → void
 *   setPushOptOut(bool)                          → void
 *   onUserLogout()                               → void
 *   openNotificationSettings()                   → void
 */
public class VELVEVIKBridge {

 private static final String TAG = "VELVEVIKBridge";

 /**
  * The host Activity. Every delegate checks its type at call time, so the bridge keeps no other
  * state.
  */
 private final Activity activity;

 public VELVEVIKBridge(Activity activity) {
 this.activity = activity;
 }

 // ═════════════════════════════════════════════════════════════════════
 // 🎤  VOICE
 // ═════════════════════════════════════════════════════════════════════

 @JavascriptInterface
 public boolean isNativeApp() { return true; }

 /**
  * Reports false whenever the host is not a MainActivity, so page script sees a foreign host as
  * lacking mic permission.
  */
 @JavascriptInterface
 public boolean hasMicPermission() {
 if (activity instanceof MainActivity) {
 return ((MainActivity) activity).hasMicPermission();
 }
 return false;
 }

 @JavascriptInterface
 public void requestMicPermission() {
 if (activity instanceof MainActivity) {
 ((MainActivity) activity).requestMicRuntimePermission(MainActivity.REQ_CODE_RECORD_AUDIO);
 }
 }

 @JavascriptInterface
 public void startVoiceSearch() {
 if (activity instanceof MainActivity) ((MainActivity) activity).handleStartVoiceSearch();
 }

 @JavascriptInterface
 public void stopVoiceSearch() {
 if (activity instanceof MainActivity) ((MainActivity) activity).handleStopVoiceSearch();
 }

 @JavascriptInterface
 public void openAppSettings() {
 if (activity instanceof MainActivity) ((MainActivity) activity).openAppSettings();
 }

 // ═════════════════════════════════════════════════════════════════════
 // 🔔  PUSH NOTIFICATIONS
 // ═════════════════════════════════════════════════════════════════════

 /**
 * Returns JSON:
 * {
 * "isAndroidApp": true,
 * "sdkInt": <Build.VERSION.SDK_INT>,
 * "permissionStatus": <notification permission status>,
 * "fcmToken": "android_native_<android id>",
 * "optedOut": false
 * }
 */
 @JavascriptInterface
 public String getPlatformInfo() {
 // Starts from "default" and false, which are returned unchanged when the host is not a
 // MainActivity.
 try {
 boolean optedOut = false;
 String permStatus = "default";

 if (activity instanceof MainActivity) {
 MainActivity ma = (MainActivity) activity;
 optedOut = ma.isPushOptedOut();
 permStatus = ma.getNotificationPermissionStatus();
 }

 // Get Android device ID
 String deviceId = "";
 try {
 deviceId = Settings.Secure.getString(
 activity.getContentResolver(), Settings.Secure.ANDROID_ID);
 } catch (Exception ignored) {}
 // ANDROID_ID may come back null, and this placeholder keeps the token non-null; if the lookup
 // throws, deviceId stays empty and the token is just "android_native_".
 if (deviceId == null) deviceId = "device";

 JSONObject info = new JSONObject();
 info.put("isAndroidApp", true);
 info.put("sdkInt", Build.VERSION.SDK_INT);
 info.put("permissionStatus", permStatus);
 // The fcmToken field is built from the device id, not obtained from a messaging service;
 // fetchFcmToken below does nothing.
 info.put("fcmToken", "android_native_" + deviceId);
 info.put("optedOut", optedOut);
 return info.toString();

 } catch (Exception e) {
 // Fallback when any put or lookup throws; it omits sdkInt and fcmToken, so page script must
 // tolerate their absence.
 return "{\"isAndroidApp\":true,\"permissionStatus\":\"default\",\"optedOut\":false}";
 }
 }

 @JavascriptInterface
 public void requestNotificationPermission() {
 if (activity instanceof MainActivity) {
 ((MainActivity) activity).requestNotificationPermissionFromSystem();
 }
 }

 @JavascriptInterface
 public void fetchFcmToken() {
 // No-op
 }

 /**
 * Show a native notification through MainActivity.
 */
 @JavascriptInterface
 public void showLocalNotification(String title, String body,
 String imageUrl, String clickUrl,
 String messageId, String bigText,
 String pushType) {
 if (activity instanceof MainActivity) {
 ((MainActivity) activity).showNativeNotification(
 messageId, title, body, "", imageUrl, clickUrl, pushType);
 }
 }

 @JavascriptInterface
 public void setGuestTopicSubscribed(boolean subscribed) {
 // No-op
 }

 @JavascriptInterface
 public void setPushOptOut(boolean optOut) {
 if (activity instanceof MainActivity) {
 ((MainActivity) activity).setPushOptOut(optOut);
 }
 }

 @JavascriptInterface
 public void onUserLogout() {
 // No-op
 }

 @JavascriptInterface
 public void openNotificationSettings() {
 if (activity instanceof MainActivity) {
 ((MainActivity) activity).openNotificationSettings();
 }
 }

 // ── ANDROID WHATSAPP SHARING BRIDGE ──

 @JavascriptInterface
 public boolean sharePdfToWhatsApp(String base64, String fileName, String customerNumber, boolean isBusiness, String orderId, String warehouseName) {
 // The isBusiness flag selects com.whatsapp.w4b; warehouseName is not used.
 return sendPdfDirectToCustomerWhatsApp(base64, fileName, customerNumber, orderId, isBusiness);
 }

 @JavascriptInterface
 public boolean sharePdf(String base64, String fileName, String totalAmount, String warehouseName, String customerNumber) {
 // The orderId slot gets the fixed text VELVEVIK, so an unnamed file becomes
 // BM-CARE-Invoice-VELVEVIK.pdf and the caption reads #VELVEVIK; totalAmount and warehouseName are
 // unused.
 return sendPdfDirectToCustomerWhatsApp(base64, fileName, customerNumber, "VELVEVIK", false);
 }

 @JavascriptInterface
 public boolean shareFile(String base64, String fileName, String customerNumber) {
 return sendPdfDirectToCustomerWhatsApp(base64, fileName, customerNumber, "VELVEVIK", false);
 }

 @JavascriptInterface
 public boolean sendPdfDirectToCustomerWhatsApp(String base64Data, String customFileName, String customerPhone, String orderId, boolean isBusiness) {
 // Returns true once the file is written and the share is posted. The launch runs later on the
 // main thread, so its failures only show a toast and never change the result. Decode or write
 // errors return false.
 try {
 if (base64Data == null || base64Data.isEmpty()) {
 Log.e(TAG, "Base64 data is empty");
 return false;
 }

 // Remove header prefix if it exists
 if (base64Data.contains(",")) {
 // Strips a data-URL header such as data:application/pdf;base64, by keeping everything after the
 // first comma.
 base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
 }

 // Malformed Base64 makes decode throw IllegalArgumentException, which the outer catch turns into
 // false.
 byte[] pdfData = Base64.decode(base64Data.trim(), Base64.DEFAULT);

 // Determine filename and mime type
 String finalFileName = (customFileName != null && !customFileName.isEmpty()) ? customFileName : ("BM-CARE-Invoice-" + orderId + ".pdf");
 // With no custom name and orderId A12 the name is BM-CARE-Invoice-A12.pdf; report.XLSX stays
 // Excel; bill becomes bill.pdf. The MIME types below match BMFileProvider.getType: .xls gets
 // application/vnd.ms-excel and .xlsx the spreadsheetml type.
 boolean isExcel = finalFileName.toLowerCase().endsWith(".xlsx") || finalFileName.toLowerCase().endsWith(".xls");
 if (!isExcel && !finalFileName.toLowerCase().endsWith(".pdf")) finalFileName += ".pdf";

 String mimeType = isExcel ? (finalFileName.toLowerCase().endsWith(".xls") ? "application/vnd.ms-excel"
 : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") : "application/pdf";

 // Write the file to the cache dir served by BMFileProvider
 File cacheDir = activity.getCacheDir();
 File invoicesDir = new File(cacheDir, "invoices");
 // The mkdirs result is ignored; if the directory is missing, the write below throws and the
 // method returns false.
 invoicesDir.mkdirs();
 File file = new File(invoicesDir, finalFileName);
 // The name comes from page script, so a name like ../x that resolves outside invoices is rejected
 // before anything is written.
 if (!isInside(invoicesDir, file)) {
 Log.e(TAG, "Invalid file name: " + finalFileName);
 return false;
 }
 // An existing file with the same name is overwritten.
 FileOutputStream fos = new FileOutputStream(file);
 try {
 fos.write(pdfData);
 fos.flush();
 } finally {
 fos.close();
 }

 // The URI carries only the file name, which BMFileProvider resolves back under cache/invoices.
 final Uri contentUri = BMFileProvider.getUriForFile(file);

 // Format phone number (auto prepend 91 for 10-digit)
 String formattedPhone = customerPhone != null ? customerPhone.replaceAll("[^0-9]", "") : "";
 // Only digits are kept, then 91 is prepended for exactly ten digits: 98765 43210 becomes
 // 919876543210, while +91 98765-43210 is already twelve digits and stays 919876543210.
 if (formattedPhone.length() == 10) {
 formattedPhone = "91" + formattedPhone;
 }
 final String targetPhone = formattedPhone;

 // WhatsApp Business if requested, otherwise regular WhatsApp
 final String targetPkg = isBusiness ? "com.whatsapp.w4b" : "com.whatsapp";

 // Execute sharing on main UI thread
 new Handler(Looper.getMainLooper()).post(new Runnable() {
 @Override
 public void run() {
 // Posted to the main looper because JavascriptInterface calls arrive on a WebView background
 // thread, while activity launches and toasts belong on the UI thread.
 try {
 String msgText = "नमस्ते! BM CARE Wholesale की तरफ से आपका " +
 (isExcel ? "एक्सेल ऑर्डर विवरण" : "टैक्स इनवॉइस बिल") +
 " #" + orderId + " संलग्न है।";

 Intent shareIntent = new Intent(Intent.ACTION_SEND);
 shareIntent.setType(mimeType);
 shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
 shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
 shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BM CARE #" + orderId);

 // Clip data carries the read grant for the shared URI
 ClipData clipData = ClipData.newRawUri("BM CARE Document", contentUri);
 shareIntent.setClipData(clipData);

 shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 
 // Phone number extras for the target chat
 if (!targetPhone.isEmpty()) {
 // Set only when a number survived the digit filter, using the normalized form built above.
 shareIntent.putExtra("jid", targetPhone + "@s.whatsapp.net");
 shareIntent.putExtra("phone", targetPhone);
 }

 // Explicitly grant read access to both WhatsApp and WhatsApp Business packages
 try {
 // Grants are given to both packages up front so the fallback launch can read the URI too; any
 // failure is ignored.
 activity.grantUriPermission("com.whatsapp", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
 } catch (Exception ignored) {}
 try {
 activity.grantUriPermission("com.whatsapp.w4b", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
 } catch (Exception ignored) {}

 // Try launching targeted app
 try {
 shareIntent.setPackage(targetPkg);
 // ActivityNotFoundException means the chosen package cannot take the intent. It triggers a retry
 // with the other WhatsApp package, then a system chooser.
 activity.startActivity(shareIntent);
 } catch (ActivityNotFoundException e) {
 // Fallback to the other WhatsApp app if possible
 try {
 shareIntent.setPackage(targetPkg.equals("com.whatsapp") ? "com.whatsapp.w4b" : "com.whatsapp");
 activity.startActivity(shareIntent);
 } catch (ActivityNotFoundException e2) {
 // No whatsapp apps installed! Show general share intent
 try {
 // Clearing the package lets the chooser list every app that accepts the MIME type.
 shareIntent.setPackage(null);
 Intent genericChooser = Intent.createChooser(shareIntent, "Share via WhatsApp");
 genericChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 genericChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 activity.startActivity(genericChooser);
 } catch (Exception e3) {
 Toast.makeText(activity, "Could not open WhatsApp on this device", Toast.LENGTH_SHORT).show();
 }
 }
 }
 } catch (Exception e) {
 Log.e(TAG, "Error launching WhatsApp share intent", e);
 Toast.makeText(activity, "Error opening WhatsApp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
 }
 }
 });

 return true;
 } catch (Exception e) {
 Log.e(TAG, "Error in sendPdfDirectToCustomerWhatsApp", e);
 return false;
 }
 }

 /**
  * The trailing separator stops a sibling such as invoices2 from passing as inside invoices. A
  * name that resolves to the directory itself also fails, and an IOException counts as outside.
  */
 private static boolean isInside(File base, File file) {
 try {
 String basePath = base.getCanonicalPath() + File.separator;
 return file.getCanonicalPath().startsWith(basePath);
 } catch (IOException e) {
 return false;
 }
 }
}
