package com.baijiayun.blive.network;

import com.baijiayun.blive.bean.ResponseModel;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The live HTTP API.
 */
public interface ApiService {

    /// trades room_id, user_id and sig for the room token (bt) and the service addresses
    @POST("room/token")
    Observable<ResponseModel> getTokenBySign(@Body RequestBody body);
}
