package com.lanvonia.vpn.client.Api;

import model.ApiResult;
import model.TokenList;
import model.VersionInfo;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Contract for Retrofit to handle API requests and responses.
 */
public interface ApiService {

	/**
	 * Fetches all server list data from the API.
	 */
	@POST("api/server/list/all")
	@FormUrlEncoded
	Call<ResponseBody> fetchServerList(
			@Field("username") String username,
			@Field("pwd") String password,
			@Field("id") String deviceId,
			@Field("device_name") String deviceName,
			@Field("device_token") String fcmToken,
			@Field("kv") int kv);

	/**
	 * Lists authentication tokens for the account.
	 */
	@POST("api/list/token")
	@FormUrlEncoded
	Call<TokenList> listTokens(
			@Field("username") String username,
			@Field("pwd") String password);

	/**
	 * Removes an authentication token/device from the account.
	 */
	@POST("api/remove/token")
	@FormUrlEncoded
	Call<ApiResult> removeToken(
			@Field("username") String username,
			@Field("pwd") String password,
			@Field("id") String userId,
			@Field("device_name") String deviceName,
			@Field("device_token") String deviceToken);

	/**
	 * Gets version information from the API.
	 */
	@GET("api/version")
	Call<VersionInfo> getVersion(@Query("type") String type, @Query("version_number") String versionNumber);

	@POST("api/server/list/all")
	@FormUrlEncoded
	Call<ApiResult> fetchServerListAck(
			@Field("username") String username,
			@Field("pwd") String password,
			@Field("id") String deviceId,
			@Field("device_name") String deviceName,
			@Field("device_token") String fcmToken,
			@Field("kv") int kv);
}
