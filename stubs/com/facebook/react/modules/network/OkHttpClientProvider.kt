// Stand-in for React Native's OkHttpClientProvider (react-android is not served to this build): the
// builder that a factory starts from, and createClient(), which React Native's networking calls,
// giving the installed factory's client when one is set.
package com.facebook.react.modules.network

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
  private var factory: OkHttpClientFactory? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory?) {
    this.factory = factory
  }

  @JvmStatic
  fun createClientBuilder(context: Context): OkHttpClient.Builder =
    OkHttpClient.Builder().cache(Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024))

  @JvmStatic
  fun createClient(): OkHttpClient = factory?.createNewNetworkModuleClient() ?: OkHttpClient()
}
