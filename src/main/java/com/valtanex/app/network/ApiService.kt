/*
 * Declares the Retrofit contract for the app's backend. Each method maps one HTTP endpoint to a
 * Call, and nothing runs until the caller enqueues or executes that Call. Paths without a scheme
 * resolve against the base URL of the Retrofit instance that builds this interface. Methods taking
 * @Url use the full address the caller passes instead. Most replies come wrapped in BaseResponse
 * with a typed data payload. Some endpoints are declared twice with different argument or return
 * shapes, so a caller picks the parsed form it needs.
 */
package com.valtanex.app.network

import com.valtanex.app.OrderResponse
import com.valtanex.app.network.model.ActivateCodeActivateRequest
import com.valtanex.app.network.model.ActivateCodeProcessData
import com.valtanex.app.network.model.ActivateCodeRecord
import com.valtanex.app.network.model.ActivateCodeRecordPageData
import com.valtanex.app.network.model.ActivateCodeRenewRequest
import com.valtanex.app.network.model.ActivateInfo
import com.valtanex.app.network.model.ActivateSlide
import com.valtanex.app.network.model.AnnouncementConfigResponse
import com.valtanex.app.network.model.AuthAuthorizeData
import com.valtanex.app.network.model.AuthAuthorizeRequest
import com.valtanex.app.network.model.AuthCancelRequest
import com.valtanex.app.network.model.AuthExtendData
import com.valtanex.app.network.model.AuthExtendRequest
import com.valtanex.app.network.model.AuthRecordsData
import com.valtanex.app.network.model.AuthRecordsRequest
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BatchOperationRequest
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.CloudFileListData
import com.valtanex.app.network.model.CloudFileLog
import com.valtanex.app.network.model.CloudStorageConfigResponse
import com.valtanex.app.network.model.ConsumptionRecordRequest
import com.valtanex.app.network.model.ConsumptionRecordResponse
import com.valtanex.app.network.model.CustomerServicePendingRequestData
import com.valtanex.app.network.model.CustomerServiceRequestResponse
import com.valtanex.app.network.model.DeviceAppListRequest
import com.valtanex.app.network.model.DeviceAppOperateRequest
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.FileValidationRequest
import com.valtanex.app.network.model.FlexibleBaseResponse
import com.valtanex.app.network.model.InspectPhoneData
import com.valtanex.app.network.model.LoginRequest
import com.valtanex.app.network.model.LoginResponse
import com.valtanex.app.network.model.NewUserFreeTrialClaimData
import com.valtanex.app.network.model.NewUserFreeTrialClaimRequest
import com.valtanex.app.network.model.NewUserFreeTrialInfoData
import com.valtanex.app.network.model.NodeService
import com.valtanex.app.network.model.OrderRecordItem
import com.valtanex.app.network.model.OrderSubmitRequest
import com.valtanex.app.network.model.PackageChangeConfirmRequest
import com.valtanex.app.network.model.PackageChangePreviewRequest
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.RenewRequest
import com.valtanex.app.network.model.ResetPasswordRequest
import com.valtanex.app.network.model.SessionRequest
import com.valtanex.app.network.model.SessionResponse
import com.valtanex.app.network.model.SwapConfirmData
import com.valtanex.app.network.model.SwapConfirmRequest
import com.valtanex.app.network.model.SwapPreviewData
import com.valtanex.app.network.model.SwapPreviewRequest
import com.valtanex.app.network.model.SwapRecordsData
import com.valtanex.app.network.model.SwapRecordsRequest
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest
import com.valtanex.app.network.model.TrafficStatsRequest
import com.valtanex.app.network.model.TransferCancelRequest
import com.valtanex.app.network.model.TransferConfirmData
import com.valtanex.app.network.model.TransferConfirmRequest
import com.valtanex.app.network.model.TransferInitiateData
import com.valtanex.app.network.model.TransferInitiateRequest
import com.valtanex.app.network.model.TransferRecordsData
import com.valtanex.app.network.model.TransferRecordsRequest
import com.valtanex.app.network.model.TransferValidateRequest
import com.valtanex.app.network.model.UCouponClaimData
import com.valtanex.app.network.model.UCouponClaimRequest
import com.valtanex.app.network.model.UCouponListData
import com.valtanex.app.network.model.UCouponListRequest
import com.valtanex.app.network.model.UpdateConfigResponse
import com.valtanex.app.network.model.UpdateDeviceNickNameRequest
import com.valtanex.app.network.model.UpdateGroupRequest
import com.valtanex.app.network.model.UpdateUserData
import com.valtanex.app.network.model.UpdateUserRequest
import com.valtanex.app.network.model.UploadAvatarData
import com.valtanex.app.network.model.UserInfo

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    /**
     * Hits the same path and body as register below, but parses the reply as FlexibleBaseResponse
     * rather than a BaseResponse whose data is read into LoginResponse.
     */
    @POST("api/clientUser/register")
    fun registerFlexible(@Body request: LoginRequest): Call<FlexibleBaseResponse>

    @POST("api/clientUser/register")
    fun register(@Body request: LoginRequest): Call<BaseResponse<LoginResponse>>

    /**
     * The phone number travels in the query string, which Retrofit URL-encodes. inspectPhone
     * further down declares an identical request.
     */
    @GET("api/clientUser/inspectPhone")
    fun checkPhoneExists(@Query("phone") phone: String): Call<BaseResponse<InspectPhoneData>>

    /** 更新用户资料 */
    @POST("api/app/clientUser/update")
    fun updateUser(@Body request: UpdateUserRequest): Call<BaseResponse<UpdateUserData>>

    /** 上传头像：`multipart/form-data` */
    @Multipart
    @POST("api/app/clientUser/uploadAvatar")
    fun uploadAvatar(@Part avatarFile: MultipartBody.Part): Call<BaseResponse<UploadAvatarData>>

    /** 文件上传前校验 */
    @Headers("Content-Type: application/json")
    @POST("api/app/clientUser/validate_file_upload")
    fun validateFileUpload(@Body request: FileValidationRequest): Call<BaseResponse<Any>>

    /**
     * user_id is always sent. sort_by and sort are omitted when null, so a call with only userId
     * sends neither.
     */
    @GET("api/app/rent/allPhone")
    fun getAllPhones(
        @Query("user_id") userId: Int,
        @Query("sort_by") sortBy: String? = null,
        @Query("sort") sort: String? = null
    ): Call<BaseResponse<DeviceListResponse>>

    /**
     * Takes no parameters, and the whole list comes back as the data of a single BaseResponse.
     */
    @GET("api/app/activate/all")
    fun getActivateList(): Call<BaseResponse<List<ActivateInfo>>>

    @GET("api/app/activateSlide/all")
    fun getActivateSlides(): Call<BaseResponse<List<ActivateSlide>>>

    /** 授权码兑换：`user_id` + `activate_code`（`tag_side` 默认 1） */
    @POST("api/app/activateCode/activate")
    fun activateCode(
        @Query("user_id") userId: Int,
        @Query("activate_code") activateCode: String,
        @Query("tag_side") tagSide: Int = 1
    ): Call<BaseResponse<Any>>

    /** 授权码兑换（JSON Body） */
    @Headers("Content-Type: application/json")
    @POST("api/app/activateCode/activate")
    fun activateCodeExchange(@Body request: ActivateCodeActivateRequest): Call<BaseResponse<ActivateCodeProcessData>>

    /** 兑换码续费（JSON Body） */
    @Headers("Content-Type: application/json")
    @POST("api/app/activateCode/renew")
    fun renewCodeExchange(@Body request: ActivateCodeRenewRequest): Call<BaseResponse<ActivateCodeProcessData>>

    /**
     * The reply is parsed straight into OrderResponse, without the BaseResponse wrapper most
     * endpoints here use.
     */
    @POST("api/app/rent/RenewRentPhone")
    fun renewRentPhone(@Body request: RenewRequest): Call<OrderResponse>

    /** 兑换码续费：自定义 URL + 原始 Body */
    @Headers("Content-Type: application/json")
    @POST
    fun renewCodeWithBody(
        @Url url: String,
        @Body body: RequestBody
    ): Call<BaseResponse<Any>>

    /**
     * The caller supplies both the absolute URL and an already-serialized RequestBody. Retrofit
     * applies the declared Content-Type to that body in place of any media type the body carries.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun activateCodeWithBody(
        @Url url: String,
        @Body body: RequestBody
    ): Call<BaseResponse<Any>>

    /**
     * group_name and user_id go in the query string even though this is a POST, so the request
     * body is empty. user_id is a String here, while most other endpoints take it as Int.
     */
    @POST("api/app/group/add")
    fun addGroup(
        @Query("group_name") groupName: String,
        @Query("user_id") userId: String
    ): Call<BaseResponse<Any>>

    /** 检查更新：`/api/config/2` */
    @GET("api/config/2")
    fun checkForUpdate(): Call<BaseResponse<UpdateConfigResponse>>

    /**
     * Unlike addGroup, this sends its fields as a serialized UpdateGroupRequest body with PUT.
     */
    @PUT("api/app/group/update")
    fun updateGroup(@Body request: UpdateGroupRequest): Call<BaseResponse<Any>>

    /**
     * Both ids are passed as Strings in the query string of a DELETE, with no body.
     */
    @DELETE("api/app/group/del")
    fun deleteGroup(
        @Query("user_id") userId: String,
        @Query("group_id") groupId: String
    ): Call<BaseResponse<Any>>

    /**
     * group_id, limit, sort and user_id are always sent. Only sort_by may be null, and then it is
     * omitted.
     */
    @GET("api/app/group/get")
    fun getGroupDevices(
        @Query("group_id") groupId: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
        @Query("user_id") userId: Int,
        @Query("sort_by") sortBy: String? = null
    ): Call<BaseResponse<List<DeviceInfo>>>

    /**
     * The numeric config paths, 1 here and 2 and 5 elsewhere, are fixed strings, and each is
     * parsed into a different response type.
     */
    @GET("api/config/1")
    fun getAnnouncementConfig(): Call<BaseResponse<AnnouncementConfigResponse>>

    /**
     * A Kotlin call with no argument sends a SystemSettingListRequest built by its default
     * constructor.
     */
    @POST("api/app/systemSetting/list")
    fun getSystemSettingList(
        @Body request: SystemSettingListRequest = SystemSettingListRequest()
    ): Call<BaseResponse<SystemSettingListData>>

    /**
     * The reply is parsed directly into ConsumptionRecordResponse rather than a BaseResponse
     * wrapper.
     */
    @POST("api/clientUser/userOrder")
    fun getUserConsumptionRecords(@Body request: ConsumptionRecordRequest): Call<ConsumptionRecordResponse>

    /**
     * Reuses ConsumptionRecordRequest as the body for the activation-code records path, and
     * returns the reply as FlexibleBaseResponse.
     */
    @POST("api/app/activateCode/records")
    fun getActivateCodeRecords(@Body request: ConsumptionRecordRequest): Call<FlexibleBaseResponse>

    @Headers("Content-Type: application/json")
    @POST("api/app/activateCode/records")
    fun getActivateCodeRecordList(
        @Body request: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): Call<BaseResponse<List<ActivateCodeRecord>>>

    /**
     * Paged form of the records request, with the same map body and default, whose data parses
     * into ActivateCodeRecordPageData.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/activateCode/records/page")
    fun getActivateCodeRecordPage(
        @Body request: Map<String, @JvmSuppressWildcards Any> = emptyMap()
    ): Call<BaseResponse<ActivateCodeRecordPageData>>

    /**
     * The reply data is left as Any, so the caller has to read its fields itself.
     */
    @POST("api/app/pay/genCode")
    fun submitOrder(@Body request: OrderSubmitRequest): Call<BaseResponse<Any>>

    /**
     * When orderNum is null the parameter is left off, and the request carries no filter.
     */
    @GET("api/app/orderClient/getOrder")
    fun getOrderRecords(@Query("orderNum") orderNum: String? = null): Call<BaseResponse<List<OrderRecordItem>>>

    /**
     * getPurchasePackageDisplayAll sends the same request with the same side value. This method
     * reads data as a list of PurchasePackageLevel, while that one reads it as a single
     * PurchasePackageResponse.
     */
    @GET("api/package/all")
    fun getPurchasePackageAll(@Query("side") side: Int): Call<BaseResponse<List<PurchasePackageLevel>>>

    @GET("api/package/all")
    fun getPurchasePackageDisplayAll(@Query("side") side: Int): Call<BaseResponse<PurchasePackageResponse>>

    /**
     * order_id is a query parameter on a POST, so the body is empty.
     */
    @POST("api/order/notify_payment")
    fun notifyPaymentSuccess(@Query("order_id") orderId: String): Call<BaseResponse<Any>>

    /**
     * data is read as a JSON object whose string keys each map to a NodeService.
     */
    @GET("api/node/get")
    fun getNodeServices(): Call<BaseResponse<Map<String, NodeService>>>

    @POST("api/clientUser/resetPassword")
    fun resetPassword(@Body request: ResetPasswordRequest): Call<BaseResponse<Any>>

    @POST("api/dashboard/traffic/save")
    fun saveTrafficStats(@Body request: TrafficStatsRequest): Call<BaseResponse<Any>>

    /**
     * The user id is sent under the query name id, not user_id as elsewhere.
     */
    @GET("api/app/clientUser/userInfo")
    fun getUserInfo(@Query("id") userId: Int): Call<BaseResponse<UserInfo>>

    /**
     * Sends no parameters, and the reply data is left untyped.
     */
    @GET("api/app/clientUser/userSingleLogin")
    fun checkUserSingleLogin(): Call<BaseResponse<Any>>

    /**
     * This path has no api/ prefix, so it resolves directly under the base URL. scene is a plain
     * String, and the values defined in SmsScene are meant for it.
     */
    @GET("generateCode")
    fun generateCode(
        @Query("phone") phone: String,
        @Query("scene") scene: String
    ): Call<BaseResponse<Any>>

    /**
     * Like generateCode, this path has no api/ prefix. It sends the phone and the code together as
     * query parameters.
     */
    @GET("verifyCode")
    fun verifyCode(
        @Query("phone") phone: String,
        @Query("code") code: String
    ): Call<BaseResponse<Any>>

    /**
     * The caller supplies the absolute URL, and SessionRequest is serialized as the JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun createSession(
        @Url url: String,
        @Body body: SessionRequest
    ): Call<BaseResponse<SessionResponse>>

    @GET("api/clientUser/inspectPhone")
    fun inspectPhone(@Query("phone") phone: String): Call<BaseResponse<InspectPhoneData>>

    /**
     * Takes no parameters and returns the list of BitrateConfig entries.
     */
    @GET("api/bitrate")
    fun getBitrateConfig(): Call<BaseResponse<List<BitrateConfig>>>

    /**
     * The body is a String-to-String map. The reply data stays an untyped map that the caller
     * reads by key.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun getDeviceTaskScreen(
        @Url url: String,
        @Body body: Map<String, @JvmSuppressWildcards String>
    ): Call<BaseResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * A GET to a caller-built absolute URL, so any parameters must already be inside that URL.
     */
    @GET
    fun getDeviceFrame(@Url url: String): Call<BaseResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * The body values are typed Any, which lets one map mix strings, numbers and lists.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun pushFileToDevices(
        @Url url: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Call<BaseResponse<Any>>

    /**
     * Uses a fixed relative path, but the caller builds the raw JSON RequestBody.
     */
    @Headers("Content-Type: application/json")
    @POST("api/cmd/shell")
    fun executeShellCommandWithBody(@Body body: RequestBody): Call<BaseResponse<Any>>

    /**
     * updateDeviceNames sends a single UpdateDeviceNickNameRequest, and the reply data is untyped.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/rent/updateNickName")
    fun updateDeviceNames(@Body req: UpdateDeviceNickNameRequest): Call<BaseResponse<Any>>

    /**
     * Both deviceApp endpoints, this one and operateDeviceApps, return FlexibleBaseResponse, so
     * callers read their payloads without a typed data class.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/deviceApp/list")
    fun getDeviceApps(@Body request: DeviceAppListRequest): Call<FlexibleBaseResponse>

    @Headers("Content-Type: application/json")
    @POST("api/app/deviceApp/operate")
    fun operateDeviceApps(@Body request: DeviceAppOperateRequest): Call<FlexibleBaseResponse>

    /**
     * The batch body is a serialized BatchOperationRequest, and the reply data is untyped.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/operation/batch")
    fun batchDeviceOperation(@Body request: BatchOperationRequest): Call<BaseResponse<Any>>

    /**
     * Preview and confirmPackageChange are separate requests. Nothing in this interface links
     * them, so anything confirm needs must travel in PackageChangeConfirmRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/packageChange/preview")
    fun previewPackageChange(@Body request: PackageChangePreviewRequest): Call<FlexibleBaseResponse>

    @Headers("Content-Type: application/json")
    @POST("api/app/packageChange/confirm")
    fun confirmPackageChange(@Body request: PackageChangeConfirmRequest): Call<FlexibleBaseResponse>

    /** 设备互换记录 */
    @Headers("Content-Type: application/json")
    @POST("api/app/swap/records")
    fun getSwapRecords(@Body request: SwapRecordsRequest): Call<BaseResponse<SwapRecordsData>>

    /** 设备互换预览 */
    @Headers("Content-Type: application/json")
    @POST("api/app/swap/preview")
    fun swapPreview(@Body request: SwapPreviewRequest): Call<BaseResponse<SwapPreviewData>>

    /** 设备互换确认 */
    @Headers("Content-Type: application/json")
    @POST("api/app/swap/confirm")
    fun swapConfirm(@Body request: SwapConfirmRequest): Call<BaseResponse<SwapConfirmData>>

    /**
     * Takes no parameters. claimNewUserFreeTrial below sends its own request body.
     */
    @GET("api/app/newUserFreeTrial/info")
    fun getNewUserFreeTrialInfo(): Call<BaseResponse<NewUserFreeTrialInfoData>>

    @POST("api/app/newUserFreeTrial/claim")
    fun claimNewUserFreeTrial(@Body request: NewUserFreeTrialClaimRequest): Call<BaseResponse<NewUserFreeTrialClaimData>>

    /**
     * Lists coupons from a JSON body. claimUCoupon below uses the matching claim request.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/ucoupon/list")
    fun getUCouponList(@Body request: UCouponListRequest): Call<BaseResponse<UCouponListData>>

    @Headers("Content-Type: application/json")
    @POST("api/app/ucoupon/claim")
    fun claimUCoupon(@Body request: UCouponClaimRequest): Call<BaseResponse<UCouponClaimData>>

    /**
     * The transfer flow is spread over initiate, confirm, validate and cancel. Each is an
     * independent POST with its own request type, and only initiate and confirm return typed data.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/transfer/initiate")
    fun initiateTransfer(@Body request: TransferInitiateRequest): Call<BaseResponse<TransferInitiateData>>

    @Headers("Content-Type: application/json")
    @POST("api/app/transfer/confirm")
    fun confirmTransfer(@Body request: TransferConfirmRequest): Call<BaseResponse<TransferConfirmData>>

    @Headers("Content-Type: application/json")
    @POST("api/app/transfer/validate")
    fun validateTransfer(@Body request: TransferValidateRequest): Call<BaseResponse<Any>>

    @Headers("Content-Type: application/json")
    @POST("api/app/transfer/cancel")
    fun cancelTransfer(@Body request: TransferCancelRequest): Call<BaseResponse<Any>>

    /** 授权管理：授权设备 */
    @Headers("Content-Type: application/json")
    @POST("api/app/auth/authorize")
    fun authorizeDevices(@Body request: AuthAuthorizeRequest): Call<BaseResponse<AuthAuthorizeData>>

    /**
     * The reply uses the same DeviceListResponse type as getAllPhones, but this call takes no
     * user_id.
     */
    @GET("api/app/auth/devices")
    fun getAuthorizedDevices(): Call<BaseResponse<DeviceListResponse>>

    /**
     * The reply data is untyped, so callers rely on the BaseResponse wrapper fields.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/auth/cancel")
    fun cancelAuthorizedDevice(@Body request: AuthCancelRequest): Call<BaseResponse<Any>>

    /**
     * Unlike cancel, extending returns typed AuthExtendData.
     */
    @Headers("Content-Type: application/json")
    @POST("api/app/auth/extend")
    fun extendAuthorizedDevice(@Body request: AuthExtendRequest): Call<BaseResponse<AuthExtendData>>

    /** 授权记录 */
    @Headers("Content-Type: application/json")
    @POST("api/app/auth/records")
    fun getAuthRecords(@Body request: AuthRecordsRequest): Call<BaseResponse<AuthRecordsData>>

    /** 转移记录 */
    @Headers("Content-Type: application/json")
    @POST("api/app/transfer/records")
    fun getTransferRecords(@Body request: TransferRecordsRequest): Call<BaseResponse<TransferRecordsData>>

    /**
     * Another fixed numeric config path, parsed as CloudStorageConfigResponse.
     */
    @GET("api/config/5")
    fun getCloudStorageConfig(): Call<BaseResponse<CloudStorageConfigResponse>>

    /**
     * user_id and type_path are both required, non-null query parameters.
     */
    @GET("api/app/cloud/get")
    fun getCloudFiles(
        @Query("user_id") userId: Int,
        @Query("type_path") typePath: String
    ): Call<BaseResponse<CloudFileListData>>

    /**
     * Only user_id is sent, and data is read as a list of CloudFileLog.
     */
    @GET("api/app/cloud/logs")
    fun getCloudLogs(
        @Query("user_id") userId: Int
    ): Call<BaseResponse<List<CloudFileLog>>>

    /** 客服接管申请：待用户确认的列表 */
    @GET("api/app/customerService/pending")
    fun getPendingCustomerServiceRequests(): Call<BaseResponse<CustomerServicePendingRequestData>>

    /** 客服接管申请：同意或拒绝 */
    @POST("api/app/customerService/respond")
    fun respondCustomerServiceRequest(@Body request: CustomerServiceRequestResponse): Call<BaseResponse<Any>>
}
