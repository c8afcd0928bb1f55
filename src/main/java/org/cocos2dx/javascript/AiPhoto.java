/*
 * Lets the JS side get one image from the gallery or the camera as a local file path.
 * checkPermissions opens the picker when the permission is already held; otherwise
 * onRequestPermissionResult opens it once a matching grant comes back. onActivityResult handles
 * the picker's answer. It reports an image over 10 MB as tooBig; any other image is decoded and
 * re-saved by saveToLocal, and its path is posted. The camera paths pass their target Uri through
 * the static photoUri.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.cocos2dx.javascript.service.SDKClass;
import org.json.JSONException;
import org.json.JSONObject;

//新建一个AiPhoto类,继承自SDKClass
public class AiPhoto extends SDKClass {
    private static final String TAG = "AiPhoto";
    public static final int OPEN_GALLERY = 1;
    public static final int OPEN_CAMERA = 2;
    /**
     * The permission codes come back to onRequestPermissionResult, and the open codes come back to
     * onActivityResult.
     */
    private static final int GET_STORAGE_PERMISSION_CODE = 378;//请求代码
    private static final int GET_CAMERA_PERMISSION_CODE = 380;//请求代码
    private static final int OPEN_GALLERY_CODE = 379;//请求代码
    private static final int OPEN_CAMERA_CODE = 381;//请求代码
    /**
     * Each openCamera call overwrites this and its stored copy, and the camera result reads it, so
     * only the latest capture is picked up. The stored copy serves a process started anew while
     * the camera was in front.
     */
    public static Uri photoUri;


    // 检查权限，已授权时直接打开相册或相机，并把结果发给 JS
    public static void checkPermissions(int type) {
        // The JS message is sent after any picker has started. For a type other than OPEN_GALLERY
        // or OPEN_CAMERA, nothing is checked and an empty JSON object is still sent.
        JSONObject data = new JSONObject();
        if(type == OPEN_GALLERY) {
            // From Android 13, image reading needs READ_MEDIA_IMAGES; below that it needs
            // READ_EXTERNAL_STORAGE. Both use the storage code, so a grant lands in the same
            // branch.
            boolean permission = false;
            // Android 13 及以上（API 33）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = SDKWrapper.getInstance().getActivity().checkOwnPermission(
                        android.Manifest.permission.READ_MEDIA_IMAGES,GET_STORAGE_PERMISSION_CODE);
            } else {
                // Android 12 及以下（API <= 32）  android.Manifest.permission.READ_EXTERNAL_STORAGE
                permission = SDKWrapper.getInstance().getActivity().checkOwnPermission(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,GET_STORAGE_PERMISSION_CODE);
            }
            // When this is false, no picker opens here, and the message carries result false.
            if(permission) {
                openGallery();
            }
            try {
                data.put("type",OPEN_GALLERY);
                data.put("result",permission);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } else if( type == OPEN_CAMERA) {
            boolean permission = SDKWrapper.getInstance().getActivity().checkOwnPermission(
                    android.Manifest.permission.CAMERA,GET_CAMERA_PERMISSION_CODE);
            if(permission) {
                openCamera();
            }
            try {
                data.put("type",OPEN_CAMERA);
                data.put("result",permission);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // 发送消息给 JS
        CySdk.native2Js("getAiPhotoPermission",0,data);
    }


    /**
     * Reads OpenableColumns.SIZE against 10 * 1024 * 1024 = 10,485,760 bytes, so 10,485,761 is too
     * big but 10,485,760 is not. The answer starts as true, so a failed query, an empty cursor, a
     * missing SIZE column or any exception all count as too big.
     */
    private boolean isBigThen10Mb(Context context,Uri uri) {
        boolean isBig = true;
        Cursor cursor = null;
        try {


            cursor = context.getContentResolver().query(uri,null,null,null,null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if(index!=-1){
                    long size = cursor.getLong(index);
                    isBig = size > 10 * 1024 * 1024;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor!= null) {
                cursor.close();
            }
        }
        return isBig;
    }


    /**
     * Offers the gallery pick with a camera capture added through EXTRA_INITIAL_INTENTS. The
     * camera target is created and saved before launch even if a gallery image is picked, so every
     * call replaces photoUri.
     */
    public static void openBoth() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo where openCamera's would go, and the result reads it there.
        File photoFile = new File(SDKWrapper.getInstance().getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "photo_" + System.currentTimeMillis() + ".jpg");
        // getUriForFile throws IllegalArgumentException unless the manifest declares a
        // FileProvider with authority packageName + ".fileprovider" whose paths cover the external
        // pictures directory.
        photoUri = FileProvider.getUriForFile(SDKWrapper.getInstance().getActivity(),
                SDKWrapper.getInstance().getActivity().getPackageName() + ".fileprovider", photoFile);
        SDKWrapper.getInstance().getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("photoUri", photoUri.toString()).apply();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // These grants let the receiving camera app write through the content Uri.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(pickIntent, "选择图片或拍照");
        // 要在 Chooser 中嵌套 camera Intent，使用 EXTRA_INITIAL_INTENTS
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

        // 100 is a literal that is also matched in onActivityResult, so both places must change
        // together.
        SDKWrapper.getInstance().getActivity().startActivityForResult(chooser, 100);
    }

    /**
     * Targets a new file in the external pictures directory named photo_ followed by the current
     * time in milliseconds. The same FileProvider authority rule as in openBoth applies, and the
     * result returns under OPEN_CAMERA_CODE.
     */
    public static void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 创建一个用于保存照片的文件
        File photoFile = new File(SDKWrapper.getInstance().getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "photo_" + System.currentTimeMillis() + ".jpg");

        // 通过 FileProvider 获取安全的 URI，供相机应用写入照片
        photoUri = FileProvider.getUriForFile(SDKWrapper.getInstance().getActivity(),
                SDKWrapper.getInstance().getActivity().getPackageName() + ".fileprovider", photoFile);
        SDKWrapper.getInstance().getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("photoUri", photoUri.toString()).apply();

        // 将 URI 放入 Intent 中，指定保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // 授予相机应用写入权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // 启动相机
        SDKWrapper.getInstance().getActivity().startActivityForResult(intent,OPEN_CAMERA_CODE);
    }

    /**
     * The chosen image's Uri comes back as the result intent's data.
     */
    public static void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        SDKWrapper.getInstance().getActivity().startActivityForResult(intent,OPEN_GALLERY_CODE);
    }

    // 保存 Bitmap 到本地
    private String saveToLocal(Bitmap bitmap,String fileName) {
        // Writes a JPEG at quality 60 into the internal files directory and returns its absolute
        // path. It returns "" for a null bitmap and null on an IOException. Every caller passes
        // uploadFile.jpg, so each save overwrites the previous image.
        try {
            if(bitmap == null) {
                return "";
            }
            String path = getContext().getFilesDir().getAbsolutePath();
            File file = new File(path, fileName); // 保存路径和文件名
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so the data checks below apply only to 100. Code 379 always
        // takes the gallery branch, 100 with a Uri does too, and 100 without one falls to the
        // camera branch.
        Log.d(TAG, "onActivityResult: " + resultCode + "resultCode:" + resultCode);
        // Cancelled or empty results send nothing to JS. Each branch answers savedImgPath with
        // either tooBig or path, never both.
        // openBoth's chooser answers under 100: a picked image comes with its Uri, a photo without.
        if (requestCode == OPEN_GALLERY_CODE || requestCode == 100 && data != null && data.getData() != null) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // An IOException from decoding, or a JSONException, is rethrown as
                // RuntimeException instead of being reported to JS.
                try {
                    if(isBigThen10Mb(getContext(),data.getData())){
                        JSONObject res = new JSONObject();
                        res.put("tooBig",true);
                        CySdk.native2Js("savedImgPath",0,res);
                    } else {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
                        // 保存图片到本地
                        String path = saveToLocal(bitmap,"uploadFile.jpg");
                        JSONObject res = new JSONObject();
                        res.put("path",path);
                        CySdk.native2Js("savedImgPath",0,res);
                    }
                } catch (IOException | JSONException e ) {
                    throw new RuntimeException(e);
                }
            }
        } else if(requestCode == OPEN_CAMERA_CODE || requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Falls back to the string saved by openCamera or openBoth.
                    if (photoUri == null) {
                        photoUri = Uri.parse(getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("photoUri", ""));
                    }
                    // 拍照成功，图片已保存到你指定的 URI 中
                    Log.d("拍照成功，图片 Uri:", photoUri.toString());

                    if(isBigThen10Mb(getContext(),photoUri)){
                        JSONObject res = new JSONObject();
                        res.put("tooBig",true);
                        CySdk.native2Js("savedImgPath",0,res);
                    } else {
                        InputStream inputStream = getContext().getContentResolver().openInputStream(photoUri);
                        // decodeStream returns null for data it cannot decode, and saveToLocal
                        // then yields an empty path.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // 保存图片到本地
                        String path = saveToLocal(bitmap,"uploadFile.jpg");
                        JSONObject res = new JSONObject();
                        res.put("path",path);
                        CySdk.native2Js("savedImgPath",0,res);
                    }
                } catch (JSONException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionResult: " + Arrays.toString(permissions)+ "results:" + Arrays.toString(grantResults));
        // permission tells JS which picker this was. For any other request code it stays 0 with
        // result false, and that result is still sent.
        int  permission = 0;
        boolean result = false;
        if(requestCode == GET_CAMERA_PERMISSION_CODE) {
            permission = OPEN_CAMERA;
            // Only the first result is read, since each request asks for one permission. An empty
            // array, as from a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
                result = true;
            } else {
                Toast.makeText(getContext(), "请同意权限后重试", Toast.LENGTH_LONG).show();
                Log.d(TAG,"拒绝权限");
            }
        } else if( requestCode == GET_STORAGE_PERMISSION_CODE ) {
            permission = OPEN_GALLERY;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
                result = true;
            } else {
                Toast.makeText(getContext(), "请同意权限后重试", Toast.LENGTH_LONG).show();
                Log.d(TAG,"拒绝权限");
            }
        }
        try {
            JSONObject data = new JSONObject();
            data.put("permission",permission);
            data.put("result",result);
            CySdk.native2Js("getPermissionResult",0,data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
