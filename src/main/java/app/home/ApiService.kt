/*
 * Declares the app's HTTP endpoints as suspending Retrofit calls and builds the client behind
 * them. Each request passes through OkHttp, where a body-logging interceptor runs first and a
 * header interceptor then decorates the request via SdkConfig before it is sent. Gson parses the
 * JSON responses into the declared result types, and relative paths resolve under the base URL
 * chosen in create.
 */
package app.home

import com.sysato.comic.binder.app.NewUserRecommendResult
import com.sysato.comic.category.model.CategoryFragmentResult
import com.sysato.comic.category.model.CategoryResult
import com.sysato.comic.home.model.ApiHomeResult
import com.sysato.comic.home.model.ApiIndexCategoryChangeResult
import com.sysato.comic.layouts.dialog.filter.FilterResult
import com.sysato.comic.layouts.dialog.interest.ApiHomeInterestsResult
import com.sysato.comic.layouts.dialog.interest.ApiUploadInterestsResult
import com.sysato.comic.search.model.SearchHotWordResult
import com.sysato.comic.search.model.SearchMoreResult
import com.sysato.comic.search.model.SearchRecommendResult
import com.sysato.comic.search.model.SearchResult
import com.sysato.comic.search.model.SearchWordAssociationResult

import app.util.log.Logger

import app.context.SdkConfig
import com.bravovio.web.HostTable

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * for retrofit
 */
interface ApiService {
    @GET("search/searchByKeyWords")
    suspend fun searchByKeyword(@Query("text") word: String): SearchResult

    @GET("search/searchByKeyWordsAndType")
    suspend fun searchByKeywordAndType( @Query("text") word: String,
                                        @Query("type") type: Int,
                                        @Query("page") page: Int): SearchMoreResult

    @GET("special/getTags")
    suspend fun getTags(@Query("category_id") category_id: Int, @Query("sex_tag") sex_tag: Int): CategoryFragmentResult

    @GET("cartoon/othersLike")
    suspend fun getOthersLike(@Query("type") type: Int, @Query("sex_tag") sex: Int): SearchRecommendResult

    @GET("home/interests")
    suspend fun getHomeInterests(): ApiHomeInterestsResult

    /**
     * bind defaults to 0, so callers that omit it still send bind=0 in the query.
     */
    @GET("home/uploadInterests")
    suspend fun uploadInterests(@Query("interests") interests: String, @Query("bind") bind: Int = 0): ApiUploadInterestsResult

    @GET("special/category")
    suspend fun getCategories(): CategoryResult

    @GET("home/index")
    suspend fun getHomeIndex(@Query("category_id") category_id: Int, @Query("sex_tag") sex_tag: Int): ApiHomeResult

    /**
     * The Kotlin parameter names differ from the query keys: categoryId goes out as type_id and
     * gender as sex_tag.
     */
    @GET("home/getIndexCategoryChangeNew")
    suspend fun getIndexCategoryChange(
        @Query("type_id") categoryId: Int, @Query("page") page: Int, @Query("sex_tag") gender: Int
    ): ApiIndexCategoryChangeResult

    @GET("search/getHotWords")
    suspend fun getHotWords(): SearchHotWordResult

    @GET("special/filters")
    suspend fun getFilters(@Query("category_id") category_id: Int): FilterResult

    @GET("search/autoComplete")
    suspend fun autoComplete(@Query("word") word: String): SearchWordAssociationResult

    /**
     * The titles NewUserRecommendActivity offers a new user, for the stored gender.
     */
    @GET("home/newUserRecommend")
    suspend fun getNewUserRecommend(@Query("sex_tag") sex_tag: Int): NewUserRecommendResult

    companion object ApiServiceHolder {
        /**
         * Each call builds a new OkHttpClient and Retrofit instance; the returned proxy is the
         * kind of ApiService that HomeRepository's constructor takes.
         */
        fun create(): ApiService {
            val logging = HttpLoggingInterceptor().apply {
                // BODY logs the headers and full request and response bodies of every call.
                level = HttpLoggingInterceptor.Level.BODY
            }

            // Interceptors run in the order they are added, so the logging interceptor sees the
            // request before HeaderInterceptor decorates it; the decorated form is logged
            // separately through Logger.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(HeaderInterceptor)
                .build()

            return Retrofit.Builder().apply {
                // Retrofit requires the base URL to end in "/". The relative endpoint paths above
                // resolve under api/. HostTable's override, when set, sends them to its host.
                baseUrl(HostTable.rewrite("https://api.service.example/api/"))
                client(okHttpClient)
                // Gson maps each JSON response body onto the declared return type; with suspend
                // functions, Retrofit throws on a non-2xx status instead of returning a body.
                addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            }.build().create(ApiService::class.java)
        }

        // Decorates every outgoing request and logs it before sending
        private object HeaderInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                // decorateRequest returns the request that is actually sent; also logs it and
                // passes the same object on, so the chain continues with the decorated copy.
                return chain.proceed(SdkConfig.decorateRequest(chain.request()).also(Logger::log))
            }
        }
    }
}
