/*
 * Uploads text as objects to Alibaba Cloud OSS. init reads the endpoint, credentials, bucket and
 * key prefix from JSON and builds an OSSClient with V4 signing and a fixed region. uploadContent
 * then writes a string under a key made from the prefix, filePath and fileName. Until init has
 * stored the four required fields, uploadContent only logs and returns. The client is rebuilt
 * lazily if it is still missing at upload time.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.signer.SignVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OSSManager {
    private static final String TAG = "OSSManager";
    private static OSSManager sInstance;

    // OSS客户端实例
    private OSSClient ossClient = null;
    // OSS配置参数
    private String mEndpoint = null;
    private String mAccessKeyId = null;
    private String mAccessKeySecret = null;
    private String mBucketName = null;
    private String mObjectKeyPrefix = null;
    /**
     * V4 signing needs a region, and this fixed value is applied to every client built here.
     */
    private String region = "cn-beijing";


    /**
     * Stored by init and passed to the OSSClient constructor.
     */
    private Context mContext = null;

    private OSSManager() {}

    public static OSSManager getInstance() {
        if (sInstance == null) {
            synchronized (OSSManager.class) {
                if (sInstance == null) {
                    sInstance = new OSSManager();
                }
            }
        }
        return sInstance;
    }


    /**
     * 初始化OSS客户端
     */
    private void initOSSClient() {
        // 创建凭证对象
        OSSPlainTextAKSKCredentialProvider credentialsProvider =
                new OSSPlainTextAKSKCredentialProvider(mAccessKeyId, mAccessKeySecret);

        // The signing version must be set on the configuration before the client is constructed.
        // The region is set on the client afterwards.
        ClientConfiguration conf = new ClientConfiguration();

        // 设置签名版本为V4
        conf.setSignVersion(SignVersion.V4);
        // 创建OSS客户端
        ossClient = new OSSClient(mContext, mEndpoint, credentialsProvider, conf);
        // 设置Region
        ossClient.setRegion(region);

    }

    /**
     * 初始化OSS配置
     */
    public void init(Context context, JSONObject configObject) {
        try {
            // Keys are read in order, and the first missing one aborts init. Fields read before it
            // keep their new values, and the client is not rebuilt. objectKeyPrefix is required
            // here, although uploadContent accepts a null prefix.
            mEndpoint = configObject.getString("endpoint");
            mAccessKeyId = configObject.getString("accessKeyId");
            mAccessKeySecret = configObject.getString("accessKeySecret");
            mBucketName = configObject.getString("bucketName");
            mObjectKeyPrefix = configObject.getString("objectKeyPrefix");
            Log.i(TAG, "OSSManager initialized");
            mContext = context;
            initOSSClient();

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage(), e);
        }
    }


    /**
     * 上传内容到OSS文件，文件名为空时使用时间戳生成文件名
     * @param content 要上传的内容
     * @param fileName 文件名
     * @param filePath 文件路径，拼接在对象键前缀之后
     */
    public void uploadContent(String content, String fileName, String filePath) {
            // The prefix is not checked here; a null or empty prefix makes fileName the whole key.
            if (mEndpoint == null || mAccessKeyId == null ||
                    mAccessKeySecret == null || mBucketName == null) {
                Log.e(TAG, "OSS config not set"+" endpoint"+mEndpoint+" accessKeyId"+mAccessKeyId+" accessKeySecret"+(mAccessKeySecret == null ? "null" : "***")+" bucketName"+mBucketName);
                return;
            }
            // content must be non-null, and text made only of whitespace is rejected.
            if (content.trim().isEmpty()) {
                Log.e(TAG, "OSS content is null/empty");
                return;
            }

            try {
                // 检查OSS客户端是否已初始化
                if (ossClient == null) {
                    // This builds the client from the stored fields when init set them but no
                    // client exists yet.
                    initOSSClient();
                }

                // 获取当前时间戳
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                
                // 完善文件名
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "log_" + timestamp + ".log";
                }
                
                // 构造对象键
                String objectKey;
                // Example: prefix "app/", filePath "crash", file "a.log" gives "app/crash/a.log". No
                // slash is added after the prefix. An empty filePath gives "app//a.log".
                if (mObjectKeyPrefix != null && !mObjectKeyPrefix.isEmpty()) {
                    if (filePath != null && !filePath.isEmpty()) {
                        objectKey = mObjectKeyPrefix + filePath + "/" + fileName;
                    } else {
                        objectKey = mObjectKeyPrefix+"/" + fileName;
                    }
                } else {
                    // Without a prefix, filePath is ignored.
                    objectKey = fileName;
                }


                // 上传内容
                PutObjectRequest putRequest = new PutObjectRequest(mBucketName, objectKey, content.getBytes());
                // This put is synchronous and blocks the calling thread, which is the executor
                // thread when called from LogManager. The bytes use the default charset.
                PutObjectResult putResult = ossClient.putObject(putRequest);

                // 打印结果。
                Log.d(TAG, "PutObject UploadSuccess");
                // ETag and request id are logged only on success.
                Log.d(TAG, "ETag"+ putResult.getETag());
                Log.d(TAG, "RequestId"+ putResult.getRequestId());
            } catch (ServiceException e) {
                // 服务异常。
                Log.e("RequestId" , e.getRequestId());
                // Service errors are logged under tags named after each field rather than TAG.
                // Neither catch rethrows, so callers cannot tell a failed upload from a successful
                // one.
                Log.e("ErrorCode" , e.getErrorCode());
                Log.e("RawMessage" , e.getRawMessage());
            } catch (ClientException e) {
                // 本地异常。
                Log.e(TAG, "OSS client error: " + e.getMessage(), e);
            }
    }
}
