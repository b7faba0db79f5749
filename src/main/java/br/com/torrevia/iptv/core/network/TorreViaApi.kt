/*
 * Declares the app's HTTP contract as a Retrofit interface. Each suspend function maps to one
 * server endpoint and returns a decoded response type. A few entry points take no credential:
 * login, startTrial, trialEligibility, appDeviceSwitch and requestPasswordRecovery. The rest take
 * the Authorization header value as a string argument. Form posts send flat fields, JSON endpoints
 * take an @Body object, and two multipart endpoints upload a frame part alongside text parts.
 */
package br.com.torrevia.iptv.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime. Each call suspends until the body is decoded,
 * and it throws instead of returning when the request fails, the status is not successful, or the
 * body can't be converted.
 */
interface TorreViaApi {
    /**
     * login, startTrial and appDeviceSwitch all return AppLoginResponse, so callers can handle the
     * three results the same way.
     */
    @FormUrlEncoded
    @POST("api/v1/app_login.php")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String
    ): AppLoginResponse

    @FormUrlEncoded
    @POST("api/v1/app_trial.php")
    suspend fun startTrial(
        @Field("device_id") deviceId: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String
    ): AppLoginResponse

    /**
     * Takes only the device ID and no Authorization header, so it can be queried without any
     * token.
     */
    @GET("api/v1/trial_eligibility.php")
    suspend fun trialEligibility(
        @Query("device_id") deviceId: String
    ): TrialEligibilityResponse

    /**
     * Retrofit places bearerToken into the Authorization header exactly as given. It must already
     * contain any scheme prefix the server expects, and this holds for every method here with this
     * parameter.
     */
    @GET("api/v1/app_state.php")
    suspend fun state(
        @Header("Authorization") bearerToken: String,
        @Query("known_hash") knownHash: String
    ): AppStateResponse

    @GET("api/v1/app_startup_banner.php")
    suspend fun startupBanner(
        @Header("Authorization") bearerToken: String
    ): StartupBannerResponse

    /**
     * limit defaults to 10 when a Kotlin caller omits it, and it is still sent as a query
     * parameter.
     */
    @GET("api/v1/search_popular.php")
    suspend fun searchPopular(
        @Header("Authorization") bearerToken: String,
        @Query("limit") limit: Int = 10
    ): SearchPopularResponse

    @GET("api/v1/actor_movies.php")
    suspend fun actorMovies(
        @Header("Authorization") bearerToken: String,
        @Query("person_id") personId: Int
    ): ActorMoviesResponse

    /**
     * Carries only the challenge string rather than an Authorization header, along with the device
     * ID to remove.
     */
    @FormUrlEncoded
    @POST("api/v1/app_device_switch.php")
    suspend fun appDeviceSwitch(
        @Field("challenge") challenge: String,
        @Field("remove_device_id") removeDeviceId: String
    ): AppLoginResponse

    /**
     * Fields with defaults are still sent when a caller omits them, because Retrofit skips only
     * null field values. Without location data, location_consent goes out as "0" and the other
     * location fields go out as empty strings.
     */
    @FormUrlEncoded
    @POST("api/v1/app_heartbeat.php")
    suspend fun heartbeat(
        @Header("Authorization") bearerToken: String,
        @Field("screen") screen: String,
        @Field("content_type") contentType: String,
        @Field("content_title") contentTitle: String,
        @Field("player_state") playerState: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String,
        @Field("network_type") networkType: String,
        @Field("location_consent") locationConsent: String = "0",
        @Field("public_ip") publicIp: String = "",
        @Field("city") city: String = "",
        @Field("region") region: String = "",
        @Field("country") country: String = "",
        @Field("country_code") countryCode: String = "",
        @Field("latitude") latitude: String = "",
        @Field("longitude") longitude: String = "",
        @Field("timezone") timezone: String = "",
        @Field("isp") isp: String = "",
        @Field("org") org: String = "",
        @Field("asn") asn: String = ""
    ): SimpleApiResponse

    /**
     * eventsJson must already be serialized JSON. It travels as a single form field, so the caller
     * encodes the batch, not Retrofit's converter.
     */
    @FormUrlEncoded
    @POST("api/v1/telemetry_event.php")
    suspend fun telemetryEvents(
        @Header("Authorization") bearerToken: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("events_json") eventsJson: String
    ): SimpleApiResponse

    @FormUrlEncoded
    @POST("api/v1/app_password_recovery.php")
    suspend fun requestPasswordRecovery(
        @Field("email") email: String
    ): SimpleApiResponse

    /**
     * appUpdateCheck and appUpdateEvent post to the same path and differ by the action field,
     * which defaults to "check" or "event". Overriding action would send one method's fields under
     * the other action.
     */
    @FormUrlEncoded
    @POST("api/v1/app_update.php")
    suspend fun appUpdateCheck(
        @Header("Authorization") bearerToken: String,
        @Field("action") action: String = "check",
        @Field("current_version_code") currentVersionCode: Int,
        @Field("current_version_name") currentVersionName: String
    ): AppUpdateResponse

    @FormUrlEncoded
    @POST("api/v1/app_update.php")
    suspend fun appUpdateEvent(
        @Header("Authorization") bearerToken: String,
        @Field("action") action: String = "event",
        @Field("event") event: String,
        @Field("version_code") versionCode: Int,
        @Field("version_name") versionName: String,
        @Field("message") message: String = ""
    ): SimpleApiResponse

    @GET("api/v1/plans.php")
    suspend fun plans(
        @Header("Authorization") bearerToken: String
    ): PlansResponse

    @FormUrlEncoded
    @POST("api/v1/payment_create.php")
    suspend fun paymentCreate(
        @Header("Authorization") bearerToken: String,
        @Field("plan_id") planId: Int,
        @Field("accesses") accesses: String? = null,
        @Field("request_key") requestKey: String,
        @Field("device_slots") deviceSlots: String? = null
    ): PaymentCreateResponse

    /**
     * A POST with neither fields nor a body, so Retrofit sends an empty request body;
     * courtesyRenew works the same way.
     */
    @POST("api/v1/trial_signup.php")
    suspend fun trialSignup(
        @Header("Authorization") bearerToken: String
    ): TrialSignupResponse

    @GET("api/v1/payment_status.php")
    suspend fun paymentStatus(
        @Header("Authorization") bearerToken: String,
        @Query("payment_id") paymentId: Int
    ): PaymentStatusResponse

    @GET("api/v1/profile.php")
    suspend fun profile(
        @Header("Authorization") bearerToken: String
    ): ProfileResponse

    /**
     * Uses the same path as profile but is posted as a form. Any argument passed as null is
     * dropped from the form rather than sent empty, so the request carries only the fields given.
     */
    @FormUrlEncoded
    @POST("api/v1/profile.php")
    suspend fun updateProfile(
        @Header("Authorization") bearerToken: String,
        @Field("customer_name") name: String?,
        @Field("billing_email") email: String?,
        @Field("billing_phone") phone: String?,
        @Field("billing_cpf") document: String?,
        @Field("current_password") password: String?
    ): ProfileResponse

    @GET("api/v1/account.php")
    suspend fun account(
        @Header("Authorization") bearerToken: String
    ): AccountResponse

    @FormUrlEncoded
    @POST("api/v1/portal_link.php")
    suspend fun portalLink(
        @Header("Authorization") bearerToken: String,
        @Field("destination") destination: String
    ): PortalLinkResponse

    @GET("api/v1/referrals_summary.php")
    suspend fun referralsSummary(
        @Header("Authorization") bearerToken: String
    ): ReferralSummaryResponse

    @GET("api/v1/referrals_network.php")
    suspend fun referralsNetwork(
        @Header("Authorization") bearerToken: String,
        @Query("limit") limit: Int = 60
    ): ReferralNetworkResponse

    @POST("api/v1/courtesy_renew.php")
    suspend fun courtesyRenew(
        @Header("Authorization") bearerToken: String
    ): CourtesyRenewResponse

    @POST("api/v1/movie_extras.php")
    suspend fun movieExtras(
        @Header("Authorization") bearerToken: String,
        @Body item: MetadataLookupItem
    ): MovieExtrasResponse

    @POST("api/v1/media_metadata.php")
    suspend fun mediaMetadata(
        @Header("Authorization") bearerToken: String,
        @Body request: MetadataBatchRequest
    ): MetadataBatchResponse

    /**
     * Football endpoints use the api/football prefix instead of api/v1, both resolved against the
     * same base URL.
     */
    @GET("api/football/snapshot.php")
    suspend fun footballSnapshot(
        @Header("Authorization") bearerToken: String
    ): FootballSnapshotResponse

    @GET("api/football/today.php")
    suspend fun footballToday(
        @Header("Authorization") bearerToken: String
    ): FootballFeedResponse

    @GET("api/football/bootstrap.php")
    suspend fun footballBootstrap(
        @Header("Authorization") bearerToken: String
    ): FootballHomeResponse

    /**
     * A value that changes between calls, such as a timestamp, gives each request a distinct URL.
     * An HTTP cache keyed on the URL then cannot answer with an earlier response.
     */
    @GET("api/football/match_channel.php")
    suspend fun footballMatchChannel(
        @Header("Authorization") bearerToken: String,
        @Query("match_id") fixtureId: String,
        @Query("_ts") cacheBust: Long
    ): FootballMatchChannelResponse

    /**
     * Today, tomorrow and live all decode into FootballFeedResponse, so callers can treat the
     * three feeds alike.
     */
    @GET("api/football/tomorrow.php")
    suspend fun footballTomorrow(
        @Header("Authorization") bearerToken: String
    ): FootballFeedResponse

    @GET("api/football/live.php")
    suspend fun footballLive(
        @Header("Authorization") bearerToken: String
    ): FootballFeedResponse

    @GET("api/football/date.php")
    suspend fun footballDay(
        @Header("Authorization") bearerToken: String,
        @Query("date") date: String
    ): FootballDayResponse

    @GET("api/football/competitions.php")
    suspend fun footballCompetitions(
        @Header("Authorization") bearerToken: String
    ): FootballCompetitionsResponse

    @GET("api/football/detail.php")
    suspend fun footballMatchDetail(
        @Header("Authorization") bearerToken: String,
        @Query("match_id") fixtureId: String,
        @Query("section") section: String = "details"
    ): FootballMatchDetailResponse

    @GET("api/football/standings.php")
    suspend fun footballStandings(
        @Header("Authorization") bearerToken: String,
        @Query("competition_id") competitionId: Int
    ): FootballStandingsResponse

    /**
     * Returns the same FootballCalendarResponse as footballSchedule, which differs only by
     * omitting competition_id.
     */
    @GET("api/football/calendar.php")
    suspend fun footballCalendar(
        @Header("Authorization") bearerToken: String,
        @Query("competition_id") competitionId: Int,
        @Query("month") month: String
    ): FootballCalendarResponse

    @GET("api/football/schedule.php")
    suspend fun footballSchedule(
        @Header("Authorization") bearerToken: String,
        @Query("month") month: String
    ): FootballCalendarResponse

    @Multipart
    @POST("api/v1/resume_frame.php")
    suspend fun uploadResumeFrame(
        @Header("Authorization") bearer: String,
        @Part("content_type") type: RequestBody,
        @Part("content_id") id: RequestBody,
        @Part("position_ms") position: RequestBody,
        @Part("captured_at") captured: RequestBody,
        @Part frame: MultipartBody.Part
    ): ResumeFrameResponse

    @POST("api/v1/seek_preview.php")
    suspend fun seekPreview(
        @Header("Authorization") bearerToken: String,
        @Body request: SeekPreviewRequest
    ): SeekPreviewResponse

    @POST("api/v1/distributed_preview_claim.php")
    suspend fun distributedPreviewClaim(
        @Header("Authorization") bearerToken: String,
        @Body request: DistributedPreviewClaimRequest
    ): DistributedPreviewClaimResponse

    /**
     * Sends the lease token as a text part together with one frame part, in the same multipart
     * layout as uploadResumeFrame.
     */
    @Multipart
    @POST("api/v1/distributed_preview_upload.php")
    suspend fun distributedPreviewUpload(
        @Header("Authorization") bearerToken: String,
        @Part("lease_token") leaseToken: RequestBody,
        @Part frame: MultipartBody.Part
    ): DistributedPreviewUploadResponse
}
