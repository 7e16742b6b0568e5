/*
 * Static helpers that act on UnityPlayer.currentActivity and report back to the Unity object
 * "GoogleSdk" through UnitySendMessage. The main flow copies a downloaded image into public
 * storage: setWallPic stores the path, testPermission checks the storage permissions, and
 * writeWallPic either runs at once or after onRequestPermissionsResult receives request code 100.
 * On Android Q and later, writeWallPic goes through insert2Album, queryImageFromAlbum and
 * write2File via MediaStore; on older versions it copies the file straight into Pictures. The
 * other methods show toasts, store values through SdkPref, open URLs, forward Google token
 * requests and report free memory.
 */
package com.syvitia.sdk.unity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IGGNativeUtils
{
	/**
	 * One Toast is shared by every call: it is created lazily on the first call, and later calls
	 * change its text and show it again rather than creating a new one.
	 */
	private static Toast toast = null;
	public static void showToast(final String message)
    {
    	// The toast is created and changed on the UI thread, so this method can be called from any
    	// thread.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(null == toast)
    		    	toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT);
    			else
    				toast.setText(message);
    			
    			toast.show();
    		}
    	});
    }
    public static void disableNotification(boolean isEable){
    }
    /**
     * Returns true whatever disableNotification was given, since that method stores nothing.
     */
    public static boolean isDisabledNotification(){
        return true;
    }
    public static void setResidentNotificationCancellable(boolean bEnable){
    }

    /**
     * Saves the stream as a JPEG MediaStore image under fileName; a null stream does nothing.
     */
    private static void insert2Album(InputStream inputStream, String fileName){
        if (inputStream == null){
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // RELATIVE_PATH exists from Q on and places the image under Pictures/Scripts; older
        // versions need the absolute file path in DATA instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+ File.separator + "Scripts");
        } else {
            values.put(MediaStore.Images.Media.DATA, Environment.getExternalStorageDirectory()+ File.separator + Environment.DIRECTORY_PICTURES+ File.separator+ fileName);
        }

        // Looking up the display name first means a repeated save reuses the existing row instead
        // of adding a duplicate. Its values are only updated on R and later, and on Q the old row
        // is overwritten as it is.
        Uri tmpUri = queryImageFromAlbum(fileName);
        if (tmpUri == null){
            tmpUri = UnityPlayer.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            UnityPlayer.currentActivity.getContentResolver().update(tmpUri, values, null);
        }
        // If insert returned null, write2File returns without writing.
        write2File(tmpUri, inputStream);
    }

    /**
     * Only the first row whose display name matches is used, and its _ID becomes the content URI.
     * For example, id 42 gives EXTERNAL_CONTENT_URI/42. Returns null when nothing matches or the
     * query returns no cursor.
     */
    private static Uri queryImageFromAlbum(String fileName){
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
        String[] selectionArgs = new String[]{fileName};
        String projs[] = new String[]{MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media._ID};

        Cursor cursor =  UnityPlayer.currentActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projs, selection, selectionArgs,null);
        if (cursor != null){
            Log.i("Unity", " query count=" + cursor.getCount());
            if (cursor.moveToFirst()){
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                long curId = cursor.getLong(index);
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri uri = ContentUris.withAppendedId(baseUri, curId);
                cursor.close();
                return uri;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Copies in 1024-byte chunks and closes the input stream itself; the output stream is closed
     * on errors too. Errors are only logged, so callers cannot tell whether the write succeeded.
     */
    private static void write2File(Uri uri, InputStream input){
        if (uri == null || input==null){
            return;
        }
        // The output stream is closed by try-with-resources whether the copy ends normally or
        // throws.
        try (OutputStream os = UnityPlayer.currentActivity.getContentResolver().openOutputStream(uri)) {
            int len = 0;
            byte[] tmpArr = new byte[1024];
            do
            {
                len = input.read(tmpArr);
                if(len != -1){
                    os.write(tmpArr, 0, len);
                    os.flush();
                }
            }while (len != -1);
            input.close();
        }catch (Exception e){
            Log.e("Unity", e.getLocalizedMessage());
        }
    }

    /**
     * Returns the requested permissions that are not yet granted, in the order requested; an empty
     * result means all are granted.
     */
    public static List<String> checkPermission(Context context, String[] reqList) {
        List<String> missingPermissionsList = new ArrayList<>();
        for (int i = 0; i < reqList.length; i++) {
            if (ActivityCompat.checkSelfPermission(context,reqList[i])!= PackageManager.PERMISSION_GRANTED) {
                missingPermissionsList.add(reqList[i]);
            }
        }
        return missingPermissionsList;
    }

    /**
     * This request code ties requestPermission to onRequestPermissionsResult, which ignores every
     * other code.
     */
    private static int S_WALL_PERMISSION = 100;
    /**
     * Holds the image path between the permission request and its result, because the result
     * callback does not carry it.
     */
    private static String S_REQUEST_DOWNLOADEDFILE = "";

    //0:已授权 1:权限不足
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the WRITE_EXTERNAL_STORAGE entry is acted on, and any READ_EXTERNAL_STORAGE entry
        // is ignored. On a grant, Unity gets "0" before the copy runs, and a failing copy is only
        // logged.
        if(requestCode == S_WALL_PERMISSION){
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        UnityPlayer.UnitySendMessage( "GoogleSdk", "onRequestPermissionsResult", "0" );
                        try {
                            writeWallPic(S_REQUEST_DOWNLOADEDFILE);
                        } catch (Exception e) {
                            Log.e("Unity","文件写入异常:" + e.getMessage());
                        }
                    } else {
                        Log.e("Unity","授权失败!");
                        UnityPlayer.UnitySendMessage( "GoogleSdk", "onRequestPermissionsResult", "1" );
                    }
                }
            }
        }
    }

    private static void requestPermission(Activity activity,String[] reqList) {
        ActivityCompat.requestPermissions(activity, reqList, S_WALL_PERMISSION);
    }

    /**
     * Copies at once when both storage permissions are held; otherwise it asks only for the
     * missing ones, and the copy waits for onRequestPermissionsResult.
     */
    private static void testPermission(Activity activity, String downloadedfile) {
        String[] reqList = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> permissionsList = checkPermission(activity,reqList);

        if (permissionsList.isEmpty()) {
            try {
                writeWallPic(downloadedfile);
            } catch (Exception e) {
                Log.e("Unity","文件写入异常:" + e.getMessage());
            }
        } else {
            // requestPermissions takes an array, so the list of missing permissions is copied into
            // one of the same size.
            String[] dest = new String[permissionsList.size()];
            int len = permissionsList.size();
            for (int i=0; i<len; i++) {
                dest[i] = permissionsList.get(i);
            }

            requestPermission(activity,dest);
        }
    }

    /**
     * From Q on, the copy goes through MediaStore; before Q, the source file is copied with file
     * channels straight into the shared Pictures directory.
     */
    private static void writeWallPic(String downloadedfile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            File srcFile = new File(downloadedfile);
            FileInputStream fileInputStream = new FileInputStream(srcFile);
            insert2Album(fileInputStream, srcFile.getName());
            fileInputStream.close();
        }else{
            FileChannel inputChannel = null;
            FileChannel outputChannel = null;

            try {
                File file = new File(downloadedfile);
                // The destination keeps the source file name, so an existing file with that name
                // in Pictures is overwritten.
                String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + file.getName();
                inputChannel = new FileInputStream(downloadedfile).getChannel();
                outputChannel = new FileOutputStream(dstPath).getChannel();
                // transferFrom copies inputChannel.size() bytes, starting at position 0 of the
                // output.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            } finally {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            }
        }
    }

    /**
     * The path is stored before the permission check so that a later permission result can still
     * find it.
     */
    public static void setWallPic(String downloadedfile)
    {
        S_REQUEST_DOWNLOADEDFILE = downloadedfile;
        try {
            // Any exception from the check or the copy is logged rather than passed back to the
            // caller.
            testPermission(UnityPlayer.currentActivity,downloadedfile);
        } catch (Exception e) {
            Log.e("Unity","文件写入异常:" + e.getMessage());
        }
    }
    public static void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // ACTION_VIEW lets the system pick an app that handles the URL's scheme.
        UnityPlayer.currentActivity.startActivity(it);
    }
    public static void setSdkPref(String key, String val)
    {
        SdkPref.putString(key, val);
    }
    public static String getSdkPref(String key, String defaultVal)
    {
        return SdkPref.getString(key,defaultVal);
    }
    public static int GetUserType()
    {
        return GlobalApplication.UserType ;
    }
    public static void setLike(int like)
    {
        Log.i("Unity", "Set Your like:" + like);
        SdkPref.putInt("Like", like);
    }
    public static void registerAFConversionListener()
    {
        Log.e("Unity", "registerAFConversionListener call");
        // Exceptions from the listener registration are logged instead of being thrown back to
        // Unity.
        try {
            GlobalApplication.getInstance().registerAFConversionListener();
        }catch (Exception e){
            Log.e("Unity", e.toString());
        }

    }

    /** set user id */
    public static void setUserId(int uid)
    {
        Log.i("Unity", "Set User id:" + uid);
        SdkPref.putInt("uid",uid);
    }

    /**
     * set get push data url
     * @param urlpath
     */
    public static void setGetPushDataUrl(String urlpath)
    {
        Log.i("Unity", "setGetPushDataUrl:" + urlpath);
        SdkPref.putString("GetPushDataurl",urlpath);
    }

    public static void setConfigFile(String pathfile){
        Log.i("Unity", "SDK Config:" + pathfile);
    }

    public static void loadPushConfig(String pathFile){
    }
    /**
     * 获取like数据
     */
    public static int getLike() {
        // Returns 0 when no "Like" value has been stored.
        int like = 0;
        if (SdkPref.contains("Like")) {
            like = SdkPref.getInt("Like", 0);
        }
        return like;
    }
    /**
     * save image to album
     * @param pathName
     * @return
     */
    public static boolean saveImgToAlbum(String pathName){
        FileInputStream inputs = null;
        FileOutputStream output = null;
        try {
                File intentFile = new File(pathName);
                inputs = new FileInputStream(intentFile);
                String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "scripts" + File.separator;
                File dirFile = new File(saveDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // A UUID string has 36 characters; removing its 4 hyphens leaves a 32-character
                // name, which is then given a ".jpg" suffix.
                String newFile = UUID.randomUUID().toString();
                newFile = newFile.replace("-","");
                output = new FileOutputStream(new File(saveDir, newFile + ".jpg"));
                byte[] dataBuffer = new byte[1024];

                int len;
                while((len = inputs.read(dataBuffer)) != -1){
                    output.write(dataBuffer, 0, len);
                }
                output.flush();
                output.close();
                inputs.close();
                return true;
            }

        catch (Exception e) {
            Log.w("Unity","save img to album fail,errmsg: " + e.toString());
            return false;
        }
        finally {
            // This closes any stream left open when an exception cut the copy short.
            try {
                if (output != null) {
                    output.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (IOException ignored) {
            }
        }

    }
    /**
     * Callback for the Google token requests passed to GetGoogleAccountTokenProxyActivity.
     */
    public interface GoogleAccountTokenListener{
        /**
         * 授权结果回调
         * @param success 是否授权成功
         * @param token if(success)token != null
         */
        void onComplete(boolean success,String token);
    }

    /**
     * 请求google账号授权
     */
    public static void fetchGoogleTokenLegacy(GoogleAccountTokenListener listener){
        GetGoogleAccountTokenProxyActivity.fetchTokenLegacy(listener);
    }
    /**
     * 请求google账号授权
     */
    public static void fetchGoogleToken(GoogleAccountTokenListener listener){
        GetGoogleAccountTokenProxyActivity.fetchToken(listener);
    }
    /**
     * get device available memory in MB
     */
    public static float GetMemory(){
        // Integer division truncates to whole megabytes. For example, 1,610,612,736 bytes / 1024 /
        // 1024 = 1536. Failure returns -1, so the float result always holds a whole number.
        long availableMegs = 0;
        try {
            ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            availableMegs = mi.availMem/1024/1024;
        }catch (Exception e){
            Log.i("Unity", e.toString());
            return -1;
        }
        return availableMegs;
    }
}
