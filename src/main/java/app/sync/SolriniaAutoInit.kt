package app.sync

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import catalog.AuthInterceptor
import catalog.StringsApi
import com.google.gson.GsonBuilder
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.models.DeltaResponse
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SolriniaAutoInit {

    /**
     * Set only after every init step completes, so a failed attempt can be retried by a later
     * call.
     */
    private var initialized = false

    /**
     * Initializes the SDK from the manifest meta-data unless it is already initialized
     */
    fun autoInitialize(context: Context) {
        // Also returns early when the SDK was initialized by other code, leaving this flag false.
        if (initialized || StringProvider.isInitialized()) {
            return
        }

        // Any failure, including a rejected API URL from buildApi, is only logged, so startup
        // never crashes here.
        try {
            // Read configuration from AndroidManifest
            val config = readManifestConfig(context)

            // Create API service with secure certificate pinning
            val api = if (config.apiUrl.isNotEmpty() && config.apiToken.isNotEmpty()) {
                // Both URL and token must be non-empty; the default URL alone is not enough
                // without a token.
                buildApi(config.apiUrl, config.apiToken)
            } else {
                Log.w("SolriniaSDK", "API URL or token not configured, running in offline mode")
                null
            }

            // Initialize SDK
            StringProvider.initialize(
                context = context,
                cacheSize = config.cacheSize,
                api = api
            )

            // Set default locale if specified
            if (config.defaultLocale.isNotEmpty()) {
                StringProvider.setLocale(config.defaultLocale)
            }

            initialized = true
            Log.d("SolriniaSDK", "Solrinia auto-initialized successfully")

        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Auto-initialization failed: ${e.message}", e)
        }
    }

    /**
     * Missing keys and read failures both yield the same defaults: the production URL, an empty
     * token and a cache size of 1000.
     */
    private fun readManifestConfig(context: Context): Config {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData = applicationInfo.metaData

            Config(
                apiUrl = metaData?.getString("com.solrinia.api_url") ?: "https://api.solrinia.com",
                apiToken = metaData?.getString("com.solrinia.api_token") ?: "",
                defaultLocale = metaData?.getString("com.solrinia.default_locale") ?: "",
                cacheSize = metaData?.getInt("com.solrinia.cache_size", 1000) ?: 1000,
                autoReplace = metaData?.getBoolean("com.solrinia.auto_replace", false) ?: false
            )
        } catch (e: Exception) {
            Log.w("SolriniaSDK", "Failed to read manifest config: ${e.message}")
            // Return default values
            Config(
                apiUrl = "https://api.solrinia.com",
                apiToken = "",
                defaultLocale = "",
                cacheSize = 1000,
                autoReplace = false
            )
        }
    }

    /**
     * Build Retrofit API client with secure SSL certificate pinning
     *
     * The URL must use HTTPS and its host must be in the allowlist. OkHttp is then
     * configured with certificate pinning and the platform's default trust manager.
     *
     * @param baseUrl The API base URL
     * @param apiToken The API authentication token
     * @return Configured StringsApi instance
     * @throws IllegalArgumentException if the URL is not HTTPS or its host is not allowed
     */
    private fun buildApi(baseUrl: String, apiToken: String): StringsApi {
        // Validate URL scheme and domain
        val validationError = if (!baseUrl.startsWith("https://")) {
            "HTTPS required for production API endpoints: $baseUrl"
        } else {
            // Hosts must match exactly, so subdomains, other casing and trailing dots are
            // rejected. Only api.solrinia.com is pinned below; the other hosts rely on ordinary
            // certificate validation.
            val allowedDomains = listOf(
                "api.solrinia.com",
                "staging-api.solrinia.com",
                "localhost",
                "10.0.2.2" // Android emulator localhost
            )
            val hostname = try {
                // Extract hostname from baseUrl
                val hostAndPort = baseUrl.split("://")[1].split("/")[0]
                hostAndPort.split(":")[0]
            } catch (e: Exception) {
                Log.e("SolriniaSDK", "Failed to extract domain from URL: $baseUrl", e)
                ""
            }
            if (hostname in allowedDomains) null else "Domain not in allowlist: $hostname"
        }
        if (validationError != null) {
            Log.e("SolriniaSDK", validationError)
            Log.e("SolriniaSDK", "Invalid or insecure API URL: $baseUrl")
            // Thrown only after logging, so the reason is visible even though the caller's catch
            // only logs the message.
            throw IllegalArgumentException("Invalid API URL: $baseUrl")
        }

        // Configure OkHttp client with security enhancements
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .apply {
                // SSL certificate pinning with a backup pin
                certificatePinner(CertificatePinner.Builder()
                    // Primary production certificate pin
                    .add("api.solrinia.com", "sha256/WWdcrQUDiTH0emFdtuW4Ww2GsOU+1kn30bnsvrPkLZs=")
                    // Backup pin
                    .add("api.solrinia.com", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=")
                    .build())

                // Enable certificate validation
                try {
                    val trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // A null KeyStore makes the factory use the platform's installed CA
                    // certificates.
                    trustManagerFactory.init(null as KeyStore?)
                    val trustManagers = trustManagerFactory.trustManagers
                    // OkHttp's sslSocketFactory overload needs the X509TrustManager paired with
                    // the factory, so anything other than a single one is refused.
                    if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                        throw IllegalStateException("Unexpected default trust managers: ${trustManagers.contentToString()}")
                    }
                    val trustManager = trustManagers[0] as X509TrustManager

                    val sslContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                    val socketFactory = sslContext.socketFactory

                    sslSocketFactory(socketFactory, trustManager)
                    Log.d("SolriniaSDK", "TLS configuration applied successfully")
                } catch (e: Exception) {
                    // On failure the builder keeps OkHttp's default TLS settings; the certificate
                    // pinner set above still applies.
                    Log.e("SolriniaSDK", "Failed to configure TLS: ${e.message}", e)
                }
            }
            .addInterceptor(AuthInterceptor(apiToken, null))
            .build()

        // Configure Gson
        val gson = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .disableHtmlEscaping() // Keep HTML characters unescaped
            .create()

        // Receives the plain Gson, which has no DeltaResponse adapter, so delegation cannot loop
        // back into this deserializer.
        val deltaDeserializer = DeltaResponseDeserializer(gson)
        val gsonWithDeserializer = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .disableHtmlEscaping() // Keep HTML characters unescaped
            .registerTypeAdapter(DeltaResponse::class.java, deltaDeserializer)
            .create()

        // Retrofit throws IllegalArgumentException unless baseUrl ends with "/", and that
        // exception reaches autoInitialize's catch.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gsonWithDeserializer))
            .build()
            .create(StringsApi::class.java)
    }
}
