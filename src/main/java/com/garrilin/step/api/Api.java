package com.garrilin.step.api;

import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The STEP server's calls (base BaseModel.BASE_URL). Every call posts its Request as JSON and gets
 * a ResultYd back.
 */
public interface Api {

    /**
     * The factory parameter set of one lift, request {"liftId"}; data is the key/value map that
     * BatchParameterBean.parseMap reads.
     */
    @POST("step/api/parameter")
    Call<ResultYd<Map<String, Object>>> getParameter(@Body Request request);

    /**
     * One page of the lift archive, request {"pageNo", "pageSize"}.
     */
    @POST("step/api/elevators")
    Call<ResultYd<Records>> getElevators(@Body Request request);

    /**
     * The EIDs bound to one lift, request {"liftId"}.
     */
    @POST("step/api/elevatorEid")
    Call<ResultYd<List<LegalityEidStr>>> getElevatorEid(@Body Request request);

    /**
     * The activation code for the code the board shows, request {"code", "ttCode"}.
     */
    @POST("step/api/activationCode")
    Call<ResultYd<String>> getVCode(@Body Request request);
}
