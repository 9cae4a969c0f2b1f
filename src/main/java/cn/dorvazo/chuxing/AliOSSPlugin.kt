/*
 * Connects a Flutter method channel to object-storage uploads and to signed-URL creation. Each
 * call carries its own temporary STS credentials, endpoint and bucket, so a new OSSClient is built
 * per call and no client state is kept between calls. Uploads run asynchronously, and their
 * completion callbacks reply through the shared main-looper handler with a JSON string: status 1
 * with a URL signed for seven days, or status 0 with the quoted service error message. A
 * preview-URL request replies at once with a plain URL signed for thirty minutes.
 */
package cn.dorvazo.chuxing

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File

/**
 * Building an instance registers it on the channel straight away. When handler is null, the upload
 * callbacks post nothing back to Dart.
 */
class AliOSSPlugin(messenger: BinaryMessenger, private val context: Context, private val handler: MPPlugin.MyHandler?) : MethodChannel.MethodCallHandler {

    init {
        MethodChannel(messenger, CHANNEL_NAME)
                .setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // If the arguments are not a map, param is null and every branch skips its work. Each
        // value is cast with "as String", so a missing or non-string entry throws before any
        // request is built. Method names not listed here get no reply.
        val param = call.arguments<HashMap<String, Any>>()
        when (call.method) {
            METHOD_UPLOAD_IMAGE   -> {
                param?.also {
                    uploadImage(it["key"] as String, it["path"] as String, it["bucketName"] as String, it["endPoint"] as String, it["accessKeyId"] as String, it["secretKeyId"] as String, it["securityToken"] as String, result)
                }
            }
            METHOD_UPLOAD_FILE -> {
                param?.also {
                    uploadFile(it["key"] as String, it["path"] as String, it["bucketName"] as String, it["endPoint"] as String, it["accessKeyId"] as String, it["secretKeyId"] as String, it["securityToken"] as String, result)
                }
            }
            METHOD_GET_PREVIEW_URL -> {
                param?.also {
                    getPreviewUrl(it["key"] as String, it["bucketName"] as String, it["endPoint"] as String, it["accessKeyId"] as String, it["secretKeyId"] as String, it["securityToken"] as String, result)
                }
            }

        }
    }

    /**
     * Follows the same steps as uploadImage but sets no progress callback.
     */
    private fun uploadFile(key: String, path: String, bucket: String, endPoint: String, accessKeyId: String, secretKeyId: String, securityToken: String, returnRes: MethodChannel.Result) {
        val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        val conf = ClientConfiguration().also {
            // Both timeouts are in milliseconds: 15 * 1000 = 15000, which is fifteen seconds.
            it.connectionTimeout = 15 * 1000 // 连接超时
            it.socketTimeout = 15 * 1000 // socket超时
            it.maxConcurrentRequest = 5 // 最大并发请求数
            it.maxErrorRetry = 2 // 失败后最大重试次数

        }
        val oss = OSSClient(context, endPoint, credentialProvider, conf)
        val put = PutObjectRequest(bucket, key, Uri.fromFile(File(path)))
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult?) {
                Log.i("PutObject", "success:")
                // The URL is signed for 7 * 24 * 3600 = 604800 seconds, which is seven days, and
                // it is built after the put succeeds.
                val url = oss.presignConstrainedObjectURL(bucket, key, 7 * 24 * 3600L)
                Log.i("PutObject", "success:" + url)
                // The SDK calls back off the main thread, and a Flutter Result must be answered on
                // the main thread, so the reply is posted through the main-looper handler. The URL
                // is placed between quotes as is.
                handler?.post { returnRes.success("{\"status\":1,\"result\":\"" + url + "\"}") }
            }

            override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                Log.i("PutObject", "failed:")
                // Only the service exception is reported. When the failure comes from the client
                // side, serviceException is null, toString() gives "null", and the result becomes
                // the quoted text "null".
                handler?.post { returnRes.success("{\"status\":0,\"result\":" + JSONObject.quote(serviceException?.rawMessage.toString()) + "}") }
            }
        })
    }

    private fun uploadImage(key: String, path: String, bucket: String, endPoint: String, accessKeyId: String, secretKeyId: String, securityToken: String, returnRes: MethodChannel.Result) {
        val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        val conf = ClientConfiguration().also {
            it.connectionTimeout = 15 * 1000 // 连接超时
            it.socketTimeout = 15 * 1000 // socket超时
            it.maxConcurrentRequest = 5 // 最大并发请求数
            it.maxErrorRetry = 2 // 失败后最大重试次数

        }
        val oss = OSSClient(context, endPoint, credentialProvider, conf)
        val put = PutObjectRequest(bucket, key, Uri.fromFile(File(path)))
        // Progress is only logged and is never sent to Dart. For example, currentSize 512 of
        // totalSize 2048 logs one line.
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize -> Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize") }
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult?) {
                Log.i("PutObject", "success:")
                val url = oss.presignConstrainedObjectURL(bucket, key, 7 * 24 * 3600L)
                Log.i("PutObject", "success:" + url)
                handler?.post { returnRes.success("{\"status\":1,\"result\":\"" + url + "\"}") }
            }

            override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                Log.i("PutObject", "failed:")
                handler?.post { returnRes.success("{\"status\":0,\"result\":" + JSONObject.quote(serviceException?.rawMessage.toString()) + "}") }
            }
        })
    }

    private fun getPreviewUrl(key: String, bucket: String, endPoint: String, accessKeyId: String, secretKeyId: String, securityToken: String, returnRes: MethodChannel.Result) {
        val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken)
        // This client has no ClientConfiguration, so it uses the SDK defaults instead of the
        // timeouts and retries set above.
        val oss = OSSClient(context, endPoint, credentialProvider)
        // Replies on the calling thread with the raw URL string rather than JSON. The URL is
        // signed for 30 * 60 = 1800 seconds.
        returnRes.success(oss.presignConstrainedObjectURL(bucket, key, 30 * 60L))
    }

    companion object {
        /**
         * The Dart side must use this exact channel name.
         */
        const val CHANNEL_NAME = "com.mputao.chuxing/alioss"

        const val METHOD_UPLOAD_IMAGE = "uploadImage"
        const val METHOD_UPLOAD_FILE = "uploadFile"
        const val METHOD_GET_PREVIEW_URL = "getPreviewUrl"
    }

}
