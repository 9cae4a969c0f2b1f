/*
 * Uploads local files to Alibaba OSS and produces signed download links, driven from Flutter over
 * a method channel. Each call carries its own bucket, endpoint and STS credentials, so every
 * request builds a fresh OSSClient and nothing is shared between calls. The two upload paths run
 * asynchronously and answer through the handler with a JSON string: status 1 with a signed URL, or
 * status 0 with an error message. The preview path signs a URL synchronously and returns it bare.
 * Image and file uploads differ only in that the image path logs progress.
 */
package cn.dorvazo.chuxing.plugin

import android.content.Context
import android.net.Uri
import android.util.Log
import cn.dorvazo.chuxing.MPPlugin
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File

/**
 * 用于实现阿里oss的上传功能
 * 目前包含上传图片，上传文件，获取预览图片的链接
 */
class AliOSSPlugin(
        messenger: BinaryMessenger,
        private val context: Context,
        private val handler: MPPlugin.MyHandler?
) : MethodChannel.MethodCallHandler {

    init {
        MethodChannel(messenger, CHANNEL_NAME).also { it.setMethodCallHandler(this) }
    }

    /**
     * Argument keys are read with hard String casts, so a missing key makes the cast throw before
     * any OSS work starts; a null arguments map skips the branch entirely.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val arguments: HashMap<String, String>? = call.arguments<HashMap<String, String>?>()
        when(call.method) {
            METHOD_UPLOAD_IMAGE -> {
                arguments?.also {
                    val bucketName = it["bucketName"] as String
                    val endPoint = it["endPoint"] as String
                    val key = it["key"] as String
                    val path = it["path"] as String
                    val accessKeyId = it["accessKeyId"] as String
                    // The secret is taken from the "secretKeyId" key, so the Flutter side must
                    // send it under that name.
                    val accessKeySecret = it["secretKeyId"] as String
                    val securityToken = it["securityToken"] as String

                    uploadImage(key, path, bucketName,
                                endPoint, accessKeyId, accessKeySecret, securityToken, result)
                }
            }
            METHOD_UPLOAD_FILE -> {
                arguments?.also {
                    val bucketName = it["bucketName"] as String
                    val endPoint = it["endPoint"] as String
                    val key = it["key"] as String
                    val path = it["path"] as String
                    val accessKeyId = it["accessKeyId"] as String
                    val accessKeySecret = it["secretKeyId"] as String
                    val securityToken = it["securityToken"] as String

                    uploadFile(key, path, bucketName,
                                endPoint, accessKeyId, accessKeySecret, securityToken, result)
                }
            }
            METHOD_GET_PREVIEW_URL -> {
                arguments?.also {
                    val bucketName = it["bucketName"] as String
                    val endPoint = it["endPoint"] as String
                    val key = it["key"] as String
                    val accessKeyId = it["accessKeyId"] as String
                    val accessKeySecret = it["secretKeyId"] as String
                    val securityToken = it["securityToken"] as String

                    getPreviewUrl(key, bucketName,
                                endPoint, accessKeyId, accessKeySecret, securityToken, result)
                }
            }
        }
    }

    /**
     * 上传文件
     *
     * @param key oss文件路径
     * @param path 待上传的文件路劲
     * @param bucket oss的bucket
     * @param endPoint oss的地址
     * @param accessKeyId sts token中的accessKeyId
     * @param secretKeyId sts token中的secretKeyId
     * @param securityToken oss sts token
     */
    private fun uploadFile(key: String, path: String,
                            bucket: String, endPoint: String,
                            accessKeyId: String, secretKeyId: String, securityToken: String,
                            returnRes: MethodChannel.Result
    ) {
        // The credentials are the temporary STS triple sent by the caller, and the client built
        // from them serves this one upload.
        val provider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        val conf: ClientConfiguration = ClientConfiguration()
        // Timeouts are in milliseconds, so 15 * 1000 gives 15 seconds for both connecting and
        // reading; a failed request is retried up to two times.
        conf.connectionTimeout = 15 * 1000
        conf.socketTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        conf.maxErrorRetry = 2
        val oss: OSSClient = OSSClient(context, endPoint, provider, conf)
        val put = PutObjectRequest(bucket, key, Uri.fromFile(File(path)))

        // asyncPutObject returns at once, and the method channel reply is sent only from inside
        // this callback when the upload finishes or fails.
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Log.i("PutObject", "success:")
                //设置URL过期时间为1周
                val url = oss.presignConstrainedObjectURL(bucket, key, 7 * 24 * 60 * 60.toLong())
                Log.i("PutObject", "success:$url")
                // The reply is posted through the handler, which runs it on that handler's thread;
                // with a null handler no reply is sent at all.
                handler?.post {
                    // The signed URL is placed between quotes, giving a payload of the form
                    // {"status":1,"result":"<signed url>"}.
                    returnRes.success("""{"status":1,"result":"$url"}""")
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                Log.i("PutObject", "failed:")
                handler?.post {
                    // Only the service exception's raw message is reported. For a client-side
                    // failure serviceException is null, toString gives "null", and quote turns it
                    // into the JSON string "null". quote also escapes any quotes in a real
                    // message, so the payload stays valid JSON.
                    returnRes.success("""{"status":0,"result":${JSONObject.quote(serviceException?.rawMessage.toString())}}""")
                }
            }
        })
    }

    /**
     * 上传图片
     *
     * @param key oss文件路径
     * @param path 待上传的文件路劲
     * @param bucket oss的bucket
     * @param endPoint oss的地址
     * @param accessKeyId sts token中的accessKeyId
     * @param secretKeyId sts token中的secretKeyId
     * @param securityToken oss sts token
     */
    private fun uploadImage(key: String, path: String,
                            bucket: String, endPoint: String,
                            accessKeyId: String, secretKeyId: String, securityToken: String,
                            returnRes: MethodChannel.Result
    ) {
        val provider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        val conf: ClientConfiguration = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000
        conf.socketTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        conf.maxErrorRetry = 2
        val oss: OSSClient = OSSClient(context, endPoint, provider, conf)
        val put = PutObjectRequest(bucket, key, Uri.fromFile(File(path)))
        // The progress callback only logs byte counts; nothing is forwarded to Flutter, so the
        // Dart side sees just the final result.
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
        }
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Log.i("PutObject", "success:")
                //设置URL过期时间为1周
                val url = oss.presignConstrainedObjectURL(bucket, key, 7 * 24 * 60 * 60.toLong())
                Log.i("PutObject", "success:$url")
                handler?.post {
                    returnRes.success("""{"status":1,"result":"$url"}""")
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                Log.i("PutObject", "failed:")
                handler?.post {
                    returnRes.success("""{"status":0,"result":${JSONObject.quote(serviceException?.rawMessage.toString())}}""")
                }
            }
        })
    }

    /**
     * 图片预览
     *
     * @param key oss文件路径
     * @param bucket oss的bucket
     * @param endPoint oss的地址
     * @param accessKeyId sts token中的accessKeyId
     * @param secretKeyId sts token中的secretKeyId
     * @param securityToken oss sts token
     */
    private fun getPreviewUrl(key: String, bucket: String, endPoint: String, accessKeyId: String, secretKeyId: String, securityToken: String, returnRes: MethodChannel.Result) {
        // Unlike the uploads, this answers synchronously with the bare URL string rather than the
        // JSON status wrapper, and the client uses its default configuration.
        val provider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        val oss: OSSClient = OSSClient(context, endPoint, provider)
        // 30 * 60 gives 1800 seconds, so preview links expire after half an hour.
        val url = oss.presignConstrainedObjectURL(bucket, key, 30 * 60.toLong())
        returnRes.success(url)
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side; the constants below are the method
         * names dispatched in onMethodCall.
         */
        const val CHANNEL_NAME = "com.mputao.chuxing/alioss"

        /**
         * 上传照片
         */
        const val METHOD_UPLOAD_IMAGE = "uploadImage"

        /**
         * 上传文件
         */
        const val METHOD_UPLOAD_FILE = "uploadFile"

        /**
         * 预览图片
         */
        const val METHOD_GET_PREVIEW_URL = "getPreviewUrl"
    }

}
