package com.garrilin.step.model;

import com.garrilin.step.api.Api;
import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server calls of the STEP screens. Each runs in the background and reports to its presenter on
 * the main thread: showDialog when it starts, then getSuccess or getFailed, then dismissDialog.
 */
public class TMode extends BaseModel {

    private final Api api = getRetrofit().create(Api.class);

    /**
     * Asks the server for the activation code of the random code the board shows. getSuccess gets
     * the new code; a server refusal or a missing code goes to getFailed with its message.
     */
    public void getVCode(String activationCode, int ttCode, TPresenter<String> presenter) {
        Request request = new Request();
        request.put("code", activationCode);
        request.put("ttCode", ttCode);
        presenter.showDialog("");
        api.getVCode(request).enqueue(new Callback<ResultYd<String>>() {
            @Override
            public void onResponse(Call<ResultYd<String>> call, Response<ResultYd<String>> response) {
                presenter.dismissDialog();
                ResultYd<String> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    presenter.getFailed("HTTP " + response.code());
                } else if (body.getCode() != 0 || body.getData() == null) {
                    presenter.getFailed(body.getMessage());
                } else {
                    presenter.getSuccess(body.getData());
                }
            }

            @Override
            public void onFailure(Call<ResultYd<String>> call, Throwable t) {
                presenter.dismissDialog();
                presenter.getFailed(t.getMessage());
            }
        });
    }

    public void getElevators(Request request, TPresenter<ResultYd<Records>> presenter) {
        enqueue(api.getElevators(request), presenter);
    }

    public void getElevatorEid(Request request, TPresenter<ResultYd<List<LegalityEidStr>>> presenter) {
        enqueue(api.getElevatorEid(request), presenter);
    }

    /**
     * The whole ResultYd goes to getSuccess, which checks its code; only a failed HTTP exchange goes
     * to getFailed.
     */
    private <T> void enqueue(Call<T> call, TPresenter<T> presenter) {
        presenter.showDialog("");
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                presenter.dismissDialog();
                T body = response.body();
                if (!response.isSuccessful() || body == null) {
                    presenter.getFailed("HTTP " + response.code());
                } else {
                    presenter.getSuccess(body);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                presenter.dismissDialog();
                presenter.getFailed(t.getMessage());
            }
        });
    }
}
