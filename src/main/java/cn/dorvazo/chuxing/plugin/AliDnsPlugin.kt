/*
 * Answers Flutter DNS lookups over a method channel by asking the Alibaba DNS resolver for an IP
 * of a host and sending back a string. The constructor registers the handler and fetches the
 * resolver once. Both lookup methods then read the "host" argument and try the resolver. When
 * there is no answer or an exception, they fall back to the host name itself, so the caller still
 * receives a string it can use as an address.
 */
package cn.dorvazo.chuxing.plugin

import android.content.Context
import android.util.Log
import com.alibaba.pdns.DNSResolver
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AliDnsPlugin(
        private val context: Context,
        messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val TAG = AliDnsPlugin::class.java.simpleName

    /**
     * Filled once in init from DNSResolver.getInstance(); the safe calls below turn a null
     * resolver into the host-name fallback.
     */
    private var dnsResolver: DNSResolver? = null

    init {
        MethodChannel(messenger, CHANNEL_NAME).also { it.setMethodCallHandler(this) }
        dnsResolver = DNSResolver.getInstance()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val arguments: HashMap<String, String>? = call.arguments<HashMap<String, String>?>()

        when (call.method) {
            getIPV4ByHost -> getIPV4ByHost(call, result)
            getIpsByHostFromCache -> getIpsByHostFromCache(call, result)
        }
    }

    companion object {
        private const val CHANNEL_NAME = "cn.wuhumeipu.zhixing/alidns"

        private const val getIPV4ByHost = "getIPV4ByHost"
        private const val getIpsByHostFromCache = "getIpsByHostFromCache"

        private const val hostArgument = "host"
    }

    private fun getIPV4ByHost(methodCall: MethodCall, result: MethodChannel.Result) {
        if (!methodCall.hasArgument(hostArgument)) {
            return
        }
        try {
            val host: String? = methodCall.argument(hostArgument)
            val ipv4ByHost: String? = dnsResolver?.getIPV4ByHost(host)
            // When the resolver has no address, the host is echoed back: "api.example.com" in
            // gives "api.example.com" out.
            if (ipv4ByHost != null) {
                result.success(ipv4ByHost)
                Log.e(TAG, "getIPV4ByHost: ${ipv4ByHost}")
            } else {
                result.success(host)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any resolver exception also yields the raw host argument, reported as a success
            // rather than an error.
            result.success(methodCall.argument<Any>(hostArgument))
        }
    }

    private fun getIpsByHostFromCache(methodCall: MethodCall, result: MethodChannel.Result) {
        if (!methodCall.hasArgument(hostArgument)) {
            return
        }
        try {
            val host: String? = methodCall.argument(hostArgument)
            // Only the first cached address is returned; a null or empty array falls through to a
            // live IPv4 lookup and then to the host itself.
            val ipsByHostFromCache: Array<String>? = dnsResolver?.getIpsByHostFromCache(host, true)
            if (!ipsByHostFromCache.isNullOrEmpty()) {
                result.success(ipsByHostFromCache?.get(0))
                Log.e(TAG, "getIpsByHostFromCache: ${ipsByHostFromCache}" )
            } else {
                val ipv4ByHost: String? = dnsResolver?.getIPV4ByHost(host)
                if (ipv4ByHost != null) {
                    Log.e(TAG, "getIPV4ByHost: ${ipv4ByHost}")
                    result.success(ipv4ByHost)
                } else {
                    result.success(host)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // As in getIPV4ByHost, an exception anywhere in the chain answers with the raw host
            // argument.
            result.success(methodCall.argument<Any>(hostArgument))
        }

    }

}
